/*
 * Stand-in for the device's face engine (native libraries faceengine and faceanalyzer): the
 * natives of com.velnenor.android.hardware.FaceDetectPicture that the program reaches, as a
 * Robolectric shadow. A plain rule computed from the pixels:
 * - a face is a 4-connected area of skin-toned pixels of a useful size; its position is the
 *   area's bounding box in the unrotated source pixels, its error information 0;
 * - its feature vector (FEATURE_VECTOR_SIZE bytes) holds, for a GRID x GRID grid over the box
 *   turned upright by the rotation type (rotationType quarter turns clockwise), each cell's mean
 *   colour deviation from the area's mean skin tone, counting the pixels that lie between the
 *   area's leftmost and rightmost pixel on their row (the face with its eyes and mouth); the
 *   bytes after the grid stay 0;
 * - verify scores two vectors from -45 (unrelated) to 45 (same drawing), the list form gives the
 *   best score over all pairs of the two groups;
 * - clustering labels the new (last) face with the label of the best-scoring known face when that
 *   score is above the naming threshold, else with a label not in use.
 */
package com.velnenor.stubs;

import com.velnenor.android.hardware.FaceDetect;
import com.velnenor.android.hardware.FaceDetectPicture.ClusteringData;
import com.velnenor.android.hardware.FaceDetectPicture.ClusteringResults;
import com.velnenor.android.hardware.FaceDetectPicture.FacialMetadataResults;
import com.velnenor.android.hardware.FaceDetectPicture.FacialMetadataResults.FaceData;
import com.velnenor.android.hardware.FaceDetectPicture.RgbBinaryInfo;
import com.velnenor.android.hardware.FaceDetectPicture.VerifyData;
import com.velnenor.android.hardware.FaceDetectPicture.VerifyResults;
import com.velnenor.photoanalyzer.util.Constants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import javax.imageio.ImageIO;

@Implements(className = "com.velnenor.android.hardware.FaceDetectPicture", isInAndroidSdk = false)
public class ShadowFaceDetectPicture extends ShadowFaceDetect {

    private static final int GRID = 16;
    private static final double SCORE_MAX = 45;

    @Implementation
    protected void nativePictureConstructor(Object weakThis) {
    }

    @Implementation
    protected int nativeMakeFacialMetadataJpegFileSync(String filePath, int rotationType,
            Object cb) {
        BufferedImage img = null;
        try {
            img = filePath == null ? null : ImageIO.read(new File(filePath));
        } catch (IOException e) {
            // unreadable: reported below
        }
        if (img == null) {
            return FaceDetect.FACEDETECT_FAILED_ERROR;
        }
        int w = img.getWidth();
        int h = img.getHeight();
        return detect(img.getRGB(0, 0, w, h, null, 0, w), w, h, rotationType, cb);
    }

    /**
     * The buffer as ImageUtil.pixelsToBuffer fills it on this host: Robolectric's
     * Bitmap.copyPixelsToBuffer writes each pixel as an ARGB int in the buffer's native byte order.
     */
    @Implementation
    protected int nativeMakeFacialMetadataRgbBinarySync(Object rgbData, Object cb) {
        RgbBinaryInfo info = (RgbBinaryInfo) rgbData;
        int w = info == null ? 0 : info.width;
        int h = info == null ? 0 : info.height;
        if (w <= 0 || h <= 0 || info.data == null || info.data.length < w * h * 4) {
            return FaceDetect.FACEDETECT_PARAM_ERROR;
        }
        int[] px = new int[w * h];
        ByteBuffer.wrap(info.data).order(ByteOrder.nativeOrder()).asIntBuffer().get(px);
        return detect(px, w, h, info.rotationType, cb);
    }

    @Implementation
    protected int nativeVerifySync(Object vector1, Object vector2, Object cb) {
        byte[] a = vectorOf(vector1);
        byte[] b = vectorOf(vector2);
        if (a == null || b == null || cb == null) {
            return FaceDetect.FACEDETECT_PARAM_ERROR;
        }
        ((VerifyResults) cb).similalityScore = (byte) score(a, b);
        return FaceDetect.FACEDETECT_NO_ERROR;
    }

    @Implementation
    protected int nativeVerifyListsSync(Object[] vectors1, Object[] vectors2, int len1, int len2,
            Object cb) {
        int best = Integer.MIN_VALUE;
        for (int i = 0; i < Math.min(len1, vectors1.length); i++) {
            for (int j = 0; j < Math.min(len2, vectors2.length); j++) {
                byte[] a = vectorOf(vectors1[i]);
                byte[] b = vectorOf(vectors2[j]);
                if (a == null || b == null) {
                    return FaceDetect.FACEDETECT_PARAM_ERROR;
                }
                best = Math.max(best, score(a, b));
            }
        }
        if (best == Integer.MIN_VALUE || cb == null) {
            return FaceDetect.FACEDETECT_PARAM_ERROR;
        }
        ((VerifyResults) cb).similalityScore = (byte) best;
        return FaceDetect.FACEDETECT_NO_ERROR;
    }

    /** verifyResults[i] scores the new face against the face labelled clusteringResults[i]. */
    @Implementation
    protected int nativeClusteringSync(Object cbdata, Object cb) {
        ClusteringData data = (ClusteringData) cbdata;
        if (data == null || data.verifyResults == null || data.clusteringResults == null
                || data.clusteringResults.length == 0 || cb == null) {
            return FaceDetect.FACEDETECT_PARAM_ERROR;
        }
        int[] labels = data.clusteringResults.clone();
        int last = labels.length - 1;
        int best = -1;
        int unused = 1;
        for (int i = 0; i < last; i++) {
            if (i < data.verifyResults.length
                    && (best < 0 || data.verifyResults[i] > data.verifyResults[best])) {
                best = i;
            }
            unused = Math.max(unused, labels[i] + 1);
        }
        labels[last] = best >= 0 && data.verifyResults[best] > Constants.SIMILARITY_SCORE_MIN_VALID
                ? labels[best] : unused;
        ((ClusteringResults) cb).clusteringResults = labels;
        return FaceDetect.FACEDETECT_NO_ERROR;
    }

    private static int detect(int[] px, int w, int h, int rotationType, Object cb) {
        if (cb == null || rotationType < 0 || rotationType > 3) {
            return FaceDetect.FACEDETECT_PARAM_ERROR;
        }
        int[] label = new int[w * h];
        int[] queue = new int[w * h];
        int minSide = Math.max(16, Math.min(w, h) / 20);
        ArrayList<FaceData> faces = new ArrayList<FaceData>();
        int id = 0;
        for (int start = 0; start < px.length; start++) {
            if (label[start] != 0 || !isSkin(px[start])) {
                continue;
            }
            label[start] = ++id;
            queue[0] = start;
            int head = 0;
            int tail = 1;
            int x0 = w, y0 = h, x1 = 0, y1 = 0;
            long[] mean = new long[3];
            while (head < tail) {
                int p = queue[head++];
                int x = p % w;
                int y = p / w;
                x0 = Math.min(x0, x);
                y0 = Math.min(y0, y);
                x1 = Math.max(x1, x);
                y1 = Math.max(y1, y);
                for (int c = 0; c < 3; c++) {
                    mean[c] += px[p] >> (16 - 8 * c) & 0xff;
                }
                for (int k = 0; k < 4; k++) {
                    int nx = x + (k == 0 ? -1 : k == 1 ? 1 : 0);
                    int ny = y + (k == 2 ? -1 : k == 3 ? 1 : 0);
                    int q = ny * w + nx;
                    if (nx >= 0 && nx < w && ny >= 0 && ny < h && label[q] == 0 && isSkin(px[q])) {
                        label[q] = id;
                        queue[tail++] = q;
                    }
                }
            }
            int bw = x1 - x0 + 1;
            int bh = y1 - y0 + 1;
            // Useful size: both sides big enough and the area fills much of its box.
            if (bw < minSide || bh < minSide || tail < 0.4 * bw * bh) {
                continue;
            }
            for (int c = 0; c < 3; c++) {
                mean[c] /= tail;
            }
            FaceData face = new FaceData();
            face.position = new FaceDetect.Rect(x0, y0, bw, bh);
            face.featureVectore = vector(px, label, id, w, face.position, rotationType, mean);
            face.errorInformation = FaceDetect.FACEDETECT_NO_ERROR;
            faces.add(face);
        }
        FacialMetadataResults results = (FacialMetadataResults) cb;
        results.faceNum = faces.size();
        results.faceData = faces.toArray(new FaceData[0]);
        return FaceDetect.FACEDETECT_NO_ERROR;
    }

    private static boolean isSkin(int p) {
        int r = p >> 16 & 0xff;
        int g = p >> 8 & 0xff;
        int b = p & 0xff;
        return r > 95 && g > 40 && b > 20 && r > g && r > b && r - g > 15
                && r - Math.min(g, b) > 15;
    }

    private static byte[] vector(int[] px, int[] label, int id, int w, FaceDetect.Rect box,
            int rotationType, long[] mean) {
        int bw = box.width;
        int bh = box.height;
        int[] left = new int[bh];
        int[] right = new int[bh];
        for (int y = 0; y < bh; y++) {
            left[y] = bw;
            right[y] = -1;
            for (int x = 0; x < bw; x++) {
                if (label[(box.y + y) * w + box.x + x] == id) {
                    left[y] = Math.min(left[y], x);
                    right[y] = x;
                }
            }
        }
        boolean quarter = (rotationType & 1) == 1;
        int uw = quarter ? bh : bw;
        int uh = quarter ? bw : bh;
        long[] sum = new long[GRID * GRID * 3];
        int[] count = new int[GRID * GRID];
        for (int v = 0; v < uh; v++) {
            for (int u = 0; u < uw; u++) {
                // (x, y): the box pixel that turning the box clockwise brings to (u, v).
                int x = rotationType == 1 ? v : rotationType == 2 ? bw - 1 - u
                        : rotationType == 3 ? bw - 1 - v : u;
                int y = rotationType == 1 ? bh - 1 - u : rotationType == 2 ? bh - 1 - v
                        : rotationType == 3 ? u : v;
                int cell = (v * GRID / uh) * GRID + u * GRID / uw;
                count[cell]++;
                if (x >= left[y] && x <= right[y]) {
                    int p = px[(box.y + y) * w + box.x + x];
                    for (int c = 0; c < 3; c++) {
                        sum[cell * 3 + c] += (p >> (16 - 8 * c) & 0xff) - mean[c];
                    }
                }
            }
        }
        byte[] vector = new byte[FaceDetect.FEATURE_VECTOR_SIZE];
        for (int i = 0; i < sum.length; i++) {
            vector[i] = (byte) Math.max(-127, Math.min(127, sum[i] / count[i / 3] / 2));
        }
        return vector;
    }

    private static byte[] vectorOf(Object verifyData) {
        byte[] vector = verifyData == null ? null : ((VerifyData) verifyData).featureVector;
        return vector != null && vector.length == FaceDetect.FEATURE_VECTOR_SIZE ? vector : null;
    }

    /** 45 for equal vectors, 0 when they share half their energy, -45 when they share none. */
    private static int score(byte[] a, byte[] b) {
        double ab = 0;
        double aa = 0;
        double bb = 0;
        for (int i = 0; i < a.length; i++) {
            ab += a[i] * b[i];
            aa += a[i] * a[i];
            bb += b[i] * b[i];
        }
        double shared = aa + bb == 0 ? 1 : 2 * ab / (aa + bb);
        return (int) Math.round(Math.max(-SCORE_MAX, SCORE_MAX * (2 * shared - 1)));
    }
}
