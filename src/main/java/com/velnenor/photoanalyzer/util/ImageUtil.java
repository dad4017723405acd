/*
 * Bitmap helpers for the face detection pipeline. They cut a face region widened by margins and
 * clipped to the image, and turn a JPEG or a bitmap into raw 4-byte-per-pixel buffers whose sides
 * fit in a short. They also decode a file at a power-of-two sample size and then scale and rotate
 * it toward target sizes, read image dimensions without decoding pixels, and map an angle in
 * degrees to a quarter-turn rotation type.
 */
package com.velnenor.photoanalyzer.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import com.velnenor.android.hardware.FaceDetect;
import com.velnenor.android.hardware.FaceDetectPicture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class is image utility.
 */
public final class ImageUtil {
    private static final String SUB_TAG = "ImageUtil";

    /**
     * This function return Bitmap that is plus scaled from input image.
     *
     * @param bitmap bitmap
     * @param rect rect
     * @param plusScaleWidth plusScaleWidth
     * @param plusScaleHeight plusScaleHeight
     * @return bitmap
     */
    public static Bitmap createBitmap(final Bitmap bitmap, final Rect rect,
            final float plusScaleWidth, final float plusScaleHeight) {
        // Both margins come from the rect width, so a width of 50 with 0.4 and 0.45 gives 20 and
        // 22, because the cast truncates 22.5.
        int plusSizeWidth = (int)(rect.width() * plusScaleWidth);
        int plusSizeHeight = (int)(rect.width() * plusScaleHeight);
        int x = rect.left - plusSizeWidth;
        int y = rect.top - plusSizeHeight;
        int width = rect.width() + (plusSizeWidth * 2);
        int height = rect.height() + (plusSizeHeight * 2);

        // Margins that would reach past the left or top edge are clipped to the edge.
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        // The width and height are cut to what remains from x or y; in a 100-pixel-wide bitmap
        // with x 80, a width of 50 becomes 20.
        if (width >= bitmap.getWidth() - x) {
            width = bitmap.getWidth() - x;
        }
        if (height >= bitmap.getHeight() - y) {
            height = bitmap.getHeight() - y;
        }

        return Bitmap.createBitmap(bitmap, x, y, width, height, null, true);
    }

    /**
     * Make RgbBinaryInfo from byte array.
     *
     * @param src byte array of a JPEG binary
     * @return RgbBinaryInfo
     */
    public static FaceDetectPicture.RgbBinaryInfo makeRgbBinaryInfo(final byte[] src) {
        // Null is returned for null input, undecodable bytes, sides outside 0..Short.MAX_VALUE, or
        // a caught exception or out-of-memory error.
        FaceDetectPicture.RgbBinaryInfo info = null;

        if (src == null) {
            return info;
        }

        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // ARGB_8888 stores 4 bytes per pixel, which is the size the buffer below is allocated
            // for.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            bitmap = BitmapFactory.decodeByteArray(src, 0, src.length, options);
            if (bitmap == null) {
                return info;
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // The sides are stored as shorts, so larger images are rejected rather than truncated.
            if (width < 0 || height < 0 || Short.MAX_VALUE < width || Short.MAX_VALUE < height) {
                return info;
            }

            // Four bytes per pixel, so a 100 by 50 image needs 20000 bytes.
            ByteBuffer buffer = ByteBuffer.allocate((width * 4) * height);
            if (buffer == null) {
                return info;
            }
            if (buffer.hasArray() == true) {
                buffer.order(ByteOrder.nativeOrder());
                bitmap.copyPixelsToBuffer(buffer);

                info = new FaceDetectPicture.RgbBinaryInfo();
                info.data = buffer.array();
                info.width = (short)width;
                info.height = (short)height;
                info.rotationType = FaceDetect.FACEDETECT_0DEGRREES;
            }

        } catch (RuntimeException e) {
            // Failures are logged at verbose level and yield null instead of an exception.
            Log.v("[Photo Analyzer]", SUB_TAG + ": "
                    + "makeRgbBinaryInfo() caught a exception: " + e.getMessage());
        } catch (OutOfMemoryError oome) {
            Log.v("[Photo Analyzer]", SUB_TAG + ": "
                    + "makeRgbBinaryInfo() caught a OutOfMemoryError: " + oome.getMessage());
        } finally {
            if (bitmap != null) {
                // Only the byte copy is kept, so the decoded bitmap is recycled on every exit from
                // the try.
                bitmap.recycle();
            }
        }

        return info;
    }

    /**
     * Resize image according to input file path and degree of rotation.
     *
     * @param strFileName strFileName
     * @param rotate rotate
     * @param target target
     * @param targetShort targetShort
     * @return bitmap
     */
    public static Bitmap resizeImage(final String strFileName, final float rotate, final int target,
            final int targetShort) {
        // Reads only the bounds first; a file whose size cannot be read gives null before any
        // pixels are decoded.
        Point baseSize = getImageSize(strFileName);
        if (baseSize == null) {
            return null;
        }
        return ImageUtil.resizeImage(strFileName, rotate, baseSize, target, targetShort);
    }

    /**
     * @param strFileName strFileName
     * @param rotate rotate
     * @param baseSize baseSize
     * @param target target
     * @param targetShort targetShort
     * @return bitmap
     */
    public static Bitmap resizeImage(final String strFileName, final float rotate,
            final Point baseSize, final int target, final int targetShort) {
        Bitmap preBitmap = null;
        Bitmap answerBitmap = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Without positive dimensions nothing is decoded, and the method returns null.
            if (baseSize.y > 0 && baseSize.x > 0) {
                int sampleSize = computeSampleSize(baseSize.x, baseSize.y, target);
                options.inSampleSize = sampleSize;
                options.inJustDecodeBounds = false;
                preBitmap = BitmapFactory.decodeFile(strFileName, options);
            }

            if (preBitmap != null) {
                Matrix m = new Matrix();
                float scaleX = 1.0f;
                float scaleY = 1.0f;
                int width = preBitmap.getWidth();
                int height = preBitmap.getHeight();

                // The longer side is treated as the width, so target applies to the long side and
                // targetShort to the short side in either orientation.
                if (height > width) {
                    width = preBitmap.getHeight();
                    height = preBitmap.getWidth();
                }

                scaleX = (float)target / (float)width;
                scaleY = (float)targetShort / (float)height;
                // The larger scale is kept, so both sides reach at least their targets; 2000x1000
                // with 1024 and 768 gives 0.512 and 0.768 and scales to 1536x768.
                if (scaleX < scaleY) {
                    scaleX = scaleY;
                }
                // Only downscaling is applied; an image already smaller than its targets keeps its
                // size.
                if (scaleX < 1) {
                    m.postScale(scaleX, scaleX);
                }

                m.postRotate(rotate);
                answerBitmap = Bitmap.createBitmap(preBitmap, 0, 0, preBitmap.getWidth(),
                        preBitmap.getHeight(), m, true);

                // createBitmap can return its source when nothing changes, so the source is
                // recycled only when a new bitmap was made.
                if (!preBitmap.equals(answerBitmap)) {
                    preBitmap.recycle();
                }
            }
        } catch (OutOfMemoryError oome) {
            Log.v("[Photo Analyzer]", SUB_TAG + ": "
                    + "resizeImage() caught a OutOfMemoryError: " + oome.getMessage());
            if (preBitmap != null) {
                preBitmap.recycle();
            }
            answerBitmap = null;
        }

        return answerBitmap;
    }

    /**
     * Get original Image size from file path.
     *
     * @param strFileName strFileName
     * @return size
     */
    public static Point getImageSize(final String strFileName) {
        BitmapFactory.Options options = getOptions(strFileName);

        if (options.outHeight > 0 && options.outWidth > 0) {
            return new Point(options.outWidth, options.outHeight);
        }
        return null;
    }

    private static BitmapFactory.Options getOptions(final String strFileName) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels; a missing
        // or undecodable file leaves them not positive, and getImageSize then returns null.
        options.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeFile(strFileName, options);

        if (bmp != null) {
            bmp.recycle();
        }
        return options;
    }

    /**
     * @param width width
     * @param height height
     * @param target target
     * @return sampleSize
     */
    public static int computeSampleSize(final int width, final int height, final int target) {
        int longerSide = height;
        int sampleSize = 1;
        int sample = 2;

        if (width > height) {
            longerSide = width;
        }

        // The sample doubles while the longer side is at least target times the next sample; 4000
        // with target 1000 goes 1, 2, 4 and stops there because 4000 < 8000. The decoded long side
        // therefore stays at or above target.
        while (longerSide >= target * sample) {
            sample = 2 * sampleSize;
            sampleSize = sample;
            sample = sample * 2;
        }

        return sampleSize;
    }

    /**
     * Get rotation type by angle.
     *
     * @param angle angle
     * @return type
     */
    public static int getRotationType(int angle) {
        int type;
        // Half-open ranges centred on each quarter turn; 100 maps to 90 degrees, and values below
        // 45, from 315 up, or negative map to 0.
        if (angle >= 45 && angle < 135) {
            type = FaceDetect.FACEDETECT_90DEGRREES;
        } else if (angle >= 135 && angle < 225) {
            type = FaceDetect.FACEDETECT_180DEGRREES;
        } else if (angle >= 225 && angle < 315) {
            type = FaceDetect.FACEDETECT_270DEGRREES;
        } else {
            type = FaceDetect.FACEDETECT_0DEGRREES;
        }
        return type;
    }

    /**
     * This function return pixels buffer.
     *
     * @param img img
     * @return byte array
     */
    public static byte[] pixelsToBuffer(final Bitmap img) {
        if (img == null) {
            return null;
        }

        int imgW = img.getWidth();
        int imgH = img.getHeight();

        // The same short-range check as makeRgbBinaryInfo, so callers can cast the sides to short.
        if (imgW < 0 || imgH < 0 || Short.MAX_VALUE < imgW || Short.MAX_VALUE < imgH) {
            return null;
        }

        ByteBuffer byteBuffer = ByteBuffer.allocate((imgW * 4) * imgH);
        if (byteBuffer == null) {
            return null;
        }

        if (byteBuffer.hasArray()) {
            byteBuffer.order(ByteOrder.nativeOrder());
            img.copyPixelsToBuffer(byteBuffer);
            // The buffer's backing array is returned directly, filled in the bitmap's own pixel
            // layout.
            return byteBuffer.array();
        }

        return null;
    }
}
