package com.velnenor.photoanalyzer.setting;

import android.content.ContentValues;
import android.content.Context;

import com.velnenor.photoanalyzer.database.SettingDbAccessor;

/**
 * This utility class could check the first launching of Setting activity and
 * get the setting value of photo analysis. And the setting value could be stored in.
 */
public class SettingUtility {
    private static final boolean DEBUG = false;
    private static final String TAG = "[Photo Analyzer]" + "[SettingUtility]";

    /**
     * Call this method to check whether this is the first launch of Setting activity or not.
     * If need to show first time dialog it would return true.
     * @param context the context
     * @return {@code true} unless the stored first time flag is false.
     */
    public static boolean isPhotoAnalysisFirstTimeLaunched(Context context) {
        // Must not pass a null context
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        // Stored encoding is 1 for true and -1 for false. Any other value, including none stored
        // yet, is treated as first time.
        int value = SettingDbAccessor.query(context.getContentResolver(),
                "photo_analysis_first_time");

        boolean result = true;

        if (value == 1) {
            result = true;
        } else if (value == -1) {
            result = false;
        } else {
            // No valid value stored
            result = true;
        }

        return result;
    }

    /**
     * Get the user status whether the user would like to use photo analysis.
     * @param context the context
     * @return
     *      {@code true} if the user would like to use photo analysis.{@code false} otherwise.
     */
    public static boolean isPhotoAnalysisEnable(Context context) {
        // Must not pass a null context
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        boolean result = true;

        // Only 1 means enabled. -1 and any other value, including none stored, mean disabled, so
        // analysis is off until the user accepts.
        int value = SettingDbAccessor.query(context.getContentResolver(),
                "photo_analysis_enable");

        if (value == 1) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Get the user status whether the user would like to enable photo analysis.
     * Same result as {@link #isPhotoAnalysisEnable(Context)}.
     * @param context the context
     * @return
     *      {@code true} if the user would like to use photo analysis.{@code false} otherwise.
     */
    public static boolean isSettingEnable(Context context) {
        // Must not pass a null context
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        return isPhotoAnalysisEnable(context);
    }

    /**
     * Set the first time status.
     * Setting value could be stored in. This method is only used within this package.
     * @param context the context
     * @param status The status of first time
     */
    static void setPhotoAnalysisFirstTimeStatus(Context context, boolean status) {
        // Must not pass a null context
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        // true is stored as 1 and false as -1, matching the readers above.
        ContentValues value = new ContentValues();
        if (status) {
            value.put("photo_analysis_first_time",
                    1);
        } else {
            value.put("photo_analysis_first_time",
                    -1);
        }

        SettingDbAccessor.update(context.getContentResolver(), value);
    }

    /**
     * Set the setting status of photo analysis.
     * Setting value could be stored in. This method is only used within this package.
     * @param context the context
     * @param enable {@code true} If user selected yes button. Otherwise, {@code false}.
     */
    static void setPhotoAnalysisEnable(Context context, boolean enable) {
        // Must not pass a null context
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        // This uses the same 1 / -1 encoding that isPhotoAnalysisEnable reads.
        ContentValues value = new ContentValues();
        if (enable) {
            value.put("photo_analysis_enable",
                    1);
        } else {
            value.put("photo_analysis_enable",
                    -1);
        }

        SettingDbAccessor.update(context.getContentResolver(), value);
    }
}
