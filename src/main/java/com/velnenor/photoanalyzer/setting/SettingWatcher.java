/*
 * Start and stop a watch that reports setting changes to a Listener.
 */
package com.velnenor.photoanalyzer.setting;

public interface SettingWatcher {
    public interface Listener {
        void onChange();
    }

    void start();

    void stop();
}
