package com.velnenor.photoanalyzer.message;

import android.os.RemoteException;

import com.velnenor.photoanalyzer.sequence.Sequence;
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
        // Preset to NO_ERROR, so a run ending COMPLETE reports NO_ERROR unless something
        // overwrote it. The base preProcess replaces it on ERROR.
        mProcessErrorCode = Sequence.Error.NO_ERROR;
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
            // Only states ERROR and COMPLETE report completion. Other states send nothing from
            // here, and a RemoteException is dropped.
            switch (mProcessState) {
                case Sequence.Status.ERROR:
                case Sequence.Status.COMPLETE:
                    mCallback.onComplete(getMessageId(), mProcessErrorCode);
                    break;
                default:
                    break;
            }
        } catch (RemoteException e) {
        }
    }
}
