/*
 * Shares an analysis state code between processes through a SharedPreferences file named
 * "AnalyzeState" owned by the photoanalyzer package. getState and setState both open that
 * package's context with createPackageContext, so callers in other packages reach the same file.
 * setState checks the code against StateCode before writing and accepts any key. getState(Context)
 * always reads ANALYZE_STATE_KEY. The int overload of getState turns a code into a name for
 * logging.
 */
package com.velnenor.photoanalyzer.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * This class use to handle analyze process state,
 * and store into SharePrederence for shared analyze process state,
 * every state can be set by analyze process and get by any process.
 */
public class AnalyzeState {

    private static final boolean DEBUG = false;

    private static final String TAG = ("[Photo Analyzer]") + "AnalyzeState";

    /**
     * Both readers and writers must use this name to see the same file.
     */
    private static final String SHARED_PREFERENCES_NAME = "AnalyzeState";

    /****
     * Constants for use to SharedPreferences
     */
    public static final String ANALYZE_STATE_KEY = "analyze-state";

    /**
     * The package whose preferences file holds the state.
     */
    private static final String PHOTOANALYZER_PKG_NAME = "com.velnenor.photoanalyzer";

    /**
     * PediaLib Analyze State StateCode.
    */
    public static class StateCode {
        /* flag of ONGOING */
        public static final int ONGOING = 0;
        /* flag of DONE */
        public static final int DONE = 1;
        /* flag of NO_MEMORY */
        public static final int NO_MEMORY = 2;
        /* flag of ERROR */
        public static final int ERROR = 3;
    }

    /**
     * Only static methods are used, so no instances are made.
     */
    private AnalyzeState() {
    }

    /**
     * get state from SharedPreferences.
     * @param context the Application context
     * @return state code
     */
    public static int getState(Context context) {
        // ONGOING is returned both when the key was never written and when the package cannot be
        // found.
        int state = StateCode.ONGOING;
        try {
            state = context.createPackageContext(PHOTOANALYZER_PKG_NAME,
                    Context.CONTEXT_IGNORE_SECURITY)
                    .getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                    .getInt(ANALYZE_STATE_KEY, StateCode.ONGOING);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, e.getMessage());
        }
        return state;
    }

    /**
     * Only codes 0 to 3 pass. Any other value throws, so an invalid code never reaches the
     * preferences file.
     */
    private static void checkState(int state) {
        switch (state) {
            case StateCode.ONGOING: {
                break;
            }
            case StateCode.DONE: {
                break;
            }
            case StateCode.NO_MEMORY: {
                break;
            }
            case StateCode.ERROR: {
                break;
            }
            default: {
                throw new IllegalArgumentException("unexpected analyze state : " + state);
            }
        }
    }

    /**
     * set state to SharedPreferences.
     * @param context the Application context
     * @param key current key
     * @param state value
     */
    public static void setState(Context context, String key, int state) {
        // Validation runs first, so an invalid state throws even when the package is missing.
        checkState(state);
        SharedPreferences prefs;
        try {
            prefs = context.createPackageContext(PHOTOANALYZER_PKG_NAME,
                    Context.CONTEXT_IGNORE_SECURITY)
                    .getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, state);
            // commit writes synchronously and returns false on failure. The failure is only logged
            // and is not reported to the caller.
            if (!editor.commit()) {
                Log.e(TAG, "failed to set analyze state");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // When the package is missing, nothing is written and only a warning is logged.
            Log.w(TAG, e.getMessage());
        }
    }

    /**
     * Returns the name of the given state code, for logging.
     */
    static String getState(int state) {
        // Codes outside 0 to 3, e.g. 7, map to "UNKNOWN" instead of throwing, unlike checkState.
        switch (state) {
            case StateCode.ONGOING:
                return "ONGOING";
            case StateCode.DONE:
                return "DONE";
            case StateCode.NO_MEMORY:
                return "NO_MEMORY";
            case StateCode.ERROR:
                return "ERROR";
            default:
                return "UNKNOWN";
        }
    }
}
