package com.velnenor.photoanalyzer.lib;

import android.util.Log;

import java.util.ArrayList;

/**
 * This class represents photo analyzer.
 */
class PhotoAnalyzer {

    private static final String TAG = "[Photo Analyzer]PhotoAnalyzer";
    static {
        // Runs once when the class is first loaded, so both libraries are in place before any
        // native method below is called.
        System.loadLibrary("PhotoAnalyzer");
        System.loadLibrary("PhotoAnalyzerjni");
    }

    /**
     * Constructor.
     */
    public PhotoAnalyzer() {
    }

    /**
     *  Initialize for use.
     */
    public void setup() {
        // Must come before the other calls; release frees what this sets up.
        nativeSetup();
    }

    /**
     * Sets the QSS config file path.
     * @param path file path
     */
    public void setQssConfigFile(String path) {
        nativeSetQssConfigFile(path);
    }

    /**
     * This is a photo analyze.
     * @param image The image.
     * @param faceRectInfo Face areas.
     * @return image-meta data.
     */
    public byte[] analyzePhoto(Image image, ArrayList<RectRatio> faceRectInfo) {
        // The native side gets -1 when no face list is given and 0 for an empty list, so "no list"
        // and "no faces" stay distinct. The array is built only when there is at least one face.
        if (faceRectInfo == null) {
            return nativeAnalyzePhoto(image, -1, null);
        } else if (faceRectInfo.size() == 0) {
            return nativeAnalyzePhoto(image, 0, null);
        } else {
            return nativeAnalyzePhoto(image, faceRectInfo.size(),
                                      faceRectInfo.toArray());
        }
    }

    /**
     * The optimum cut for the aspect ratio is calculated from image.
     * @param image The image.
     * @param calibParam  parameter instance.
     * @return optimum cutting region.
     */
    public FrameRect searchFraming(Image image, CalibParam calibParam) {
        return nativeSearchFraming(image, calibParam);
    }

    /**
     * The optimum cut for the aspect ratio is calculated from meta data.
     * @param imageMeta The image-meta data.
     * @param calibParam  parameter instance.
     * @return optimum cutting region.
     */
    public FrameRect searchFraming(ImageMeta imageMeta, CalibParam calibParam) {
        return nativeSearchFraming(imageMeta, calibParam);
    }

    /**
     * Release the resources which has been allocated in setup process.
     */
    public void release() {
        nativeRelease();
    }

    /**
     * This is an overridden method.
     * finalize is called before this class instance to be caught by GC.
     */
    @Override
    protected void finalize() {
        // super.finalize runs first and any failure is only logged, so nativeFinalize is still
        // reached.
        try {
            super.finalize();
        } catch (Throwable tr) {
            Log.w(TAG, tr);
        }

        nativeFinalize();
    }


    /**
     * JNI binds these natives. nativeSearchFraming is overloaded, and only the argument types tell
     * the two apart. JNI finds Java fields by name and type, so mNativeContext must keep both.
     */
    private native void nativeSetup();
    private native void nativeSetQssConfigFile(String path);
    private native byte[] nativeAnalyzePhoto(Image image, int facenum,
                                                Object[] faceinfo);
    private native FrameRect nativeSearchFraming(Image image,
                                                 CalibParam calibParam);
    private native FrameRect nativeSearchFraming(ImageMeta image,
                                                 CalibParam calibParam);
    private native void nativeRelease();
    private native void nativeFinalize();

    /* must not change it!! */
    protected int mNativeContext;
}
