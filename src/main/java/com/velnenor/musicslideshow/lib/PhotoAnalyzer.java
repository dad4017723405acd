/*
 * Java front end for a native photo analysis library. Each public method forwards its arguments
 * unchanged to a private native method and returns that method's result without checking it. The
 * Java side enforces no call order. finalize calls nativeFinalize whether or not release ran
 * first.
 */
package com.velnenor.musicslideshow.lib;

import android.util.Log;

public class PhotoAnalyzer {
    private static final String TAG = "[Photo Analyzer]PhotoAnalyzer";

    static {
        // The three libraries load in this order when the class is first initialized. If any of
        // them is missing, System.loadLibrary throws UnsatisfiedLinkError and the class cannot be
        // used.
        System.loadLibrary("SlideshowCreator");
        System.loadLibrary("PhotoAnalyzer");
        System.loadLibrary("slide_show_creator_jni");
    }

    /**
     * No Java method in this class reads or writes this field.
     */
    protected int mNativeContext;

    /**
     * These are plain int codes. QSS_CA_MAX is 5, one past the last mode, so it equals the number
     * of modes 0–4.
     */
    public static class CalibMode {
        public static final int QSS_CA_THIRDS = 0;
        public static final int QSS_CA_CONTRAST = 1;
        public static final int QSS_CA_CONTRAST_DIAGONAL = 2;
        public static final int QSS_CA_HINOMARU = 3;
        public static final int QSS_CA_NORMAL = 4;
        public static final int QSS_CA_MAX = 5;
    }

    /**
     * Codes run from 0 to 7 with no MAX entry.
     */
    public static class PixelOrder {
        public static final int QSS_PIXEL_ORDER_GRAY = 0;
        public static final int QSS_PIXEL_ORDER_RGB = 1;
        public static final int QSS_PIXEL_ORDER_BGR = 2;
        public static final int QSS_PIXEL_ORDER_ARGB = 3;
        public static final int QSS_PIXEL_ORDER_ABGR = 4;
        public static final int QSS_PIXEL_ORDER_RGBA = 5;
        public static final int QSS_PIXEL_ORDER_BGRA = 6;
        public static final int QSS_PIXEL_ORDER_INT32_ARGB = 7;
    }

    public void setup() {
        nativeSetup();
    }

    public void setQssConfigFile(final String configFilePath) {
        nativeSetQssConfigFile(configFilePath);
    }

    public byte[] analyzePhoto(final Image image) {
        return nativeAnalyzePhoto(image);
    }

    /**
     * This overload is chosen by the static type of the first argument. A bare null there will not
     * compile, because the Image and ImageMeta overloads are equally specific.
     */
    public FrameRect searchFraming(final Image image, final CalibParam param) {
        return nativeSearchFraming(image, param);
    }

    public FrameRect searchFraming(final ImageMeta imageMeta,
            final CalibParam param) {
        return nativeSearchFraming(imageMeta, param);
    }

    public void release() {
        nativeRelease();
    }

    /**
     * super.finalize runs first, and anything it throws is only logged. That way nativeFinalize is
     * still reached.
     */
    @Override
    protected void finalize() {
        try {
            super.finalize();
        } catch (Throwable t) {
            Log.w(TAG, t);
        }
        nativeFinalize();
    }

    private native void nativeSetup();

    private native void nativeSetQssConfigFile(String configFilePath);

    private native byte[] nativeAnalyzePhoto(final Image image);

    private native FrameRect nativeSearchFraming(final Image image,
            final CalibParam param);

    private native FrameRect nativeSearchFraming(final ImageMeta imageMeta,
            final CalibParam param);

    private native void nativeRelease();

    private native void nativeFinalize();
}
