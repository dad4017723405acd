/*
 * Java front end for a native slideshow builder. The caller supplies configuration, a recipe path
 * and music info through setters, then createSlideshowRecipe returns a String built from a theme
 * id and a photo list. Every method forwards straight to a native method, and any state between
 * calls is held on the native side. The Java side enforces no call order, and finalize calls
 * nativeFinalize even after release.
 */
package com.velnenor.musicslideshow.lib;

import android.util.Log;

import java.util.ArrayList;

public class SlideShowCreator {
    private static final String TAG = "[Photo Analyzer]SlideShowCreator";

    static {
        System.loadLibrary("SlideshowCreator");
        System.loadLibrary("PhotoAnalyzer");
        System.loadLibrary("slide_show_creator_jni");
    }

    /**
     * No Java method in this class reads or writes this field.
     */
    protected int mNativeContext;

    /**
     * THEME_MAX is 9, one past THEME_GRID, so it equals the count of themes 0–8.
     */
    public static class ThemeId {
        public static final int THEME_AUTO = 0;
        public static final int THEME_BASIC = 1;
        public static final int THEME_SIMPLE = 2;
        public static final int THEME_MONOCHROME = 3;
        public static final int THEME_LIGHTBOX = 4;
        public static final int THEME_ACTIVE3D = 5;
        public static final int THEME_PEOPLE = 6;
        public static final int THEME_NEON = 7;
        public static final int THEME_GRID = 8;
        public static final int THEME_MAX = 9;
    }

    public void setup() {
        nativeSetup();
    }

    public void setQssConfigFile(final String configFilePath) {
        nativeSetQssConfigFile(configFilePath);
    }

    public void setRecipeFilePath(final String recipeFilePath) {
        nativeSetRecipeFilePath(recipeFilePath);
    }

    public void setMusicInfo(final MusicInfo musicInfo) {
        nativeSetMusicInfo(musicInfo);
    }

    /**
     * The Java side does not range-check themeId against ThemeId. The list is handed to native
     * code as is.
     */
    public String createSlideshowRecipe(final int themeId,
            final ArrayList<PhotoInfo> photoArray) {
        return nativeCreateSlideshowRecipe(themeId, photoArray);
    }

    /**
     * The Java side keeps no copy of this value; each call asks the native side.
     */
    public int getLastPhotoIndex() {
        return nativeGetLastPhotoIndex();
    }

    public void release() {
        nativeRelease();
    }

    /**
     * Exceptions from super.finalize are only logged, so nativeFinalize always runs.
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

    private native void nativeSetRecipeFilePath(String recipeFilePath);

    private native void nativeSetMusicInfo(MusicInfo musicInfo);

    private native String nativeCreateSlideshowRecipe(
            final int themeId, final ArrayList<PhotoInfo> photoArray);

    private native int nativeGetLastPhotoIndex();

    private native void nativeRelease();

    private native void nativeFinalize();
}
