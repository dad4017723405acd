/*
 * Boot messages get the same availability rule as images-changed messages, because every status
 * call is forwarded to an ImagesChangedMessageStatus built on the same process state.
 */
package com.velnenor.photoanalyzer.message;

import com.velnenor.photoanalyzer.service.PhotoAnalyzerProcessState;

/**
 * This class represents boot message status.
 */
public class BootMessageStatus extends MessageStatus {

    private MessageStatus mMessageState;

    /**
     * Constructor.
     * @param aState the photo analyzer process state
     */
    public BootMessageStatus(PhotoAnalyzerProcessState aState) {
        // Each boot status builds its own inner status, so the observer and the saved scanner
        // state belong to this boot message alone.
        mMessageState = new ImagesChangedMessageStatus(aState);
    }

    @Override
    public boolean isAvailable() {
        return mMessageState.isAvailable();
    }

    @Override
    public void messageStarted() {
       mMessageState.messageStarted();
    }

    @Override
    public void messageStopped() {
       mMessageState.messageStopped();
    }
}
