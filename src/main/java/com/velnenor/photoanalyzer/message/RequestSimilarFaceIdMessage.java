package com.velnenor.photoanalyzer.message;

import android.os.RemoteException;

import com.velnenor.photoanalyzer.sequence.SimilarFaceDetectionSequence;
import com.velnenor.photoanalyzer.service.IRemoteSimilarFaceCallback;

public class RequestSimilarFaceIdMessage extends RequestBaseMessage {
    private static final String SUB_TAG = "[RequestSimilarFaceIdMessage]";
    private final IRemoteSimilarFaceCallback mCallback;

    public RequestSimilarFaceIdMessage(SimilarFaceDetectionSequence seq, int[] selectFaceId,
            int[] exceptedFaceId,
            IRemoteSimilarFaceCallback callback,
            String aMessageId, MessageStatus status) {
        super(seq, Type.REQUEST_SIMILAR_DETECTION, Priority.REQUEST, aMessageId, status);
        // Preset to 1, so a run ending in state 3 reports 1 unless something overwrote it. The
        // base preProcess replaces it on -1.
        mProcessErrorCode = 1;
        mCallback = callback;

        // Filled here because the inherited preProcess passes iPaRequestParameter to the sequence
        // as is.
        iPaRequestParameter.selectFaceId = selectFaceId;
        iPaRequestParameter.showingFaceId = exceptedFaceId;
        iPaRequestParameter.requestId = aMessageId;
        iPaRequestParameter.callback = callback;
    }

    @Override
    void postProcess() {
        super.postProcess();
        try {
            // Only states -1 and 3 report completion. Other states send nothing from here, and a
            // RemoteException is dropped.
            switch (mProcessState) {
                case -1:
                case 3:
                    mCallback.onComplete(getMessageId(), mProcessErrorCode);
                    break;
                default:
                    break;
            }
        } catch (RemoteException e) {
        }
    }
}
