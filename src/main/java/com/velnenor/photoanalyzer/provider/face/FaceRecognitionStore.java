package com.velnenor.photoanalyzer.provider.face;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Holds only static members; the nested types cover faces, images, clusters, similarity scores,
 * external volume IDs and settings. Column interfaces that extend BaseColumns inherit _ID, which
 * is where FaceMetadata._ID and Clustering._ID come from. FaceMetaClusteringColmuns does not
 * extend BaseColumns and defines FACE_ID as "_id" itself. ExternalVolumeIDMap has a table name but
 * no content URI.
 */
public final class FaceRecognitionStore {
    /**
     * The content provider authority for facerecognition.
     */
    public final static String AUTHORITY = "com.velnenor.photoanalyzer.provider.face";
    /**
     * Shared prefix of every content URI in this class. FaceMetadata, Clustering and Setting build
     * their URIs from their CONTENT_DIRECTORY constants, while SimilarityScore, FaceMetaClustering
     * and MetadataStatus repeat the directory as a literal. Editing CONTENT_DIRECTORY therefore
     * changes the URI only in the first group.
     */
    private static final String CONTENT_AUTHORITY_SLASH = "content://" + AUTHORITY + "/";

    /**
     * Contains the external volume ID.
     *
     */
    public interface ExternalVolumeIDMapColumns extends BaseColumns {
        /**
         * The external volume ID.
         */
        String VOLUME_ID = "volume_id";

        /**
         * The timestamp.
         */
        String TIMESTAMP = "timestamp";
    }

    /**
     * Contains the external volume ID.
     *
     */
    public final static class ExternalVolumeIDMap implements ExternalVolumeIDMapColumns {
        /**
         * The table name.
         */
        public static final String TABLE_NAME = "external_volumeid_map";
    }

    /**
     * Contains images related to a user.
     *
     */
    public static class Images {
        /**
         * The sub directory for files used for face recognition.
         */
        public static final String MEMBERS_DIRECTORY_NAME = "members";

        /**
         * Contains similarity score between face images.
         *
         */
        public static class SimilarityScore implements SimilarityScoreColumns {
            /**
             * Content type for multiple entries.
             */
            public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                    + "/vnd.sonymobile.facerecognition.Images.SimilarityScore";

            /**
             * The table name.
             */
            public static final String TABLE_NAME = "images_similarity_score";

            /**
             * Content.
             */
            public final static String CONTENT_DIRECTORY = "images/similarityscore";

            /**
             * The content:// style URL for this table.
             */
            public final static Uri CONTENT_URI = Uri.parse("" + CONTENT_AUTHORITY_SLASH + "images/similarityscore");
        }

        /**
         * Constants for the table that contains the similarity score between face images.
         *
         */
        public interface SimilarityScoreColumns extends BaseColumns {
            /**
             * The detected face Id.
             */
            String SRC_FACE_ID = "src_face_id";

            /**
             * The detected face Id to be compared to face id.
             */
            String CMP_FACE_ID = "cmp_face_id";

            /**
             * The value for the similarity score.
             */
            String SIMILARITY_SCORE = "similarity_score";
        }

        /**
         * Contains the detected face data.
         *
         */
        public static class FaceMetaClustering implements FaceMetaClusteringColmuns {

            /**
             * Content.
             */
            public static final String CONTENT_DIRECTORY = "images/face_meta_clustering";

            /**
             * The content:// style URL for this table.
             */
            public final static Uri CONTENT_URI = Uri.parse("" + CONTENT_AUTHORITY_SLASH + "images/face_meta_clustering");
        }

        /**
         * Constants for the table that contains the detected face data.
         *
         */
        public interface FaceMetaClusteringColmuns {

            /**
             * ID for a detected face.
             */
            String FACE_ID = "_id";

            /**
             * The ID of the detected face image.
             */
            String IMAGE_ID = "image_id";

            /**
             * The detected face cluster ID.
             */
            String CLUSTERING_ID = "clustering_id";

            /**
             * Face name.
             */
            String FACE_NAME = "face_name";

            /**
             * Face phonetic name.
             */
            String FACE_PHONETIC_NAME = "face_phonetic_name";

            /**
             * Contains a flag indicating whether it is identified by the user or the face recognition.
             */
            String IS_IDENTIFIED = "is_identified";

            /**
             * The flag indicating that the detected face has been identified in user operation.
             */
            int TRUE = 1;

            /**
             * The flag indicating that the detected face has not been identified in user operation.
             */
            int FALSE = 0;
        }

        /**
         * Contains image file information.
         *
         */
        public static class MetadataStatus implements MetadataStatusColumns {
            /**
             * Content type for multiple entries.
             */
            public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                    + "/vnd.sonymobile.facerecognition.Images.MetadataStatus";

            /**
             * Content type for a single entry.
             */
            public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                    + "/vnd.sonymobile.facerecognition.Images.MetadataStatus";
            /**
             * The table name.
             */
            public static final String TABLE_NAME = "images_meta_status";

            /**
             * Content.
             */
            public final static String CONTENT_DIRECTORY = "images/meta_status";

            /**
             * Content.
             */
            public final static String CONTENT_SPECIFIED_IMAGE_DIRECTORY = "images/meta_status_specified_image";

            /**
             * The content:// style URL for this table.
             */
            public final static Uri CONTENT_URI = Uri.parse("" + CONTENT_AUTHORITY_SLASH + "images/meta_status");

            /**
             * The content:// style URL for this table.
             */
            public final static Uri CONTENT_SPECIFIED_IMAGE_URI = Uri.parse("" + CONTENT_AUTHORITY_SLASH + "images/meta_status_specified_image");
        }

        /**
         * Constants for the table that contains image file information.
         *
         */
        public interface MetadataStatusColumns extends BaseColumns {

            /**
             * The file system path of the image file.
             * <P>Type: TEXT</P>
             */
            String DATA = "_data";

            /**
             * The storage ID.
             * <P>Type: INTEGER</P>
             */
            String STORAGE_ID = "storage_id";

            /**
             * The image size.
             * <P>Type: INTEGER (long)</P>
             */
            String SIZE = "size";

            /**
             * The modification date.
             * <P>Type: INTEGER (long)</P>
             */
            String DATE_MODIFIED = "date_modified";

            /**
             * Capture date time.
             * <P>Type: INTEGER (long)</P>
             */
            String DATE_TAKEN = "datetaken";

            /**
             * Column name for image orientation, read with the other MetadataStatusColumns through
             * MetadataStatus.CONTENT_URI. The STATUS column records per-image progress as 0, 1 or
             * 2 through NOT_PERFORMED, FACE_DETECT_DONE and FACE_CLUSTERING_DONE.
             */
            String ORIENTATION = "orientation";

            /**
             * The extractor update status.
             * <P>Type: INTEGER (int), 0 : Not performed, 1 : Face detection done, 2 : Face clustering done</P>
             */
            String STATUS = "status";

            /**
             * The image ID.
             */
            String IMAGE_ID = "image_id";

            /**
             * Face detection not performed.
             */
            int NOT_PERFORMED = 0;

            /**
             * Face detection done.
             */
            int FACE_DETECT_DONE = 1;

            /**
             * Face clustering done.
             */
            int FACE_CLUSTERING_DONE = 2;
        }

        /**
         * Contains the detected face data. Unknown faces that have not been grouped can be retrieved from this table.
         *
         */
        public static class FaceMetadata implements FaceMetadataColumns {
            /**
             * Content type for multiple entries.
             */
            public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                    + "/vnd.sonymobile.facerecognition.Images.FaceMetadata";

            /**
             * Content type for a single entry.
             */
            public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                    + "/vnd.sonymobile.facerecognition.Images.FaceMetadata";

            /**
             * The table name.
             */
            public static final String TABLE_NAME = "images_face_metadata";

            /**
             * Content.
             */
            public final static String CONTENT_DIRECTORY = "images/facemetadata";

            /**
             * Content.
             */
            public final static String CONTENT_UNKNOWN_DIRECTORY = "images/facemetadata" + "/unknown";
            /**
             * Content.
             */
            public final static String CONTENT_ALL_DIRECTORY = "images/all_facemetadata";

            /**
             * The content:// style URL for this table.
             */
            public final static Uri CONTENT_UNKNOWN_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + CONTENT_UNKNOWN_DIRECTORY);

            /**
             * The content:// style URL for this table.
             */
            public final static Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + CONTENT_DIRECTORY);

            /**
             * The content:// style URL for this table.
             */
            public final static Uri CONTENT_ALL_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + CONTENT_ALL_DIRECTORY);
        }

        /**
         * Constants for the table that contains the detected face data.
         *
         */
        public interface FaceMetadataColumns extends BaseColumns {

            /**
             * The ID of the detected face image.
             */
            String IMAGE_ID = "image_id";

            /**
             * The detected face cluster ID.
             */
            String CLUSTERING_ID = "clustering_id";

            /**
             * The face feature vector of the detected face.
             */
            String FACE_FEATURE_VECTOR = "ffv";

            /**
             * The cluster id of before re-clustering.
             */
            String ORIGINAL_CLUSTERING_ID = "original_clustering_id";

            /**
             * Contains a flag indicating whether it is identified by the user or the face recognition.
             */
            String IS_IDENTIFIED = "is_identified";

            /**
             * Contains a position x data.
             */
            String POSITION_X = "pos_x";

            /**
             * Contains a position y data.
             */
            String POSITION_Y = "pos_y";

            /**
             * Contains a width data.
             */
            String SIZE_WIDTH = "width";

            /**
             * Contains a height data.
             */
            String SIZE_HEIGHT = "height";

            /**
             * Contains a yaw data.
             */
            String YAW = "yaw";

            /**
             * Contains a smile data.
             */
            String SMILE = "smile";

            /**
             * Contains the thumbnail data.
             */
            String FACE_THUMBNAIL_DATA = "face_thumbnail_data";

            /**
             * The flag indicating that the detected face has been identified in user operation.
             */
            int TRUE = 1;

            /**
             * The flag indicating that the detected face has not been identified in user operation.
             */
            int FALSE = 0;

            /**
             * Contains a flag indicating whether the detected face is discarded.
             */
            String IS_DISCARDED = "is_dscd";
        }

        /**
         * Columns of the images_clustering table, read and written by FrContactMergeSequence. It
         * selects rows with CONTACT_ID > 0 in order of the inherited _ID, then overwrites
         * FACE_NAME, FACE_PHONETIC_NAME and PHOTO_ID with the linked contact's values, matching
         * rows by CONTACT_ID. CLUSTERING_ID, FACE_NAME and FACE_PHONETIC_NAME repeat string values
         * also declared in FaceMetaClusteringColmuns or FaceMetadataColumns. Changing one constant
         * here affects only code that goes through this interface.
         */
        public interface ClusteringColumns extends BaseColumns {
            /**
             * The cluster Id.
             */
            String CLUSTERING_ID = "clustering_id";

            /**
             * The name.
             */
            String FACE_NAME = "face_name";

            /**
             * The phonetic name.
             */
            String FACE_PHONETIC_NAME = "face_phonetic_name";

            /**
             * The photo Id.
             */
            String PHOTO_ID = "photo_id";

            /**
             * The contact Id.
             */
            String CONTACT_ID = "contact_id";
        }

        /**
         * Contains face's thumbnail and name in each cluster.
         *
         */
        public static class Clustering implements ClusteringColumns {
            /**
             * Content type for multiple entries.
             */
            public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                    + "/vnd.sonymobile.facerecognition.Images.Clustering";

            /**
             * Content type for a single entry.
             */
            public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                    + "/vnd.sonymobile.facerecognition.Images.Clustering";
            /**
             * The table name.
             */
            public static final String TABLE_NAME = "images_clustering";

            /**
             * Content.
             */
            public final static String CONTENT_DIRECTORY = "images/clustering";

            /**
             * Content for cleanup.
             */
            public final static String CLEANUP_DIRECTORY = "cleanup";

            /**
             * The content:// style URL for this table.
             */
            public final static Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + CONTENT_DIRECTORY);

            /**
             * The content:// style URL for the orphan cluster cleanup operation.
             */
            private final static Uri CLEANUP_ORPHAN_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + CONTENT_DIRECTORY +  "/" + CLEANUP_DIRECTORY);

            /**
             * Removes orphan clusters through the cleanup URI.
             *
             * @param aResolver ContentResolver instance.
             *
             * @return The number of removed cluster.
             */
            public static int cleanUpOrphanCluster(final ContentResolver aResolver) {
                // Deletes through the cleanup URI, the clustering directory plus /cleanup, with no
                // selection or arguments, so which clusters count as orphans is decided entirely
                // by the provider. The result is the delete count the provider reports. The URI is
                // private, so outside FaceRecognitionStore this method is the only way to reach
                // it.
                return aResolver.delete(CLEANUP_ORPHAN_URI, null, null);
            }
        }
    }

    /**
     * Contains parameter settings used for the face recognition process.
     *
     */
    public interface SettingColumns extends BaseColumns {

        /**
         * The directory to search for new images at runtime.
         */
        String IMAGE_DIRECTORY = "image_directory";

        /**
         * The battery threshold to run the face recognition process.
         */
        String BATTERY_THRESHOLD = "battery_threshold";

        /**
         * The flag indicating whether the face recognition process can be
         * executed in the background.
         */
        String RUN_BACKGROUND = "run_background";
    }

    /**
     * Contains parameter settings used for the face recognition process.
     *
     */
    public static final class Setting implements SettingColumns {
        /**
         * Content type for multiple entries.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.sonymobile.facerecognition.Setting";

        /**
         * The table name.
         */
        public static final String TABLE_NAME = "setting";

        /**
         * Content.
         */
        public final static String CONTENT_DIRECTORY = "setting";

        /**
         * The content:// style URL for this table.
         */
        public final static Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + CONTENT_DIRECTORY);

        /**
         * Content type for a single entry.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.sonymobile.facerecognition.Setting";
    }

}
