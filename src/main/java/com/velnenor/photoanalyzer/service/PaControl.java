/*
 * Shared base for change watchers. It registers with the service so that onServiceStateChanged
 * turns the subclass's observer on or off as background processing becomes available or not.
 * Subclass observers call onChangeFromObserver, which collapses bursts into one handler event, and
 * the handler rechecks availability before asking the subclass to queue work.
 */
package com.velnenor.photoanalyzer.service;

import android.content.ContentResolver;
import android.os.Handler;

abstract class PaControl implements PhotoAnalyzerService.ServiceStateObserver {
    /**
     * The sub tag.
     */
    private static final String SUB_TAG = "[PaControl]: ";

    /**
     * Maximum count.
     */
    private static final int MAX_COUNT = 3;

    /**
     * Event onChanged.
     */
    private static final int EVENT_ON_CHANGE = 1;

    /**
     * The maximum messge delay mills.
     */
    private int mMaxMessageDelayMills = 0;

    /**
     * The notification count.
     */
    private int mNotificationCount = 0;

    /**
     * The start time.
     */
    private long mStartTime = 0;

    protected final PhotoAnalyzerService iService;

    protected final MessageQueue iMessageQueue;

    private Handler mHandler;

    /**
     * Construct from service.
     * 
     * @param aService
     */
    PaControl(PhotoAnalyzerService aService) {

        iService = aService;
        iMessageQueue = aService.getMessageQueue();

        iService.addObserver(this);

        // Handler() binds to the Looper of the constructing thread, so controls must be built on a
        // thread that has one, and their events run there.
        mHandler = new Handler() {

            @Override
            public void handleMessage(android.os.Message msg) {

                int event = msg.what;
                switch (event) {
                    case EVENT_ON_CHANGE:
                        // Rechecked at delivery, because availability may have changed since the
                        // event was posted.
                        if (iService.isBackgroudProcessAvailable()) {
                            requestFaceRecognition();
                        }

                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Override
    public void onServiceStateChanged() {

        if (iService.isBackgroudProcessAvailable()) {
            registerObserver();
        } else {
            unregisterObserver();
        }
    }

    protected final ContentResolver getContentResolver() {

        return iService.getContentResolver();
    }

    /**
     * Returns a short delay while notifications are few, and the maximum
     * delay once more than MAX_COUNT arrive within 3 seconds of each other.
     * 
     * @return the delay mills
     */
    protected int getMessageDelayMills() {

        int mills = 0;
        long now = System.currentTimeMillis();

        // Counts calls that arrive within 3000 ms of the previous one; a longer gap resets the
        // count to 0.
        if (now - mStartTime < 3000) {
            ++mNotificationCount;
        } else {
            mNotificationCount = 0;
        }

        mStartTime = now;

        // Example: calls at 0, 1, 2 and 2.5 s, the first after a long gap, give counts 0, 1, 2 and
        // 3, so 200 ms is returned three times and then mMaxMessageDelayMills.
        if (mNotificationCount < MAX_COUNT) {
            mills = 200;
        } else {
            mills = mMaxMessageDelayMills;
        }

        return mills;
    }

    protected void setMaxMessageDelayMills(final int messageDelayMills) {

        mMaxMessageDelayMills = messageDelayMills;
    }

    void onChangeFromObserver() {

        // Dropping any pending event first means that a burst of changes arriving before the
        // handler runs yields a single requestFaceRecognition call.
        mHandler.removeMessages(EVENT_ON_CHANGE);

        android.os.Message message = mHandler.obtainMessage(EVENT_ON_CHANGE);

        mHandler.sendMessageDelayed(message, getMessageDelayMills());
    }

    protected abstract void registerObserver();

    protected abstract void requestFaceRecognition();

    protected abstract void unregisterObserver();
}
