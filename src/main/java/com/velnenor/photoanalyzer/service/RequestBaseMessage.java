/*
 * Base for request-driven messages: fixes the category at 1, uses the object's hashCode as the
 * request id matched by cancellation, and starts the sequence with iPaRequestParameter in
 * preProcess, copying the sequence error when start returns -1.
 */
package com.velnenor.photoanalyzer.service;

import com.velnenor.photoanalyzer.lib.PaRequestParameter;
import com.velnenor.photoanalyzer.lib.PaSequence;

public abstract class RequestBaseMessage extends Message {

    protected PaRequestParameter iPaRequestParameter = new PaRequestParameter();
    protected int iRequestId = 0;

    protected RequestBaseMessage(PaSequence aFrSequence, String aType, int aPriority) {
        super(aFrSequence, aType, 1, aPriority);
        iRequestId = hashCode();
    }

    int getRequestId() {
        return iRequestId;
    }

    @Override
    protected void preProcess() {
        super.preProcess();
        iProcessState = iFrSequence.start(iPaRequestParameter);
        if (iProcessState == -1) {
            iProcessErrorCode = iFrSequence.getError();
        }
    }
}
