/*
 * Foreground request that starts a face detection sequence with a null parameter and keeps the
 * returned status; it reuses the REQUEST_FACE_RECOGNITION type.
 */
package com.velnenor.photoanalyzer.message;

import com.velnenor.photoanalyzer.sequence.FaceDetectionSequence;

public class RequestFaceRecognitionPrepareMessage extends RequestBaseMessage {
    public RequestFaceRecognitionPrepareMessage(FaceDetectionSequence seq, String aMessageId,
            MessageStatus status) {
        super(seq, Type.REQUEST_FACE_RECOGNITION, Priority.REQUEST, aMessageId, status);
    }

    @Override
    void preProcess() {
        // Without a super call, the base preProcess is skipped, including its copy of the sequence
        // error on ERROR.
        mProcessState = mSequence.start(null);
    }
}
