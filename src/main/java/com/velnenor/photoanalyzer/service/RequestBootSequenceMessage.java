/*
 * Boot-sequence request at priority 20 whose outcome is reported to a remote callback when
 * postProcess runs.
 */
package com.velnenor.photoanalyzer.service;

import android.os.RemoteException;

import com.velnenor.photoanalyzer.lib.PaSequenceFactory;
import com.velnenor.photoanalyzer.lib.face.FrContactMergeSequence;

public class RequestBootSequenceMessage extends RequestBaseMessage {
    private final IRemoteBootSequenceCallback iCallback;

    public RequestBootSequenceMessage(PaSequenceFactory aFrSequenceFactory,
            IRemoteBootSequenceCallback aCallback) {
        super(aFrSequenceFactory.getInstance("boot"),
                "request_boot_sequence", 20);
        iCallback = aCallback;
    }

    @Override
    protected void postProcess() {
        super.postProcess();
        try {
            // States -1 and 3 report the stored iProcessErrorCode, any other state reports 2; a
            // failing remote call is ignored.
            switch (iProcessState) {
                case -1:
                case 3:
                    iCallback.onComplete(iProcessErrorCode);
                    break;
                default:
                    iCallback.onComplete(2);
                    break;
            }
        } catch (RemoteException e) {
        }
    }

    @Override
    protected void preProcess() {
        super.preProcess();
        // For any sequence other than FrContactMergeSequence, start is called again without the
        // parameter, and its result (with its error on -1) overwrites what the base preProcess
        // set.
        if (!(iFrSequence instanceof FrContactMergeSequence)) {
            iProcessState = iFrSequence.start();
            if (iProcessState == -1) {
                iProcessErrorCode = iFrSequence.getError();
            }
        }
    }
}
