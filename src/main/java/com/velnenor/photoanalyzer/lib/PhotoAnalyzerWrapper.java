package com.velnenor.photoanalyzer.lib;

import android.content.Context;

import com.velnenor.photoanalyzer.util.Constants;
import com.velnenor.photoanalyzer.util.Utils;

import java.util.ArrayList;

/**
 * This class represents analyzing image wrapper.
 */
public class PhotoAnalyzerWrapper {

    private PhotoAnalyzerWrapper() {
    }

    /**
     * The image is analyzed.
     * @param context The context.
     * @param image The image.
     * @param faceRectInfo Face areas.
     * @return image-meta data.
     */
    public static synchronized byte[] analyze(Context context, Image image,
                                         ArrayList<RectRatio> faceRectInfo) {
        // Both methods are static synchronized, so analyses run one at a time. With no image or no
        // int pixel buffer, this returns null without touching the native library.
        if (image == null) {
            return null;
        }

        if (image.bufInt32 == null) {
            return null;
        }

        // copy a qss conf file to internal storage. (path is in Constants)
        Utils.loadQssConfFileToInternalStorage(context);

        // Each call builds, sets up and releases its own analyzer. The config file is copied first
        // so it is at its path before setQssConfigFile.
        PhotoAnalyzer photoAnalyzer = new PhotoAnalyzer();
        photoAnalyzer.setup();
        photoAnalyzer.setQssConfigFile(Constants.getQssFilePath(context));
        byte[] meta = photoAnalyzer.analyzePhoto(image, faceRectInfo);
        // Drops the pixel buffer after analysis, so a second analyze on the same Image returns
        // null.
        image.bufInt32 = null;
        photoAnalyzer.release();

        return meta;
    }

    /**
     * Image meta data is analyzed and optimum cutting region is output.
     * @param context The context.
     * @param imageMeta The meta data.
     * @param calibParam Structure of parameter.
     * @return optimum cutting region.
     */
    public static synchronized FrameRect searchFraming(Context context,
                           byte[] imageMeta, CalibParam calibParam) {
        // A null or empty meta array returns null before any native work.
        if (imageMeta == null || imageMeta.length <= 0) {
            return null;
        }

        // copy a qss conf file to internal storage. (path is in Constants)
        Utils.loadQssConfFileToInternalStorage(context);

        PhotoAnalyzer photoAnalyzer = new PhotoAnalyzer();
        photoAnalyzer.setup();
        photoAnalyzer.setQssConfigFile(Constants.getQssFilePath(context));
        ImageMeta meta = new ImageMeta();
        meta.bufferSize = imageMeta.length;
        // The caller's array is handed on as is, not copied, and bufferSize always equals its
        // length.
        meta.meta = imageMeta;

        FrameRect frameRect = photoAnalyzer.searchFraming(meta, calibParam);
        photoAnalyzer.release();

        return frameRect;
    }
}
