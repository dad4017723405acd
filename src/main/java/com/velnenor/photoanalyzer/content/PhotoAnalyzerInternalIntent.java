package com.velnenor.photoanalyzer.content;

/**
 * Common constants for the Intents used internally by this application.
 */

public class PhotoAnalyzerInternalIntent {

    /**
     * The prefix that is used by the action.
     */
    private static final String PREFIX_ACTION = "com.velnenor.photoanalyzer.intent.action.";

    /**
     * Action to request the boot sequence.
     */
    public static final String ACTION_REQUEST_BOOT_SEQUENCE = PREFIX_ACTION + "REQUEST_BOOT_SEQUENCE";

    /**
     * Action indicating that the device is now <strong>connected</strong> to
     * external power.
     */
    public static final String ACTION_REQUEST_POWER_CONNECTED = PREFIX_ACTION + "POWER_CONNECTED";
    /**
     * Action indicating that the device is now <strong>disconnected</strong>
     * from external power.
     */
    public static final String ACTION_REQUEST_POWER_DISCONNECTED = PREFIX_ACTION
            + "POWER_DISCONNECTED";
}
