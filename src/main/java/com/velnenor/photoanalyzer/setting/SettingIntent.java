/*
 * Holds the intent actions, result codes and extra keys shared between the setting screens and
 * their callers; the private constructor stops instantiation.
 */
package com.velnenor.photoanalyzer.setting;

import android.app.Activity;

public final class SettingIntent {

    public static final String ACTION_SHOW_FIRST_TIME = "com.velnenor.photoanalyzer.intent.action.SHOW_FIRST_TIME";
    public static final String ACTION_SHOW_CONFIGURATION_SETTING = "com.velnenor.photoanalyzer.intent.action.SHOW_CONFIGURATION_SETTING";
    
    public static final int RESULT_OK_BY_USER = Activity.RESULT_OK;
    /**
     * RESULT_FIRST_USER keeps a user's cancel distinct from Activity.RESULT_CANCELED, which the
     * framework also returns when an activity ends without setting a result.
     */
    public static final int RESULT_CANCEL_BY_USER = Activity.RESULT_FIRST_USER;
    
    public static final String EXTRA_SETTING_FACE_ANALYSIS = "setting-face-analysis";
    public static final String EXTRA_SETTING_PHOTO_ANALYSIS = "setting-photo-analysis";
    private SettingIntent() {
    }

}
