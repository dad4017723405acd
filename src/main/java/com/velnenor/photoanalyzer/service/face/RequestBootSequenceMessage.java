/*
 * Wraps a boot request as a queued message. The constructor takes the "boot" sequence from the
 * factory. `preProcess` starts that sequence and records its state. `postProcess` turns that state
 * into a single result code sent through an `IRemoteBootSequenceCallback`.
 */
package com.velnenor.photoanalyzer.service.face;

import android.os.RemoteException;

import com.velnenor.photoanalyzer.lib.PaSequenceFactory;
import com.velnenor.photoanalyzer.lib.face.FrContactMergeSequence;
import com.velnenor.photoanalyzer.service.IRemoteBootSequenceCallback;
import com.velnenor.photoanalyzer.service.RequestBaseMessage;

/*
 * Request BootSequence Message
 */
public class RequestBootSequenceMessage extends RequestBaseMessage {
    private final IRemoteBootSequenceCallback iCallback;

    /**
     * Boot Sequence Request
     */
    public RequestBootSequenceMessage(PaSequenceFactory aFrSequenceFactory,
            IRemoteBootSequenceCallback aCallback) {

        // The sequence is selected by the key "boot". The message name and the value 20 are handed
        // to the base class unchanged.
        super(aFrSequenceFactory.getInstance("boot"), 
                "request_boot_sequence", 20);
        iCallback = aCallback;
    }

    @Override
    protected void postProcess() {
        super.postProcess();
        try {
            // States -1 and 3 forward the stored `iProcessErrorCode`; every other state reports
            // the fixed code 2. A RemoteException from the callback is caught, so the request then
            // ends without a report.
            switch (iProcessState) {
                case -1:
                case 3:
                    iCallback.onComplete(iProcessErrorCode);
                    break;
                default:
                    iCallback
                            .onComplete(2);
                    break;
            }
        } catch (RemoteException e) {

        }
    }

    @Override
    protected void preProcess() {
        super.preProcess();
        // When the factory supplies an `FrContactMergeSequence`, nothing is started, and
        // `iProcessState` keeps whatever `super.preProcess` left in it.
        if (!(iFrSequence instanceof FrContactMergeSequence)) {
            iProcessState = iFrSequence.start();
            if (iProcessState == -1) {
                iProcessErrorCode = iFrSequence.getError();
            }
        }
    }
}
