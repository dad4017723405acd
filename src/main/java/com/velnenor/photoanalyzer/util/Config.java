package com.velnenor.photoanalyzer.util;

/**
 * Compile-time switches. They are static final constants, so changing one needs a rebuild, and
 * code behind a false flag can be dropped by the compiler.
 */
public final class Config {

    // outputs following features.
    // - debug log
    public static final boolean DEBUG = false;

    // outputs following features for data.
    // - decoded image
    // - input data of native
    // - database
    public static final boolean DEBUG_OUTPUT_DATA = false;

    public static final String DEBUG_OUTPUT_DATA_DIR = "DEBUG_OUTPUT_DATA";

    // If this is set to true, all image analysis scheduling can avoid to skip as usual force cancel.
    // n.b. For development use.
    public static final boolean FORCE_PHOTO_ANALYSIS = false;

    // If this is set to true, face analysis scheduling can avoid to skip as usual force cancel.
    // n.b. For development use.
    public static final boolean FORCE_FACE_ANALYSIS = false;

    // Measure performance
    public static final boolean PERFORMANCE_MEASUREMENT = false;

    // decides whether face analysis is available
    public static final boolean IS_AVAILABLE_FACE_ANALYSIS = true;

    // forces to use contacts data for face recognition.
    // n.b. for development use only.
    public static final boolean IS_CONTACTS_USED_BY_RECOGNITION = false;

    /**
     * Shared log tag string.
     */
    public static final String TAG = "[Photo Analyzer]";
}
