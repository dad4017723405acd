/*
 * Stand-in for the device's Bitmap.copyPixelsToBuffer under Robolectric. The host's legacy bitmap
 * copies its whole backing raster, which for a bitmap cut out of another one
 * (Bitmap.createBitmap(source, x, y, width, height, ...), as util/ImageUtil does for each face)
 * is the source's, so the copy overflows the buffer. This copies the bitmap's own pixels instead,
 * as ARGB ints in the buffer's byte order, the way the host copies an uncut bitmap.
 */
package com.velnenor.photoanalyzer.host;

import android.graphics.Bitmap;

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
}
