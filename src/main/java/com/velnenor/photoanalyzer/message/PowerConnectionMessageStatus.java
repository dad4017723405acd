/*
 * Decides whether a power-connection background message may run by checking device and setting
 * states on the shared PhotoAnalyzerProcessState. messageStarted snapshots the media scanner state
 * and registers an observer. While it is registered, any notification that finds a different
 * scanner state latches a flag, which makes isAvailable return false until the next
 * messageStarted. messageStopped unregisters the observer.
 */
package com.velnenor.photoanalyzer.message;

import com.velnenor.photoanalyzer.service.PhotoAnalyzerProcessState;

public class PowerConnectionMessageStatus extends MessageStatus {
    private static final String TAG = "[Photo Analyzer][PowerConnectionMessageStatus]";
    private static final int BATTERY_POWER_THRESHOLD = 10;
    private PhotoAnalyzerProcessState mState = null;
    /**
     * Set to true only by the observer and cleared only in messageStarted, so once set it stays
     * set for the rest of that run.
     */
    private volatile boolean mIsMediaScannerStateChanged = false;
    private volatile int mMediaScannerState;

    public PowerConnectionMessageStatus(PhotoAnalyzerProcessState observable) {
        super();
        mState = observable;
        // Snapshot taken at construction; messageStarted takes it again so the observer compares
        // against the state when the message began.
        mMediaScannerState = mState.getMediaScannerState();
    }

    @Override
    public boolean isAvailable() {
        // The checks run in order and the first match sets err; any match gives false. Passing
        // needs: no latched scanner change, setting not OFF, battery and storage fine, scanner not
        // scanning, getUserActiveState true, charging, screen off, and checkBatteryState passing
        // for threshold 10.
        String err = null;

        if (mIsMediaScannerStateChanged) {
            err = "Media scanner state changed";
        } else if (mState.getSetting() == PhotoAnalyzerProcessState.BackgroundProcessSetting.OFF) {
            err = "Service setting is disabled by user";
        } else if (PhotoAnalyzerProcessState.BatteryState.NOT_GOOD == mState.getBatteryState()) {
            err = "Battery state error";
        } else if (PhotoAnalyzerProcessState.MediaScannerState.SCANNING
                == mState.getMediaScannerState()) {
            err = "Media scanner state error";
        } else if (PhotoAnalyzerProcessState.StorageState.LOW == mState.getStorageState()) {
            err = "Storage state error";
        } else if (!mState.getUserActiveState()) {
            err = "User is active";
        } else if (PhotoAnalyzerProcessState.BatteryChargingState.NOT_CHARGING
                == mState.getBatteryChargingState()) {
            err = "Someone turned off the power source";
        } else if (PhotoAnalyzerProcessState.ScreenState.SCREEN_ON == mState.getScreenState()) {
            err = "Screen state is on";
        } else if (PhotoAnalyzerProcessState.BatteryState.NOT_GOOD == PhotoAnalyzerProcessState
                .checkBatteryState(BATTERY_POWER_THRESHOLD, mState.getBatteryPower())) {
            err = "Battery state is not available";
        }

        if (err != null) {
            return false;
        }

        return true;
    }

    @Override
    public void messageStarted() {
        mIsMediaScannerStateChanged = false;
        mMediaScannerState = mState.getMediaScannerState();
        mState.addObserver(mObserver);
    }

    @Override
    public void messageStopped() {
        mState.removeObserver(mObserver);
    }

    private PhotoAnalyzerProcessState.Observer mObserver = new PhotoAnalyzerProcessState.Observer() {
        @Override
        public void onServiceStateChanged() {
            // Compares against the snapshot, not the previous notification, so a notification
            // whose scanner state is unchanged leaves the flag as it is.
            if (mState.getMediaScannerState() != mMediaScannerState) {
                mIsMediaScannerStateChanged = true;
            }
        }
    };
}
