package com.velnenor.photoanalyzer.service;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class represents the state of image analyze function.
 */
public final class PhotoAnalyzerProcessState {

    private static final String TAG = "[PhotoAnalyzerProcessState]";

    private int iBatteryChargingState = BatteryChargingState.NOT_CHARGING;

    /**
     * With power and threshold both 0, checkBatteryState reports GOOD (0 <= 0) until real values
     * are set.
     */
    private int iBatteryPower = 0;

    private int iBatteryPowerThreshold = 0;

    private int iMediaScannerState = MediaScannerState.STOP;

    private int iScreenState = ScreenState.SCREEN_ON;

    /**
     * INITIAL counts as available for isProcessAvailable, but background processing waits for
     * RUNNING.
     */
    private int iServiceState = ServiceState.INITIAL;

    private int iStorageState = StorageState.OK;

    private int iBackgroundProcessSetting = BackgroundProcessSetting.ON;

    /**
     * Background processing stays unavailable until a true user active state is set.
     */
    private boolean mIsUserActive = false;

    /**
     * Copy-on-write lets notifyObserver iterate while observers add or remove themselves during a
     * callback. Adding the same observer twice makes it notified twice, and remove drops one
     * occurrence.
     */
    private List<Observer> mObserverList = new CopyOnWriteArrayList<Observer>();

    /**
     * Interface definition for a callback to be invoked when a state of this class is changed.
     */
    public interface Observer {


        /**
         * This method will be called when a state of this class is changed.
         */
        void onServiceStateChanged();
    }

    /**
     * Constant values of mount state.
     */
    static final class MountState {
        static final int MOUNTED = 1;
        static final int UNMOUNTED = 2;
    }

    /**
     * Constant values of Battery state.
     */
    public static final class BatteryState {
        public static final int GOOD = 1;
        public static final int NOT_GOOD = 2;
    }

    /**
     * Constant values of Battery charging state.
     */
    public static final class BatteryChargingState {
        public static final int CHARGING = 1;
        public static final int NOT_CHARGING = 2;
    }

    /**
     * Constant values of Screen state.
     */
    public static final class ScreenState {
        public static final int SCREEN_ON = 1;
        public static final int SCREEN_OFF = 2;
    }

    /**
     * Constant values of Media scanner state.
     */
    public static final class MediaScannerState {
        public static final int STOP = 1;
        public static final int SCANNING = 2;
    }

    /**
     * Constant values of service state.
     */
    static final class ServiceState {
        static final int INITIAL = 1;
        static final int RUNNING = 2;
        static final int STOPPED = 3;
    }

    /**
     * Constant values of Background process setting.
     */
    public static final class BackgroundProcessSetting {
        public static final int OFF = 0;
        public static final int ON = 1;
    }

    /**
     * Constant values of Storage state.
     */
    public static final class StorageState {
        public static final int OK = 1;
        public static final int LOW = 2;
    }

    /**
     * Sets Observer to receive a change of the service state.
     *
     * @param observer an Observer to receive a change of the service state
     */
    public void addObserver(final Observer observer) {
        mObserverList.add(observer);
    }

    /**
     * Removes Observer to stop to receive a change of the service state.
     *
     * @param observer an Observer to stop to receive a change of the service state
     */
    public void removeObserver(final Observer observer) {
        mObserverList.remove(observer);
    }

    /**
     * Notifies the change of the state in an Observer
     */
    void notifyObserver() {
        // Callers are synchronized update methods, so observers run while this object's lock is
        // held. Another thread calling any getter blocks until all callbacks return.
        for (final Observer observer : mObserverList) {
            observer.onServiceStateChanged();
        }
    }

    /**
     * Checks status of Media scanner service.
     *
     * @param context
     *            of the service.
     * @return MediaScannerState.SCANNING if Media scanner is scanning.
     *         MediaScannerState.STOP if Media scanner is NOT scanning.
     */
    public static int isMediaScannerScanning(final Context context) {
        // STOP is returned when the query throws, returns null or does not give exactly one row.
        int result = MediaScannerState.STOP;
        Cursor cursor = null;
        try {
            String[] datas = new String[] { "volume" };
            cursor = context.getContentResolver().query(MediaStore.getMediaScannerUri(),
                    datas, null, null, null);
            if ((cursor != null) && (cursor.getCount() == 1)) {
                cursor.moveToFirst();
                // Only a row naming the "external" volume counts as scanning; any other volume
                // reports STOP.
                if ("external".equals(cursor.getString(0))) {
                    result = MediaScannerState.SCANNING;
                }
            }
        } catch (final RuntimeException e) {
            // A provider failure is treated as not scanning, so it never holds background
            // processing back.
            Log.d(TAG, "isMediaScannerScanning caught a message: "
                    + e.getMessage());
            result = MediaScannerState.STOP;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Checks status of battery.
     *
     * @param aBatteryThreshold of threshold.
     *            aBatteryPower of battery power.
     * @return BatteryState.GOOD if the status of battery is good.
     *         BatteryState.NOT_GOOD if the status of battery is not good.
     */
    public static int checkBatteryState(final int aBatteryThreshold, final int aBatteryPower) {
        int batteryState = BatteryState.NOT_GOOD;

        // The threshold is inclusive. With threshold 15, power 15 gives GOOD and power 14 gives
        // NOT_GOOD.
        if (aBatteryThreshold <= aBatteryPower) {
            batteryState = BatteryState.GOOD;
        } else {
            batteryState = BatteryState.NOT_GOOD;
        }
        return batteryState;
    }

    /**
     * Returns the battery charging state of the system.
     *
     * @return battery charging state constant from {@link BatteryChargingState}
     */
    public synchronized int getBatteryChargingState() {
        return iBatteryChargingState;
    }

    /**
     * Returns the battery power when the broadcast event is called last time.
     *
     * @return battery power
     */
    public synchronized int getBatteryPower() {
        return iBatteryPower;
    }

    /**
     * Returns the battery power threshold of image analyze function on the system.
     *
     * @return battery power threshold
     */
    public synchronized int getBatteryPowerThreshold() {
        return iBatteryPowerThreshold;
    }

    /**
     * Returns the battery state of image analyze function on the system.
     *
     * @return battery state constant from {@link BatteryState}
     */
    public synchronized int getBatteryState() {
        // The battery state is derived on each call from the two stored values and is never stored
        // itself.
        return checkBatteryState(iBatteryPowerThreshold, iBatteryPower);
    }

    /**
     * Returns the MediaScanner service state on the system.
     *
     * @return MediaScanner state constant from {@link MediaScannerState}
     */
    public synchronized int getMediaScannerState() {
        return iMediaScannerState;
    }

    /**
     * Returns the sreen state of the system.
     *
     * @return sreen state constant from {@link ScreenState}
     */
    public synchronized int getScreenState() {
        return iScreenState;
    }


    /**
     * Returns the service state of the system.
     *
     * @return service state constant from {@link ServiceState}
     */
    public synchronized int getServiceState() {
        return iServiceState;
    }

    /**
     * Returns the background process setting of the system.
     *
     * @return background process setting constant from {@link BackgroundProcessSetting}
     */
    public synchronized int getSetting() {
        return iBackgroundProcessSetting;
    }

    /**
     * Returns the storage state of the system.
     *
     * @return storage state constant from {@link StorageState}
     */
    public synchronized int getStorageState() {
        return iStorageState;
    }

    /**
     * Returns the user active state of the system.
     *
     * @return user active state(true/false)
     */
    public synchronized boolean getUserActiveState() {
        return mIsUserActive;
    }

    /**
     * Checks whether background processing may run under the current states.
     * @return true if the service is running, the setting is on, the battery is good,
     *         the media scanner is not scanning, the storage is not low and the user is active.
     */
    public synchronized boolean isBackgroundProcessAvailable() {
        boolean result = false;
        // Every condition must hold. The screen state and the charging state take no part in this
        // check.
        if ((ServiceState.RUNNING == iServiceState)
                && (BackgroundProcessSetting.OFF != iBackgroundProcessSetting)
                && (BatteryState.NOT_GOOD != getBatteryState())
                && (MediaScannerState.SCANNING != iMediaScannerState)
                && (StorageState.LOW != iStorageState)
                && (mIsUserActive)) {
            result = true;
        }
        return result;
    }

    /**
     * Checks whether the service has not been stopped.
     * @return status of PhotoAnalyzerService.
     *         true: Is NOT STOPPED
     *         false: Is STOPPED
     */
    public synchronized boolean isProcessAvailable() {
        boolean result = false;
        // Both INITIAL and RUNNING count as available; only STOPPED does not.
        if (ServiceState.STOPPED != iServiceState) {
            result = true;
        }
        return result;
    }

    /**
     * Updates the battery charging state of image analyze function on the system.
     * @param aBatteryChargingState new battery charging state
     */
    synchronized void updateBatteryChargingState(final int aBatteryChargingState) {
        iBatteryChargingState = aBatteryChargingState;
        // Observers are notified on every call, even when the value is unchanged.
        notifyObserver();
    }

    /**
     * Updates the battery power of image analyze function on the system.
     * @param aBatteryPower new battery power
     */
    synchronized void updateBatteryPower(final int aBatteryPower) {
        // Observers are notified only when the derived GOOD/NOT_GOOD result flips. With threshold
        // 20, power going 50 to 30 notifies nothing, while 30 to 19 notifies.
        int formerState = getBatteryState();
        iBatteryPower = aBatteryPower;
        int currentState = getBatteryState();
        if (formerState != currentState) {
            notifyObserver();
        }
    }

    /**
     * Updates the battery power threshold of image analyze function on the system.
     * @param aThreshold new battery power threshold
     */
    synchronized void updateBatteryPowerThreshold(final int aThreshold) {
        // A threshold change likewise notifies only on a flip. With power 30, threshold 20 to 25
        // notifies nothing, while 25 to 35 notifies.
        int formerState = getBatteryState();
        iBatteryPowerThreshold = aThreshold;
        int currentState = getBatteryState();
        if (formerState != currentState) {
            notifyObserver();
        }
    }

    /**
     * Updates the media scanner state of image analyze function on the system.
     * @param aMediaScannerState new media scanner state
     */
    synchronized void updateMediaScannerState(final int aMediaScannerState) {
        iMediaScannerState = aMediaScannerState;
        notifyObserver();
    }

    /**
     * Updates the screen state of image analyze function on the system.
     * @param aScreenState new screen state
     */
    synchronized void updateScreenState(final int aScreenState) {
        iScreenState = aScreenState;
        notifyObserver();
    }

    /**
     * Updates the service state of image analyze function on the system.
     * @param aServiceState new service state
     */
    synchronized void updateServiceState(final int aServiceState) {
        // The value is stored without checking it against the ServiceState constants.
        iServiceState = aServiceState;
        notifyObserver();
    }

    /**
     * Updates the background process setting of image analyze function on the system.
     * @param aSetting new background process setting
     */
    synchronized void updateSetting(final int aSetting) {
        iBackgroundProcessSetting = aSetting;
        notifyObserver();
    }

    /**
     * Updates the storage state of image analyze function on the system.
     * @param aStorageState new storage state of image analyze function
     */
    synchronized void updateStorageState(final int aStorageState) {
        iStorageState = aStorageState;
        notifyObserver();
    }

    /**
     * Updates the user active state on the system.
     * @param aState new user active state
     */
    synchronized void updateUserActiveState(final boolean aState) {
        mIsUserActive = aState;
        notifyObserver();
    }
}
