package com.velnenor.photoanalyzer.message;

import com.velnenor.photoanalyzer.sequence.RequestParameter;
import com.velnenor.photoanalyzer.sequence.Sequence;

/**
 * Base for client requests. It passes the FOREGROUND category to Message and has no wait between
 * intervals.
 */
public abstract class RequestBaseMessage extends Message {
    protected RequestParameter iPaRequestParameter = new RequestParameter();

    public RequestBaseMessage(Sequence aSeq, String aType, int aPri, String aMessageId,
            MessageStatus status) {
        super(aSeq, aType, Category.FOREGROUND, aPri, aMessageId, status);
    }

    @Override
    int getIntervalWaitTime() {
        return 0;
    }

    @Override
    void preProcess() {
        super.preProcess();
        // Starts the sequence with iPaRequestParameter, which subclasses fill in first. On ERROR
        // the sequence error is kept for postProcess.
        mProcessState = mSequence.start(iPaRequestParameter);
        if (mProcessState == Sequence.Status.ERROR) {
            mProcessErrorCode = mSequence.getError();
        }
    }
}
