/*
 * Holds the intent action strings for the photo analyzer.
 */
package com.velnenor.photoanalyzer.content;

public class PhotoAnalyzerIntent {

    /**
     * Each action is this prefix plus a suffix; for example ACTION_REQUEST_STANDBY becomes
     * "com.velnenor.photoanalyzer.intent.action.REQUEST_STANDBY".
     */
    private static final String PREFIX_ACTION = "com.velnenor.photoanalyzer.intent.action.";

    /**
     * Action: Intent action for boot sequence.
     */
    public static final String ACTION_REQUEST_BOOT_SEQUENCE = PREFIX_ACTION
            + "REQUEST_BOOT_SEQUENCE";

    /**
     * Action: Intent action for standby.
     */
    public static final String ACTION_REQUEST_STANDBY = PREFIX_ACTION
            + "REQUEST_STANDBY";

    /**
     * Action: Intent action for photo analysis.
     */
    public static final String ACTION_REQUEST_PHOTO_ANALYSIS = PREFIX_ACTION
            + "REQUEST_PHOTO_ANALYSIS";
}
