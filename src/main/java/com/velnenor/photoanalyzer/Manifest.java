/*
 * Declares the application's permission and permission-group names as string constants, grouped in
 * nested classes so callers write Manifest.permission.NAME; nothing here holds state or runs code.
 */
package com.velnenor.photoanalyzer;

public final class Manifest {
    public static final class permission {
        // Permissions declared by the application.
        public static final String PHOTOANALYZER_INTENT = "com.velnenor.permission.PHOTOANALYZER_INTENT";
        /**
         * Each value repeats the constant's name after the shared prefix, and the read/write pairs
         * below cover settings, image extras and face recognition data.
         */
        public static final String PHOTOANALYZER_SERVICE ="com.velnenor.permission.PHOTOANALYZER_SERVICE";
        public static final String READ_PA_SETTING = "com.velnenor.permission.READ_PA_SETTING";
        public static final String WRITE_PA_SETTING = "com.velnenor.permission.WRITE_PA_SETTING";
        public static final String READ_IMAGEEXTRA = "com.velnenor.permission.READ_IMAGEEXTRA";
        public static final String WRITE_IMAGEEXTRA = "com.velnenor.permission.WRITE_IMAGEEXTRA";
        public static final String READ_FACERECOGNITION = "com.velnenor.permission.READ_FACERECOGNITION";
        public static final String WRITE_FACERECOGNITION = "com.velnenor.permission.WRITE_FACERECOGNITION";
    }

    /**
     * The single group name uses a separate permission-group prefix and a lowercase field name.
     */
    public static final class permission_group {
        // Declare an application permission group for the permissions we define.
        public static final String photoanalyzer = "com.velnenor.permission-group.photoanalyzer";
    }
}
