package com.velnenor.photoanalyzer.message;

import android.os.RemoteException;

import com.velnenor.photoanalyzer.sequence.FaceDetectionSequence;
import com.velnenor.photoanalyzer.sequence.Sequence;
import com.velnenor.photoanalyzer.service.FaceRecognitionParam;
import com.velnenor.photoanalyzer.service.FaceRecognitionResult;
import com.velnenor.photoanalyzer.service.IRemoteFaceRecognitionCallback;

import java.util.ArrayList;

public class RequestFaceRecognitionMessage extends RequestBaseMessage {

    private final FaceRecognitionParam mParamJpegBinaryInfo;
    private final IRemoteFaceRecognitionCallback mCallback;
    private static final boolean DEBUG = false;
    private static final String TAG = "[Photo Analyzer]RequestFaceRecognitionMessage";
    /**
     * Set only by preProcess. Without it, COMPLETE still reports errors instead of detected faces.
     */
    private boolean isCallPreProcess = false;

    public RequestFaceRecognitionMessage(FaceDetectionSequence seq,
            FaceRecognitionParam param, String aMessageId, IRemoteFaceRecognitionCallback callback,
            MessageStatus status) {
        super(seq, Type.REQUEST_FACE_RECOGNITION, Priority.REQUEST, aMessageId, status);
        mParamJpegBinaryInfo = param;
        mCallback = callback;
    }

    @Override
    void postProcess() {
        super.postProcess();
        try {
            FaceRecognitionResult result = new FaceRecognitionResult();
            result.mRequestUuid = mParamJpegBinaryInfo.mRequestUuid;
            // A face list is returned only when the state is COMPLETE, preProcess ran, the message
            // was not canceled and the sequence is a FaceDetectionSequence. Every other path
            // builds one error entry per requested rect.
            switch (mProcessState) {
                case Sequence.Status.COMPLETE:
                    if (isCallPreProcess) {
                        if (!isCanceled() && mSequence instanceof FaceDetectionSequence) {
                            FaceDetectionSequence seq = (FaceDetectionSequence) mSequence;
                            result.mFaceInfoList.addAll(seq.getFaceInfoLists());
                            break;
                        }
                    }
                    // Falls through: no detection result, report an error per requested face.
                default:
                    ArrayList<FaceRecognitionResult.FaceInfo> tmplist =
                            new ArrayList<FaceRecognitionResult.FaceInfo>();
                    // An empty mRectList sends a result with an empty face list.
                    for (FaceRecognitionParam.RectParams rect : mParamJpegBinaryInfo.mRectList) {
                        FaceRecognitionResult.FaceInfo faceInfo = new FaceRecognitionResult.FaceInfo();
                        faceInfo.mFaceUuid = rect.mFaceUuid;
                        // NOT_START, INTERMEDIATE and COMPLETE give code 4. Otherwise it is code 5
                        // if the sequence error is INVALID_PARAMS, else 6. For example, COMPLETE
                        // after a cancel gives code 4 for each rect.
                        if ((mProcessState == Sequence.Status.NOT_START)
                                || (mProcessState == Sequence.Status.INTERMEDIATE)
                                || (mProcessState == Sequence.Status.COMPLETE)) {
                            faceInfo.mErrorCode = 4;
                        } else {
                            if (mSequence.getError() == Sequence.Error.INVALID_PARAMS) {
                                faceInfo.mErrorCode = 5;
                            } else {
                                faceInfo.mErrorCode = 6;
                            }
                        }
                        tmplist.add(faceInfo);
                    }
                    result.mFaceInfoList.addAll(tmplist);
                    break;
            }
            // Reached on every path, so the client always gets one callback. A RemoteException is
            // dropped.
            mCallback.onRecognitionComplete(result);
        } catch (RemoteException e) {
        }
    }

    @Override
    void preProcess() {
        // Does not call super.preProcess(). It sets the JPEG info and starts the sequence
        // directly, so mProcessErrorCode is not set here.
        iPaRequestParameter.mParamJpegBinaryInfo = mParamJpegBinaryInfo;
        mProcessState = mSequence.start(iPaRequestParameter);
        isCallPreProcess = true;
    }
}
