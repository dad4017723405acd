/*
 * Contract constants for an internal face-recognition content provider: the authority, table
 * names, content paths, MIME types and column names. Most nested classes extend their public
 * FaceRecognitionStore counterparts and add internal columns, tables or paths. Two of them build
 * full content URIs from the authority. StorageMap and ExternalVolumeIDMap describe separate
 * tables.
 */
package com.velnenor.photoanalyzer.provider.face;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public final class FaceRecognitionInternalStore {
    public static final String AUTHORITY = "com.velnenor.photoanalyzer.provider.face";
    /**
     * Paths are appended after this trailing slash, so the directory constants used with it must
     * not begin with a slash.
     */
    private static final String CONTENT_AUTHORITY_SLASH = "content://" + AUTHORITY + "/";

    public static class Images {
        public static class Clustering extends FaceRecognitionStore.Images.Clustering {
            public static final String CONTENT_DIRECTORY = "images/clustering";
            public static final String TABLE_NAME = "images_clustering";
            /**
             * CURSOR_DIR_BASE_TYPE is the Android MIME prefix for multiple rows; CONTENT_ITEM_TYPE
             * uses the single-row prefix with the same suffix.
             */
            public final static String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
                    "/vnd.sonymobile.facerecognition.Images.Clustering";
            public final static String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE +
                    "/vnd.sonymobile.facerecognition.Images.Clustering";
            public static final String CLEANUP_DIRECTORY = "cleanup";
        }

        public static class FaceMetaClustering extends FaceRecognitionStore.Images.FaceMetaClustering {
            public static final String CONTENT_DIRECTORY = "images/face_meta_clustering";
        }

        /**
         * The IS_DISCARDED field maps to the column name is_dscd, so SQL must use the constant,
         * not the field name.
         */
        public interface InternalFaceMetaColumns extends BaseColumns {
            public static final String YAW = "yaw";
            public static final String SMILE = "smile";
            public static final String ORIGINAL_CLUSTERING_ID = "original_clustering_id";
            public static final String IS_DISCARDED = "is_dscd";
        }

        /**
         * Combines the public face metadata columns with the internal ones; CONTENT_ALL_DIRECTORY
         * is a second path next to CONTENT_DIRECTORY.
         */
        public static class FaceMetadata extends FaceRecognitionStore.Images.FaceMetadata
                implements InternalFaceMetaColumns {
            public static final String TABLE_NAME = "images_face_metadata";
            public static final String CONTENT_DIRECTORY = "images/facemetadata";
            public static final String CONTENT_ALL_DIRECTORY = "images/all_facemetadata";
            public final static String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
                    "/vnd.sonymobile.facerecognition.Images.FaceMetadata";
            public final static String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE +
                    "/vnd.sonymobile.facerecognition.Images.FaceMetadata";
        }

        /**
         * STORAGE_ID uses the same column name, storage_id, as StorageMapColumns.STORAGE_ID.
         */
        public interface InternalMetadataStatusColumns extends BaseColumns {
            public static final String STORAGE_ID = "storage_id";
            public static final String SIZE = "size";
            public static final String DATE_MODIFIED = "date_modified";
        };

        public static class MetadataStatus extends FaceRecognitionStore.Images.MetadataStatus
                implements InternalMetadataStatusColumns {
            public static final String TABLE_NAME = "images_meta_status";
            public static final String CONTENT_DIRECTORY = "images/meta_status";
            public static final String CONTENT_SPECIFIED_IMAGE_DIRECTORY = "images/meta_status_specified_image";
            public final static String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
                    "/vnd.sonymobile.facerecognition.Images.MetadataStatus";
            public final static String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE +
                    "/vnd.sonymobile.facerecognition.Images.MetadataStatus";
        }

        /**
         * Unlike the other column sets, this one extends no public class. Its _ID keeps the
         * BaseColumns value _id, and ORIGINAL_CLUSTERING_ID and YAW repeat the strings of
         * InternalFaceMetaColumns.
         */
        public interface FaceMetadataPreferredDetectionColumns extends BaseColumns {
            public static final String _ID = "_id";
            public static final String FACE_FEATURE_VECTOR = "ffv";
            public static final String CLUSTERING_ID = "clustering_id";
            public static final String ORIGINAL_CLUSTERING_ID = "original_clustering_id";
            public static final String YAW = "yaw";
            public static final String POSITION_X = "pos_x";
            public static final String POSITION_Y = "pos_y";
            public static final String SIZE_WIDTH = "width";
            public static final String SIZE_HEIGHT = "height";
        }

        /**
         * The only path is CONTENT_ALL_DIRECTORY, turned into CONTENT_ALL_URI; no MIME types are
         * declared here.
         */
        public static class FaceMetadataPreferredDetection implements
                FaceMetadataPreferredDetectionColumns {
            public static final String TABLE_NAME = "images_face_metadata_preferred_detection";
            public static final String CONTENT_ALL_DIRECTORY = "images/all_facemetadata_register";
            public static final Uri CONTENT_ALL_URI = Uri.parse(CONTENT_AUTHORITY_SLASH
                    + CONTENT_ALL_DIRECTORY);
        }

        /**
         * Reuses the public face metadata columns plus the internal ones under its own path and
         * URI.
         */
        public static class FaceMetadataOptimizeForClustering extends FaceRecognitionStore.Images.FaceMetadata
                implements InternalFaceMetaColumns {
            public static final String CONTENT_DIRECTORY = "images/facemetadata_optimize_clustering";
            public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH
                    + CONTENT_DIRECTORY);
        }
    }

    /**
     * STORAGE_TYPE holds 0 for internal storage, 1 for an SD card and 2 for a USB disk.
     */
    public interface StorageMapColumns extends BaseColumns {
        String STORAGE_ROOT_PATH = "storage_root_path";
        String STORAGE_TYPE = "storage_type";
        String STORAGE_ID = "storage_id";
        int STORAGE_TYPE_INTERNAL = 0;
        int STORAGE_TYPE_SDCARD = 1;
        int STORAGE_TYPE_USBDISK = 2;
    }

    public static class StorageMap implements StorageMapColumns {
        public static final String TABLE_NAME = "storage_map";
    }

    /**
     * Columns for a row that maps a volume_id to a timestamp.
     */
    public interface ExternalVolumeIDMapColumns extends BaseColumns {
        String VOLUME_ID = "volume_id";
        String TIMESTAMP = "timestamp";
    }

    public static final class ExternalVolumeIDMap implements ExternalVolumeIDMapColumns {
        public final static String TABLE_NAME = "external_volumeid_map";
    }
}
