/*
 * Tags a message as BACKGROUND work and makes preProcess start its sequence. If start returns
 * ERROR, the sequence's own error code is kept, so callers can see why it failed.
 */
package com.velnenor.photoanalyzer.service;

import com.velnenor.photoanalyzer.lib.PaSequence;

abstract class BackgroundMessage extends Message {

    BackgroundMessage(final PaSequence aFrSequence, final String type, final int priority) {
        super(aFrSequence, type, Category.BACKGROUND, priority);
    }

    @Override
    void preProcess() {
        // The parent call resets the state and error code to NOT_START and NO_ERROR first, so a
        // failed start never leaves a stale code behind.
        super.preProcess();
        iProcessState = iFrSequence.start();
        // ERROR means the sequence failed; keep its error code
        if (iProcessState == PaSequence.Status.ERROR) {
            iProcessErrorCode = iFrSequence.getError();
        }
    }
}
