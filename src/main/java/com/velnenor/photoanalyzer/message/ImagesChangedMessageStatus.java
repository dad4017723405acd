/*
 * A running message becomes unavailable once the media scanner state differs from the value saved
 * when it started; otherwise availability follows the process state's background flag.
 * messageStarted saves that value and registers the observer, which raises the flag on a change,
 * and messageStopped unregisters the observer.
 */
package com.velnenor.photoanalyzer.message;

import com.velnenor.photoanalyzer.service.PhotoAnalyzerProcessState;

/**
 * This class represents images changed message status.
 */
public class ImagesChangedMessageStatus extends MessageStatus {

    private volatile boolean mIsMediaScannerStateChanged = false;

    private PhotoAnalyzerProcessState mState;

    private PhotoAnalyzerProcessState.Observer mObserver = new PhotoAnalyzerProcessState.Observer() {
        @Override
        public void onServiceStateChanged() {
            // The flag is set only here and cleared only in messageStarted, so one change keeps
            // the message unavailable until it is started again.
            if (mState.getMediaScannerState() != mMediaScannerState) {
                mIsMediaScannerStateChanged = true;
            }
        }
    };

    private volatile int mMediaScannerState;

    /**
     * Constructor.
     * @param aState the photo analyzer process state
     */
    public ImagesChangedMessageStatus(PhotoAnalyzerProcessState aState) {
        super();
        mState = aState;
        mMediaScannerState = mState.getMediaScannerState();
    }

    @Override
    public boolean isAvailable() {
        if (mIsMediaScannerStateChanged) {
            return false;
        }
        return mState.isBackgroundProcessAvailable();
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
}
