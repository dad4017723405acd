/*
 * Base for request-driven messages: fixes the category at REQUEST_BASE, uses the object's hashCode
 * as the request id matched by cancellation, and starts the sequence with iPaRequestParameter in
 * preProcess, copying the sequence error when start returns ERROR.
 */
package com.velnenor.photoanalyzer.service;

import com.velnenor.photoanalyzer.lib.PaRequestParameter;
import com.velnenor.photoanalyzer.lib.PaSequence;

public abstract class RequestBaseMessage extends Message {

    protected PaRequestParameter iPaRequestParameter = new PaRequestParameter();
    protected int iRequestId = 0;

    protected RequestBaseMessage(PaSequence aFrSequence, String aType, int aPriority) {
        super(aFrSequence, aType, Category.REQUEST_BASE, aPriority);
        iRequestId = hashCode();
    }

    int getRequestId() {
        return iRequestId;
    }

    @Override
    protected void preProcess() {
        super.preProcess();
        iProcessState = iFrSequence.start(iPaRequestParameter);
        if (iProcessState == PaSequence.Status.ERROR) {
            iProcessErrorCode = iFrSequence.getError();
        }
    }
}
