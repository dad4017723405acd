/*
 * Stand-in for the device's sampled decode under Robolectric: BitmapFactory.decodeFile and
 * decodeByteArray with inSampleSize > 1 give, as a device does, the whole image shrunk by the
 * sample size. The host's own gives a bitmap of the reduced size that holds the full image's
 * top-left corner. util/ImageUtil.resizeImage and face recognition
 * (sequence/FaceDetectionSequence) decode camera-sized photos so.
 */
package com.velnenor.photoanalyzer.host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.function.Function;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLegacyBitmap;

@Implements(BitmapFactory.class)
public class ShadowSampledBitmapFactory extends ShadowBitmapFactory {

    @Implementation
    protected static Bitmap decodeFile(String pathName, BitmapFactory.Options options) {
        return sampled(options, opts -> ShadowBitmapFactory.decodeFile(pathName, opts));
    }

    @Implementation
    protected static Bitmap decodeByteArray(byte[] data, int offset, int length,
            BitmapFactory.Options options) {
        return sampled(options,
                opts -> ShadowBitmapFactory.decodeByteArray(data, offset, length, opts));
    }

    /** The host's decode, whose pixels, for a sampled one, are the whole image scaled down. */
    private static Bitmap sampled(BitmapFactory.Options options,
            Function<BitmapFactory.Options, Bitmap> decode) {
        Bitmap bitmap = decode.apply(options);
        if (bitmap == null || options == null || options.inSampleSize <= 1
                || options.inJustDecodeBounds) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        Bitmap.createScaledBitmap(decode.apply(null), w, h, true)
                .getPixels(pixels, 0, w, 0, 0, w, h);
        ShadowLegacyBitmap shadow = Shadow.extract(bitmap);
        shadow.setMutable(true);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        shadow.setMutable(options.inMutable);
        return bitmap;
    }
}
