/*
 * Holds the constants shared within the image extra provider: its authority, the query parameter
 * key for the crop aspect ratio, and the columns of the storage map table.
 */
package com.velnenor.photoanalyzer.provider.imageextra;

import android.provider.BaseColumns;

/**
 * Constants of the image extra provider, internal use only
 */
public class ImageExtraInternalStore {
    public static final String AUTHORITY = "com.velnenor.photoanalyzer.provider.imageextra";

    /**
     * Package-private; CleverCropUtils.buildCalibParam reads this key from the query Uri.
     */
    interface CleverCropParameter {
        String CROP_RECT_ASPECT_RATIO = "crop_rect_aspect_ratio";
    }

    /**
     * The _id column comes from BaseColumns.
     */
    public interface StorageMapColumns extends BaseColumns {
        public static final String STORAGE_ID = "storage_id";
        public static final String STORAGE_TYPE = "storage_type";
        /**
         * Values stored in the STORAGE_TYPE column.
         */
        public static final int STORAGE_TYPE_INTERNAL = 0;
        public static final int STORAGE_TYPE_SDCARD = 1;
        public static final int STORAGE_TYPE_USBDISK = 2;

        public static final String STORAGE_ROOT_PATH = "storage_root_path";
    }
}
