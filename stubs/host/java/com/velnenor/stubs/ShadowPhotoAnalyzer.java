/*
 * Stand-in for the device's photo analyzer (native libraries PhotoAnalyzer and PhotoAnalyzerjni):
 * the natives of com.velnenor.photoanalyzer.lib.PhotoAnalyzer that the program reaches, as a
 * Robolectric shadow.
 * - setQssConfigFile reads grid_columns and grid_rows (at most 64 each) from the given file;
 * - analyze writes a meta blob that only searchFraming reads back: magic "QSM1", image width and
 *   height, grid columns and rows, face count (-1 unknown, 0 none) and each face's ratios (x, y,
 *   width, height), then one byte a cell for its detail (the mean luma difference of each pixel
 *   to its right and lower neighbours); at most 16384 bytes. Without a usable config it gives null;
 * - searchFraming gives the largest rectangle of the asked aspect ratio (width / height in the
 *   image's pixels) centred, as far as the image allows, on the faces' bounding box if there are
 *   faces, else on the cell with the most detail, as ratios of the image; null for a blob it
 *   can't read. Mode and magnification limit are not used.
 */
package com.velnenor.stubs;

import com.velnenor.photoanalyzer.lib.CalibParam;
import com.velnenor.photoanalyzer.lib.FrameRect;
import com.velnenor.photoanalyzer.lib.Image;
import com.velnenor.photoanalyzer.lib.ImageMeta;
import com.velnenor.photoanalyzer.lib.RectRatio;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Properties;

@Implements(className = "com.velnenor.photoanalyzer.lib.PhotoAnalyzer", isInAndroidSdk = false)
public class ShadowPhotoAnalyzer {

    private static final int MAGIC = 0x51534d31;
    private static final int MAX_META = 16384;
    private static final int HEADER = 24;

    private int mColumns;
    private int mRows;

    @Implementation
    protected void nativeSetup() {
        mColumns = 0;
        mRows = 0;
    }

    @Implementation
    protected void nativeSetQssConfigFile(String path) {
        Properties conf = new Properties();
        try (FileInputStream in = new FileInputStream(path)) {
            conf.load(in);
            mColumns = Math.min(64, Integer.parseInt(conf.getProperty("grid_columns").trim()));
            mRows = Math.min(64, Integer.parseInt(conf.getProperty("grid_rows").trim()));
        } catch (IOException | RuntimeException e) {
            mColumns = 0;
            mRows = 0;
        }
    }

    /** Pixels as PhotoAnalysis gives them: packed ARGB ints in bufInt32, pitch bytes a row. */
    @Implementation
    protected byte[] nativeAnalyzePhoto(Image image, int faceNum, Object[] faceInfo) {
        int w = image == null ? 0 : image.width;
        int h = image == null ? 0 : image.height;
        int stride = image == null || image.pitch <= 0 ? w : image.pitch / 4;
        if (mColumns < 1 || mRows < 1 || w <= 0 || h <= 0 || image.bufInt32 == null
                || image.bufInt32.length < (h - 1) * stride + w) {
            return null;
        }
        int cells = mColumns * mRows;
        ArrayList<RectRatio> faces = new ArrayList<RectRatio>();
        for (int i = 0; faceInfo != null && i < Math.min(faceNum, faceInfo.length); i++) {
            if (faceInfo[i] != null && HEADER + 16 * (faces.size() + 1) + cells <= MAX_META) {
                faces.add((RectRatio) faceInfo[i]);
            }
        }
        ByteBuffer meta = ByteBuffer.allocate(HEADER + 16 * faces.size() + cells);
        meta.putInt(MAGIC).putInt(w).putInt(h).putInt(mColumns).putInt(mRows);
        meta.putInt(faceNum < 0 ? -1 : faces.size());
        for (RectRatio face : faces) {
            meta.putFloat(face.x).putFloat(face.y).putFloat(face.width).putFloat(face.height);
        }
        long[] sum = new long[cells];
        int[] count = new int[cells];
        int[] px = image.bufInt32;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int luma = luma(px[y * stride + x]);
                int cell = (y * mRows / h) * mColumns + x * mColumns / w;
                sum[cell] += (x + 1 < w ? Math.abs(luma - luma(px[y * stride + x + 1])) : 0)
                        + (y + 1 < h ? Math.abs(luma - luma(px[(y + 1) * stride + x])) : 0);
                count[cell]++;
            }
        }
        for (int i = 0; i < cells; i++) {
            meta.put((byte) (count[i] == 0 ? 0 : Math.min(255, sum[i] / count[i])));
        }
        return meta.array();
    }

    @Implementation
    protected FrameRect nativeSearchFraming(ImageMeta imageMeta, CalibParam calibParam) {
        if (imageMeta == null || imageMeta.meta == null || calibParam == null
                || !(calibParam.aspectRatio > 0)) {
            return null;
        }
        try {
            ByteBuffer meta = ByteBuffer.wrap(imageMeta.meta, 0,
                    Math.min(Math.max(imageMeta.bufferSize, 0), imageMeta.meta.length));
            int magic = meta.getInt();
            int w = meta.getInt();
            int h = meta.getInt();
            int columns = meta.getInt();
            int rows = meta.getInt();
            int faces = meta.getInt();
            if (magic != MAGIC || w <= 0 || h <= 0 || columns <= 0 || rows <= 0
                    || faces > MAX_META) {
                return null;
            }
            double left = 1, top = 1, right = 0, bottom = 0;
            for (int i = 0; i < faces; i++) {
                float x = meta.getFloat();
                float y = meta.getFloat();
                left = Math.min(left, x);
                top = Math.min(top, y);
                right = Math.max(right, x + meta.getFloat());
                bottom = Math.max(bottom, y + meta.getFloat());
            }
            int best = 0;
            byte[] detail = new byte[columns * rows];
            meta.get(detail);
            for (int i = 1; i < detail.length; i++) {
                if ((detail[i] & 0xff) > (detail[best] & 0xff)) {
                    best = i;
                }
            }
            // Centre of what the frame goes over, in pixels.
            double cx = faces > 0 ? (left + right) / 2 * w : (best % columns + 0.5) * w / columns;
            double cy = faces > 0 ? (top + bottom) / 2 * h : (best / columns + 0.5) * h / rows;
            double fw = Math.min(w, h * (double) calibParam.aspectRatio);
            double fh = Math.min(h, fw / calibParam.aspectRatio);
            FrameRect frame = new FrameRect();
            frame.x = (float) (Math.max(0, Math.min(w - fw, cx - fw / 2)) / w);
            frame.y = (float) (Math.max(0, Math.min(h - fh, cy - fh / 2)) / h);
            frame.width = (float) (fw / w);
            frame.height = (float) (fh / h);
            return frame;
        } catch (BufferUnderflowException e) {
            return null;
        }
    }

    @Implementation
    protected void nativeRelease() {
        mColumns = 0;
        mRows = 0;
    }

    @Implementation
    protected void nativeFinalize() {
    }

    private static int luma(int p) {
        return (299 * (p >> 16 & 0xff) + 587 * (p >> 8 & 0xff) + 114 * (p & 0xff)) / 1000;
    }
}
