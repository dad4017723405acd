/*
 * Creates SettingWatcherImpl instances after rejecting a null context or a null listener with
 * IllegalArgumentException. The private constructor keeps the class static-only.
 */
package com.velnenor.photoanalyzer.setting;

import android.content.Context;

public class SettingWatcherFactory {

    private SettingWatcherFactory() {
    }

    public static SettingWatcher getInstance(final Context context,
            final SettingWatcher.Listener listener) {

        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        return new SettingWatcherImpl(context, listener);
    }
}
