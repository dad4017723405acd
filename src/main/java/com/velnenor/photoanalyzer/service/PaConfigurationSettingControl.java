/*
 * Watches the face-analysis and photo-analysis settings and queues an images-changed message when
 * either one turns on. registerObserver takes a snapshot of both flags and starts a single
 * watcher. The watcher's listener compares new values against that snapshot and calls
 * onChangeFromObserver only on a false-to-true change, which the base handler turns into
 * requestFaceRecognition.
 */
package com.velnenor.photoanalyzer.service;

import com.velnenor.photoanalyzer.setting.SettingUtility;
import com.velnenor.photoanalyzer.setting.SettingWatcher;
import com.velnenor.photoanalyzer.setting.SettingWatcherFactory;

/**
 * Control for watching configuration settings.
 */
public class PaConfigurationSettingControl extends PaControl {

    private static final String SUB_TAG = "[PaConfigurationSettingControl]:";

    private SettingWatcher iWatcher = null;

    /**
     * Volatile, so values the listener writes are visible to whichever thread reads them next.
     */
    private volatile boolean iIsFaceAnalysisEnabled = false;

    private volatile boolean iIsPhotoAnalysisEnabled = false;

    PaConfigurationSettingControl(PhotoAnalyzerService aService) {
        super(aService);
    }

    @Override
    protected final void registerObserver() {

        // A new snapshot is taken on every register, so a setting turned on while unregistered
        // does not fire on the next change.
        iIsFaceAnalysisEnabled = SettingUtility.isFaceAnalysisEnable(iService);
        iIsPhotoAnalysisEnabled = SettingUtility.isPhotoAnalysisEnable(iService);

        // The guard keeps a second register from starting another watcher; unregisterObserver sets
        // it to null so the next register creates a fresh one.
        if (iWatcher == null) {
            iWatcher = SettingWatcherFactory.getInstance(iService, iWatcherListener);
            iWatcher.start();
        }
    }

    @Override
    protected final void requestFaceRecognition() {

        // Nothing is added if an images-changed message is already queued.
        boolean contained = iMessageQueue.isContainMessage(Message.Type.IMAGES_CHANGED);

        if (!contained) {
            Message message = new ImagesChangedMessage(iService.getSequenceFactory());
            iMessageQueue.put(message);
        }
    }

    @Override
    protected final void unregisterObserver() {

        if (iWatcher != null) {
            iWatcher.stop();
            iWatcher = null;
        }
    }

    @Override
    protected int getMessageDelayMills() {
        // Returns no delay, overriding the base class's burst counting.
        return 0;
    }

    private SettingWatcher.Listener iWatcherListener = new SettingWatcher.Listener() {

        @Override
        public void onChange() {
            boolean newIsFaceAnalysisEnabled = SettingUtility.isFaceAnalysisEnable(iService);
            // If both settings turn on in one callback, two events are posted; the second call
            // removes the first if it has not yet been handled.
            if (iIsFaceAnalysisEnabled == false && newIsFaceAnalysisEnabled == true) {
                onChangeFromObserver();
            }
            iIsFaceAnalysisEnabled = newIsFaceAnalysisEnabled;

            boolean newIsPhotoAnalysisEnabled = SettingUtility.isPhotoAnalysisEnable(iService);
            if (iIsPhotoAnalysisEnabled == false && newIsPhotoAnalysisEnabled == true) {
                onChangeFromObserver();
            }
            iIsPhotoAnalysisEnabled = newIsPhotoAnalysisEnabled;
        }
    };
}
