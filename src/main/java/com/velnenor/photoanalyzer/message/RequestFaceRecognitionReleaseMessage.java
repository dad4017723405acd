/*
 * Foreground request that never starts its face detection sequence and instead releases it during
 * doProcess.
 */
package com.velnenor.photoanalyzer.message;

import com.velnenor.photoanalyzer.sequence.FaceDetectionSequence;

public class RequestFaceRecognitionReleaseMessage extends RequestBaseMessage {
    public RequestFaceRecognitionReleaseMessage(FaceDetectionSequence seq, String aMessageId,
            MessageStatus status) {
        super(seq, Type.RELEASE_FACE_RECOGNITION, Priority.REQUEST, aMessageId, status);
    }

    /**
     * Left empty so that neither the sequence start nor the base preProcess runs.
     */
    @Override
    public void preProcess() {
    }

    @Override
    void doProcess() {
        // The release runs before the base doProcess; a sequence of any other type is passed on
        // without release.
        if (mSequence instanceof FaceDetectionSequence) {
            FaceDetectionSequence seq = (FaceDetectionSequence) mSequence;
            seq.release();
        }
        super.doProcess();
    }
}
