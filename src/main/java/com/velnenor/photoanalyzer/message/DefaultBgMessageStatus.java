package com.velnenor.photoanalyzer.message;

import com.velnenor.photoanalyzer.service.PhotoAnalyzerProcessState;

/**
 * This class represents default BgMessage status.
 */
public class DefaultBgMessageStatus extends MessageStatus {

    private PhotoAnalyzerProcessState mState;

    /**
     * Constructor.
     * @param aState the photo analyzer process state
     */
    public DefaultBgMessageStatus(PhotoAnalyzerProcessState aState) {
        mState = aState;
    }

    @Override
    public boolean isAvailable() {
        // Checked before every step, so a change in process state halts the message between steps.
        return mState.isBackgroundProcessAvailable();
    }
}
