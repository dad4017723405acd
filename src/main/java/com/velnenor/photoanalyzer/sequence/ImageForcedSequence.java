package com.velnenor.photoanalyzer.sequence;

import android.content.Context;

import com.velnenor.photoanalyzer.setting.SettingUtility;

/**
 * Force sequence controller, this class will start, proceed and end the forcibly image analysis
 * sequence control.
 */
public class ImageForcedSequence extends Sequence {
    private static final boolean DEBUG = false;

    private static final String TAG = "[Photo Analyzer]ImageForcedSequence";

    // Following states are used to indicate what the next state.
    private static final int INITIAL_STATE = 1;

    private static final int IMAGE_SEQUENCE_START = 2;

    private static final int IMAGE_SEQUENCE = 3;

    private static final int IMAGE_SEQUENCE_END = 4;

    private static final int END_STATE = 5;

    // Sequence object of normal analysis
    private Sequence mImageSequence = null;

    // Hold the value mNextMode which indicates the next state
    private int mNextMode = INITIAL_STATE;

    // Sequence initial mStatus
    private int mStatus = Status.INTERMEDIATE;

    /**
     * Create an instance of ImageForcedSequence.
     *
     * @param context Application context {@link Context}
     */
    public ImageForcedSequence(Context context) {
        super(context);
    }

    /**
     * Execute one next step of the forced sequence.
     *
     * @return status of the executed step.
     */
    @Override
    public int doNext() {
        // Until start() is called, mNextMode stays INITIAL_STATE and each call only returns 1.
        switch (mNextMode) {
            case INITIAL_STATE:
                mStatus = Status.NOT_START;
                break;
            case IMAGE_SEQUENCE_START:
                mStatus = Status.INTERMEDIATE;
                // When the inner start returns 3, the step loop is skipped and the next call goes
                // straight to ending.
                if (Status.COMPLETE == mImageSequence.start()) {
                    mNextMode = IMAGE_SEQUENCE_END;
                } else {
                    mNextMode = IMAGE_SEQUENCE;
                }
                break;
            case IMAGE_SEQUENCE:
                mStatus = mImageSequence.doNext();
                if (mStatus == Status.COMPLETE) {
                    // The inner 3 is reported as 2 so the caller keeps stepping; only END_STATE
                    // returns 3.
                    mStatus = Status.INTERMEDIATE;
                    mNextMode = IMAGE_SEQUENCE_END;
                }
                break;
            case IMAGE_SEQUENCE_END:
                // Until the inner end returns 3, this step repeats and its value is passed
                // through.
                mStatus = mImageSequence.end();
                if (mStatus == Status.COMPLETE) {
                    mStatus = Status.INTERMEDIATE;
                    mNextMode = END_STATE;
                }
                break;
            case END_STATE:
                mStatus = Status.COMPLETE;
                break;
            default:
                break;
        }

        return mStatus;
    }

    /**
     * Implementation of end sequence absolute processing.
     *
     * @return success if image analysis sequence ends.
     */
    @Override
    public int end() {
        mStatus = mImageSequence.end();
        // The next start() creates a new inner sequence instead of reusing this one.
        mImageSequence = null;

        return mStatus;
    }

    @Override
    public int start(RequestParameter param) {
        return Status.NOT_START;
    }

    @Override
    public int start() {
        setError(Error.NO_ERROR);

        // An inner sequence left from an earlier start without end() is reused rather than
        // rebuilt.
        if (null == mImageSequence) {
            mImageSequence = new ImageSequence(getContext(), new ImageSequence.Configuration() {

                @Override
                public boolean isPhotoAnalysisEnable(Context context) {
                    boolean enable = SettingUtility.isPhotoAnalysisEnable(getContext());
                    if (!enable) {
                        // First time launched alert will also means, photo analysis is enable but
                        // user didn't know it. So photo analysis will be launched.
                        enable = SettingUtility.isPhotoAnalysisFirstTimeLaunched(getContext());
                    }
                    // photo analysis is forcibly enable when first time launched.
                    return enable;
                }

                @Override
                public boolean isCameraImageAnalysisEnable(Context context) {
                    // This won't affect any, forcibly launch will suppose photo analysis is
                    // requested.
                    return false;
                }
            });
        }

        // Every start restarts the steps from the inner sequence's start, even if a run was in
        // progress.
        mNextMode = IMAGE_SEQUENCE_START;
        mStatus = Status.INTERMEDIATE;

        return mStatus;
    }
}
