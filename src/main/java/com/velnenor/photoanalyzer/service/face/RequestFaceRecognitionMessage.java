/*
 * Wraps a face-recognition request for one image URI as a queued message. The URI is placed in the
 * shared request parameter, and `preProcess` starts the "image" sequence with it. `postProcess`
 * reports the result code together with the URI string through `IRemoteFaceRecognitionCallback`.
 */
package com.velnenor.photoanalyzer.service.face;

import android.net.Uri;
import android.os.RemoteException;

import com.velnenor.photoanalyzer.lib.PaSequenceFactory;
import com.velnenor.photoanalyzer.service.RequestBaseMessage;

public class RequestFaceRecognitionMessage extends RequestBaseMessage {
    private final Uri iUri;
    private final IRemoteFaceRecognitionCallback iCallback;

    public RequestFaceRecognitionMessage(PaSequenceFactory aFrSequenceFactory,
            Uri aUri, IRemoteFaceRecognitionCallback aCallback) {
        super(aFrSequenceFactory.getInstance("image"), 
                "request_face_recognition", 20);
        iUri = aUri;
        iCallback = aCallback;
        // The URI is copied into `iPaRequestParameter`, because `preProcess` passes that object,
        // not `iUri`, to the sequence.
        iPaRequestParameter.uri= aUri;
    }

    @Override
    public void postProcess() {
        super.postProcess();
        try {
            // Same mapping as the boot request: -1 and 3 send `iProcessErrorCode`, any other state
            // sends 2. The URI string is echoed so the caller can match the reply to its request.
            switch (iProcessState) {
                case -1:
                case 3:
                    iCallback.onComplete(iProcessErrorCode, iUri.toString());
                    break;
                default:
                    iCallback.onComplete(2,
                            iUri.toString());
                    break;
            }
        } catch (RemoteException e) {

        }
    }

    @Override
    protected void preProcess() {
        // The base class starts the sequence with the request parameter once.
        super.preProcess();
    }
}
