/*
 * Runs a list of child sequences one after another as one sequence. start fills the list from the
 * subclass's getSequences and resets the index. Each doNext then starts, steps or ends the current
 * child, and moves to the next child only when that child's end returns COMPLETE. After the last
 * child, doNext reports COMPLETE.
 */
package com.velnenor.photoanalyzer.sequence;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

abstract class MultipleSequence extends Sequence {

    private static final String TAG = "[Photo Analyzer][" + MultipleSequence.class.getSimpleName() + "]";
    // ----
    // null     -> initial
    // initial  -> target-seq
    // target-seq -> target-seq-end
    // target-seq-end -> target-seq (next sequece) or end-seq
    // end-seq -> null / error (reach end-seq means reached all sequneces end)
    private static final int INITIAL_STATE = 1;

    // target sequence start state
    private static final int TARGET_SEQUENCE_START = 2;

    // target sequence state
    private static final int TARGET_SEQUENCE = 3;

    // target sequence end state
    private static final int TARGET_SEQUENCE_END = 4;

    // all sequence end state
    private static final int END_STATE = 5;

    private List<Sequence> mSequenceList = null;
    private int mSequenceIndex = 0;

    private int mNextMode = INITIAL_STATE;
    private int mStatus = Status.INTERMEDIATE;

    public MultipleSequence(Context context) {
        super(context);
        mSequenceList = new ArrayList<Sequence>();
    }

    @Override
    public int doNext() {
        switch (mNextMode) {
            case INITIAL_STATE:
                mStatus = Status.NOT_START;
                break;

            case TARGET_SEQUENCE_START:
                mStatus = Status.INTERMEDIATE;
                // An index past the list ends the run, so an empty list completes on the first
                // step.
                if (mSequenceIndex >= mSequenceList.size()){
                    mNextMode = END_STATE;
                    mStatus = Status.COMPLETE;
                    break;
                }

                // A child whose start does not return INTERMEDIATE is ended without being stepped.
                if (Status.INTERMEDIATE != mSequenceList.get(mSequenceIndex).start()) {
                    mNextMode = TARGET_SEQUENCE_END;
                } else {
                    mNextMode = TARGET_SEQUENCE;
                }
                break;

            // any status other than "continue" ends the current sequence
            case TARGET_SEQUENCE:
                mStatus = mSequenceList.get(mSequenceIndex).doNext();
                if (Status.INTERMEDIATE != mStatus) {
                    // The child's own result is hidden; the parent keeps reporting INTERMEDIATE
                    // until it has ended the child.
                    mStatus = Status.INTERMEDIATE;
                    mNextMode = TARGET_SEQUENCE_END;
                }
                break;

            case TARGET_SEQUENCE_END:
                mStatus = mSequenceList.get(mSequenceIndex).end();
                // Any other end status leaves the index and mode unchanged and is returned, so the
                // next doNext calls end on the same child again.
                if (Status.COMPLETE == mStatus) {
                    mSequenceIndex++;
                    mStatus = Status.INTERMEDIATE;
                    mNextMode = TARGET_SEQUENCE_START;
                }
                break;

            // END_STATE also lands here and keeps returning the last status, COMPLETE.
            default:
                break;
        }

        return mStatus;
    }

    @Override
    public int end() {
        mSequenceList.clear();
        return mStatus;
    }

    @Override
    public int start() {
        setError(Error.NO_ERROR);

        mSequenceList.clear();
        mSequenceList.addAll(getSequences());
        mSequenceIndex = 0;
        mNextMode = TARGET_SEQUENCE_START;
        mStatus = Status.INTERMEDIATE;

        return mStatus;
    }

    @Override
    public int start(RequestParameter requestParameter) {
        return start();
    }

    protected abstract List<Sequence> getSequences();
}
