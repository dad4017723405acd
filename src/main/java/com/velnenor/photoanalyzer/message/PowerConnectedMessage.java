package com.velnenor.photoanalyzer.message;

import com.velnenor.photoanalyzer.sequence.ImageForcedSequence;

/**
 * This class represents power connected message class.
 */
public class PowerConnectedMessage extends BackgroundMessage {

    private final PowerConnectedCallback mCallback;

    /**
     * Constructor.
     * @param aSequence the Sequence of message
     * @param aCallback the PowerConnectedCallback of message
     * @param aId the id of message
     * @param aStatus the MessageStatus of message
     */
    public PowerConnectedMessage(final ImageForcedSequence aSequence,
            PowerConnectedCallback aCallback, String aId, MessageStatus aStatus) {
        super(aSequence, Type.POWER_CONNECTED, Priority.BG_LOW, aId,
              aStatus);
        mCallback = aCallback;
    }

    /**
     * Ends the message and notifies the callback.
     */
    @Override
    void postProcess() {
        super.postProcess();
        if (mCallback != null) {
            mCallback.onComplete();
        }
    }

    /**
     * This interface represents power connected call back.
     *
     */
    public interface PowerConnectedCallback {
        /**
         * Called after the message has been post-processed.
         */
        void onComplete();
    }
}
