package com.velnenor.photoanalyzer.provider.setting;

import android.net.Uri;

/**
 * Public contract of the setting provider.
 */
public final class SettingStore {

    private SettingStore() {
    }

    /**
     * The photo analyzer settings.
     */
    public static final class Setting {
        public static final Uri CONTENT_URI =
                Uri.parse("content://com.velnenor.photoanalyzer.provider.setting/setting");
    }
}
