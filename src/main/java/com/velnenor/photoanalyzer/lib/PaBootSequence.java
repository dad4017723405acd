/*
 * Steps one PaImageSequence through a mode machine. The no-argument start creates the image
 * sequence if needed and sets mNextMode to IMAGE_SEQUENCE_START. Each later doNext call advances
 * one mode and returns mStatus. The image sequence is started, stepped until its doNext returns 3,
 * and then ended. It is restarted when end returns 4, and once end returns 3 the following doNext
 * returns 3. Without the no-argument start, doNext stays in INITIAL_STATE and returns 1.
 */
package com.velnenor.photoanalyzer.lib;

import android.content.Context;

/**
 * Boot sequence is the sequence invoking at boot time.
 */
public class PaBootSequence extends PaCommonSequence {

    /**
     * Created on the first no-argument start and reused across restarts.
     */
    private PaSequence mImageSequence = null;

    /* PediaLib sequence macro */
    private static final int INITIAL_STATE = 1;
    private static final int IMAGE_SEQUENCE_START = 2;
    private static final int IMAGE_SEQUENCE = 3;
    private static final int IMAGE_SEQUENCE_END = 4;
    private static final int END_STATE = 5;

    /**
     * INITIAL_STATE only sets status 1 and never changes the mode.
     */
    private int mNextMode = INITIAL_STATE;
    private int mStatus = 2;

    /**
     * PaBootSequence Constructor.
     * @param context the context.
     */
    public PaBootSequence(Context context) {
        super(context);
    }

    @Override
    public int start(PaRequestParameter request) {
        // Returns 1 without creating the image sequence or changing the mode.
        return 1;
    }

    @Override
    public int doNext() {
        /**
         * set next mode.
         */
        switch (mNextMode) {
            case INITIAL_STATE:
                mStatus = 1;
                break;
            case IMAGE_SEQUENCE_START:
                mStatus = 2;

                // The image sequence may finish already at start.
                if (3 == mImageSequence.start()) {
                    mNextMode = IMAGE_SEQUENCE_END;
                } else {
                    mNextMode = IMAGE_SEQUENCE;
                }
                break;
            case IMAGE_SEQUENCE:
                // The image sequence's status is passed through, except that 3 is replaced by 2 so
                // that this sequence does not return 3 before the end step.
                mStatus = mImageSequence.doNext();

                if (3 == mStatus) {
                    mStatus = 2;
                    mNextMode = IMAGE_SEQUENCE_END;
                }
                break;
            case IMAGE_SEQUENCE_END:
                mStatus = mImageSequence.end();
                if (3 == mStatus) {
                    mStatus = 2;
                    mNextMode = END_STATE;
                } else if (4 == mStatus) {
                    // The image sequence asks to be run again.
                    mStatus = 2;
                    mNextMode = IMAGE_SEQUENCE_START;
                }
                break;
            // The fall-through into default does nothing more.
            case END_STATE:
                mStatus = 3;
            default:
                break;
        }
        return mStatus;
    }

    @Override
    public int end() {
        // Returns the status left by the last doNext or start.
        return mStatus;
    }

    @Override
    public int start() {
        setError(Error.NO_ERROR);
        if (mImageSequence == null) {
            mImageSequence = new PaImageSequence(getContext());
        }
        mNextMode = IMAGE_SEQUENCE_START;
        mStatus = 2;

        return mStatus;
    }
}
