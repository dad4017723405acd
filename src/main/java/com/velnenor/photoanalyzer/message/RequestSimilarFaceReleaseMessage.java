/*
 * Foreground request that releases a similar-face detection sequence during doProcess.
 */
package com.velnenor.photoanalyzer.message;

import com.velnenor.photoanalyzer.sequence.SimilarFaceDetectionSequence;

public class RequestSimilarFaceReleaseMessage extends RequestBaseMessage {
    public RequestSimilarFaceReleaseMessage(SimilarFaceDetectionSequence seq, String aMessageId,
            MessageStatus status) {
        super(seq, Type.RELEASE_SIMILAR_DETECTION, Priority.REQUEST, aMessageId, status);
    }

    /**
     * preProcess is inherited here, so the base start with the unfilled RequestParameter still
     * applies before this runs.
     */
    @Override
    public void doProcess() {
        // The release comes before the base doProcess; other sequence types are not released.
        if (mSequence instanceof SimilarFaceDetectionSequence) {
            SimilarFaceDetectionSequence seq = (SimilarFaceDetectionSequence) mSequence;
            seq.release();
        }
        super.doProcess();
    }
}
