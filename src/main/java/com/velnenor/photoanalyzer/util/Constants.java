/*
 * Holds tuning numbers for image analysis. It also computes lazily, and caches for the process,
 * the app's internal directory and the time-shift folders on internal and SD card storage. Each
 * cached path is fixed by its first call, whatever context later calls pass.
 */
package com.velnenor.photoanalyzer.util;

import android.content.Context;
import android.os.Environment;

import com.velnenor.photoanalyzer.storage.StorageManagerFactory;
import com.velnenor.photoanalyzer.storage.StorageType;

import java.io.File;

public class Constants {
    public static final int CACHE_SIZE_OF_CLUSTER = 4;

    public static final int IMAGE_MAX_LENGTH = 1500;

    public static final int IMAGE_MAX_LENGTH_THUMBNAIL = 750;

    public static final int THUMBNAIL_QUALITY = 90;

    public static final int INVALID_CLUSTERING_ID = -1;

    public static final long IDENTITY_MULTIPLIER = 31;

    public static final int META_DATA_MAX_SIZE = 16384;

    public static final String QSS_FILE_NAME = "qss.conf";

    public static final int SIMILARITY_SCORE_MIN = -100;

    public static final int SIMILARITY_SCORE_MIN_VALID = 15;

    public static final int PALZ_FACE_NUM_MAX_SIZE = 5;

    /**
     * Null until getInternalDir runs; after that it holds the files directory plus a trailing
     * slash.
     */
    private static String INTERNAL_DIR = null;

    private static final String TIMESHIFT = "DCIM/XPERIA/TIMESHIFT";

    private static String INTERNAL_TIMESHIFT = null;

    private static String SDCARD_TIMESHIFT = null;

    public static String getInternalDir(Context context) {
        if (INTERNAL_DIR == null) {
            INTERNAL_DIR = context.getFilesDir().getAbsolutePath() + "/";
        }
        return INTERNAL_DIR;
    }

    public static String getQssFilePath(Context context) {
        // Called for its side effect of filling INTERNAL_DIR before that field is read.
        getInternalDir(context);
        return INTERNAL_DIR + QSS_FILE_NAME;
    }

    public static String getInternalTimeShift(Context context) {
        if (INTERNAL_TIMESHIFT == null) {
            // Joins the relative folder onto the primary external storage root.
            INTERNAL_TIMESHIFT = Environment.getExternalStorageDirectory()
                    + File.separator + TIMESHIFT;
        }
        return INTERNAL_TIMESHIFT;
    }

    public static String getSdcardTimeShift(Context context) {
        if (SDCARD_TIMESHIFT == null) {
            // As with the SD card DCIM path, a missing card gives a path that begins with "null".
            SDCARD_TIMESHIFT = StorageManagerFactory
                    .create(context).getPath(StorageType.EXTERNAL_CARD)
                    + File.separator + TIMESHIFT;
        }
        return SDCARD_TIMESHIFT;
    }

}
