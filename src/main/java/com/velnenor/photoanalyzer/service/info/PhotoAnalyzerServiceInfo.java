/*
 * Keeps the service's lifecycle flags in the app's default SharedPreferences and decides from them
 * whether the service may start. `setFlag` cascades resets. Setting shutdown clears
 * boot-completed, scanner-finished and already-used. Setting boot-completed clears the last two.
 * The flags are therefore expected to be raised in the order boot completed, scanner finished,
 * already used. The two availability checks read the same keys back.
 */
package com.velnenor.photoanalyzer.service.info;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Photo Analyzer Information
 */
public class PhotoAnalyzerServiceInfo {
    private static final String TAG = "[Photo Analyzer]PhotoAnalyzerServiceInfo";
    private static final boolean DEBUG = false;

    /**
     * Shutdown:	Current status is in shutdown
     */
    public static final String PREFS_KEY_SHUTDOWN = "shutdown";
    /**
     * Boot Completed:	Current status is in boot process
     */
    public static final String PREFS_KEY_BOOT_COMPLETED = "boot_completed";
    /**
     * Scanner Finished:	Current status is in contents scanner
     */
    public static final String PREFS_KEY_SCANNER_FINISHED = "scanner_finished";
    public static final String PREFS_KEY_IS_ALREADY_USED = "is_already_used";

    /**
     * Set Flag
     * 
     * @param aContext
     *        current context
     * @param aKey
     *        flag
     * @param aValue
     *        true = enable
     */
    public static void setFlag(Context aContext, String aKey,
            boolean aValue) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(aContext);
        SharedPreferences.Editor edit = prefs.edit();

        // The `do/while(false)` body runs exactly once. For shutdown, boot-completed and
        // scanner-finished, a false value writes nothing; only already-used stores false. An
        // unrecognised key commits an empty edit.
        do {
            if (PREFS_KEY_SHUTDOWN.equals(aKey)) {
                if (aValue) {
                    edit.putBoolean(PREFS_KEY_BOOT_COMPLETED, false);
                    edit.putBoolean(PREFS_KEY_SCANNER_FINISHED, false);
                    edit.putBoolean(PREFS_KEY_IS_ALREADY_USED, false);
                    edit.putBoolean(PREFS_KEY_SHUTDOWN, true);
                }
            } else if (PREFS_KEY_BOOT_COMPLETED.equals(aKey)) {
                if (aValue) {
                    edit.putBoolean(PREFS_KEY_BOOT_COMPLETED, true);
                    edit.putBoolean(PREFS_KEY_SCANNER_FINISHED, false);
                    edit.putBoolean(PREFS_KEY_IS_ALREADY_USED, false);
                }
            } else if (PREFS_KEY_SCANNER_FINISHED.equals(aKey)) {
                if (aValue) {
                    edit.putBoolean(PREFS_KEY_SCANNER_FINISHED, true);
                }
            } else if (PREFS_KEY_IS_ALREADY_USED.equals(aKey)) {
                edit.putBoolean(PREFS_KEY_IS_ALREADY_USED, aValue);
            }
        } while (false);

        // `commit` writes synchronously, so a check that follows sees the new values.
        edit.commit();
    }

    public static boolean isAvailableToStartService(Context aContext) {
        boolean isScannerFinished;
        boolean isBootCompleted;
        boolean isAlreadyUsed;

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(aContext);
        // Missing scanner and boot keys default to true, so a device that never wrote them counts
        // as ready. Already-used defaults to false, so it must be set explicitly. Example: after
        // `setFlag(shutdown, true)` all three are stored false, so the result is false.
        isScannerFinished = prefs.getBoolean(PREFS_KEY_SCANNER_FINISHED, true);
        isBootCompleted = prefs.getBoolean(PREFS_KEY_BOOT_COMPLETED, true);
        isAlreadyUsed = prefs.getBoolean(PREFS_KEY_IS_ALREADY_USED, false);

        if (isScannerFinished && isBootCompleted && isAlreadyUsed) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same rule as `isAvailableToStartService`, except that the already-used flag is ignored, so
     * booted plus scanned is enough.
     */
    public static boolean isAvailableToStartServiceWithStandby(Context aContext) {
        boolean isScannerFinished;
        boolean isBootCompleted;


        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(aContext);
        isScannerFinished = prefs.getBoolean(PREFS_KEY_SCANNER_FINISHED, true);
        isBootCompleted = prefs.getBoolean(PREFS_KEY_BOOT_COMPLETED, true);
        if (isScannerFinished && isBootCompleted) {
            return true;
        } else {
            return false;
        }
    }
}
