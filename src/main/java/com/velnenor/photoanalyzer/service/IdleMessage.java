/*
 * Low-priority background message for the "idle" sequence that reports its outcome to a callback
 * once processing ends.
 */
package com.velnenor.photoanalyzer.service;

import com.velnenor.photoanalyzer.lib.PaSequenceFactory;

public class IdleMessage extends BackgroundMessage {

    private IdleMessageCallback mCallback = null;

    public IdleMessage(final PaSequenceFactory paSequenceFactory, IdleMessageCallback callback) {
        super(paSequenceFactory.getInstance("idle"), Type.IDLE,
                Priority.BG_LOW);
        mCallback = callback;
    }

    @Override
    protected void postProcess() {
        super.postProcess();
        // This runs after end() has been called. The code passed is 1 unless start or a step
        // returned -1, and a null callback throws here.
        mCallback.onComplete(iProcessErrorCode);
    }

    public interface IdleMessageCallback {
        public void onComplete(int processResult);
    }

}
