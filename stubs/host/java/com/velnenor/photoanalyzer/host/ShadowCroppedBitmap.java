/*
 * Stand-in for the device's Bitmap.copyPixelsToBuffer and matrix createBitmap under Robolectric.
 * - The host's legacy bitmap copies its whole backing raster, which for a bitmap cut out of
 *   another one (Bitmap.createBitmap(source, x, y, width, height, ...), as util/ImageUtil does for
 *   each face) is the source's, so the copy overflows the buffer. This copies the bitmap's own
 *   pixels instead, as ARGB ints in the buffer's byte order, the way the host copies an uncut one.
 * - The host gives createBitmap(source, x, y, width, height, matrix, filter) with a matrix that is
 *   not the identity a bitmap of the mapped size with no pixels. This draws the source
 *   rectangle's pixels through the matrix (scale, rotation), as a device does when
 *   util/ImageUtil.resizeImage scales and turns a photo.
 */
package com.velnenor.photoanalyzer.host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLegacyBitmap;

@Implements(Bitmap.class)
public class ShadowCroppedBitmap extends ShadowLegacyBitmap {

    @RealObject
    private Bitmap mBitmap;

    @Implementation
    @Override
    protected void copyPixelsToBuffer(Buffer dst) {
        int width = mBitmap.getWidth();
        int[] pixels = new int[width * mBitmap.getHeight()];
        mBitmap.getPixels(pixels, 0, width, 0, 0, width, mBitmap.getHeight());
        if (dst instanceof ByteBuffer) {
            IntBuffer ints = ((ByteBuffer) dst).asIntBuffer();
            ints.put(pixels);
            dst.position(dst.position() + ints.position() * 4);
        } else {
            ((IntBuffer) dst).put(pixels);
        }
    }

    /** The mapped rectangle's bitmap: its top-left corner is the mapped source's. */
    @Implementation
    protected static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height,
            Matrix matrix, boolean filter) {
        if (matrix == null || matrix.isIdentity()) {
            return ShadowLegacyBitmap.createBitmap(source, x, y, width, height, matrix, filter);
        }
        BufferedImage from = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, x, y, width, height);
        from.setRGB(0, 0, width, height, pixels, 0, width);
        RectF mapped = new RectF();
        matrix.mapRect(mapped, new RectF(0, 0, width, height));
        int w = Math.round(mapped.width());
        int h = Math.round(mapped.height());
        float[] m = new float[9];
        matrix.getValues(m);
        BufferedImage to = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = to.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, filter
                ? RenderingHints.VALUE_INTERPOLATION_BILINEAR
                : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.translate(-mapped.left, -mapped.top);
        g.transform(new AffineTransform(m[Matrix.MSCALE_X], m[Matrix.MSKEW_Y], m[Matrix.MSKEW_X],
                m[Matrix.MSCALE_Y], m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y]));
        g.drawImage(from, 0, 0, null);
        g.dispose();
        Bitmap bitmap = Bitmap.createBitmap(to.getRGB(0, 0, w, h, null, 0, w), w, h,
                source.getConfig());
        bitmap.setDensity(source.getDensity());
        return bitmap;
    }
}
