package com.velnenor.photoanalyzer.lib;

/**
 * This class represents an image context.
 */
public class Image {
    /** buffer array of image to analyze */
    public byte[] buf;

    /** buffer array of image to analyze */
    public int[] bufInt32;

    /** original image width */
    public int width;

    /** original image height */
    public int height;

    /** pitch */
    public int pitch;

    /** order of pixel */
    public int order;

    /**
     * Constant used to indicate pixel order.
     */
    public static class PixelOrder {
        /** RGB 3byte pixel */
        public static final int QSS_PIXEL_ORDER_RGB = 1;

        /** BGR 3byte pixcel*/
        public static final int QSS_PIXEL_ORDER_BGR = 2;

        /** ARGB 4byte pixel */
        public static final int QSS_PIXEL_ORDER_ARGB = 3;

        /** ABGR 4byte pixel*/
        public static final int QSS_PIXEL_ORDER_ABGR = 4;

        /** RGBA 4byte pixel */
        public static final int QSS_PIXEL_ORDER_RGBA = 5;

        /** BGRA 4byte pixel*/
        public static final int QSS_PIXEL_ORDER_BGRA = 6;

        /** GRAY 1byte pixel */
        public static final int QSS_PIXEL_ORDER_GRAY = 0;

        /** ARGB 4byte int pixel*/
        public static final int QSS_PIXEL_ORDER_INT32_ARGB = 7;
    }

    /**
     * Get a copy of the pixel int array.
     * @return a copy of the pixel int array.
     */
    public int[] getBufInt32() {
        // Returns a copy, so edits to the result do not reach the image. Throws
        // NullPointerException when bufInt32 is null, which it is after
        // PhotoAnalyzerWrapper.analyze has run on this image.
        return bufInt32.clone();
    }

    /**
     * Get the value of original image width.
     * @return the value of original image width.
     */
    public int getWidth() {
        return width;
    }

    /**
     * Get the value of original image height.
     * @return the value of original image height.
     */
    public int getHeight() {
        return height;
    }

    /**
     * Get the value of pitch.
     * @return the value of pitch.
     */
    public int getPitch() {
        return pitch;
    }

    /**
     * Get the value of order.
     * @return the value of order.
     */
    public int getOrder() {
        // Compared against PixelOrder values. GRAY is 0 although it is listed last, and INT32_ARGB
        // pixels live in bufInt32 rather than buf.
        return order;
    }
}
