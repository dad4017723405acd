package com.velnenor.photoanalyzer.message;

import com.velnenor.photoanalyzer.sequence.Sequence;

/**
 * This class represents message class.
 */
public abstract class Message {

    private final String mType;

    private final int mPriority;

    private final int mCategory;

    protected int mProcessState;

    protected int mProcessErrorCode;

    protected final Sequence mSequence;

    private volatile boolean mIsCanceled;

    private String mId;

    private MessageStatus mStatus;

    /**
     * Sleep between steps in the handler loop. At 200 ms per step, 10 steps wait at least 2
     * seconds.
     */
    private static final int INTERVAL_WAIT_TIME = 200; // msec

    /**
     * Constructor.
     * @param aSequence the Sequence of message
     * @param aType the type of message
     * @param aCategory the category of message
     * @param aPriority the priority of message
     * @param aId the id of message
     * @param aStatus the MessageStatus of message
     */
    Message(Sequence aSequence, String aType, int aCategory, int aPriority,
            String aId, MessageStatus aStatus) {
        mSequence = aSequence;
        mType = aType;
        mCategory = aCategory;
        mPriority = aPriority;
        // State starts at NOT_START. Only COMPLETE and ERROR count as finished, and ERROR also
        // loads the error code from the sequence.
        mProcessState = Sequence.Status.NOT_START;
        mProcessErrorCode = Sequence.Error.NO_ERROR;
        mId = aId;
        mStatus = aStatus;
    }

    /**
     * Sets the canceled status of message.
     */
    final void doCancel() {
        // Only sets a flag, which the handler checks before each step. preProcess clears it, so a
        // cancel made before the message starts has no effect.
        mIsCanceled = true;
    }

    /**
     * Executes the next step of the message's sequence.
     */
    void doProcess() {
        // An ERROR from doNext records the sequence's error code; any other value becomes the new
        // state.
        mProcessState = mSequence.doNext();
        if (mProcessState == Sequence.Status.ERROR) {
            mProcessErrorCode = mSequence.getError();
        }
    }

    /**
     * Gets the category of message.
     * @return the category of message
     */
    public final int getCategory() {
        return mCategory;
    }

    /**
     * Gets the interval wait time of message.
     * @return the interval wait time of message
     */
    int getIntervalWaitTime() {
        // Not final, so a subclass can return 0 to skip the sleep.
        return INTERVAL_WAIT_TIME;
    }

    /**
     * Gets the id of message.
     * @return the id of message
     */
    public String getMessageId() {
        return mId;
    }

    /**
     * Gets the priority of message.
     * @return the priority of message
     */
    public final int getPriority() {
        return mPriority;
    }

    /**
     * Gets the error code of process.
     * @return the error code of process.
     */
    final int getProcessErrorCode() {
        return mProcessErrorCode;
    }

    /**
     * Gets the state of process.
     * @return the state of process
     */
    final int getProcessState() {
        return mProcessState;
    }

    /**
     * Gets the type of message.
     * @return the type of message
     */
    public final String getType() {
        return mType;
    }

    /**
     * Gets the availability of message.
     * @return true if message is available.
     */
    final boolean isAvailable() {
        return mStatus.isAvailable();
    }

    /**
     * Gets the cancel state of message.
     * @return true if message is canceled.
     */
    final boolean isCanceled() {
        return mIsCanceled;
    }

    /**
     * Gets the completion of process.
     * @return true if message's process is done.
     */
    final boolean isProcessFinished() {
        return mProcessState == Sequence.Status.COMPLETE
                || mProcessState == Sequence.Status.ERROR;
    }

    /**
     * Ends the sequence and stops the message status.
     */
    void postProcess() {
        // The state becomes whatever end returns. This runs after every run, including suspended
        // and canceled ones.
        mProcessState = mSequence.end();
        mStatus.messageStopped();
    }

    /**
     * Resets the message state and starts the message status.
     */
    void preProcess() {
        mIsCanceled = false;
        mProcessState = Sequence.Status.NOT_START;
        mProcessErrorCode = Sequence.Error.NO_ERROR;
        // Cancel flag, state and error are reset before the status starts, so a re-queued message
        // begins clean.
        mStatus.messageStarted();
    }

    /**
     * Sets the state of process.
     * @param aState the state of process
     */
    final void setProcessState(int aState) {
        mProcessState = aState;
    }

    /**
     * Returns the string of message.
     */
    @Override
    public String toString() {
        // Uses Message's own simple name, not the subclass name.
        String string = Message.class.getSimpleName();
        string += " id:" + mId;
        string += " category:" + mCategory;
        string += " type:" + mType;
        return string;
    }
}
