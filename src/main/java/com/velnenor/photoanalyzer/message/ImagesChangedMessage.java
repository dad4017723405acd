package com.velnenor.photoanalyzer.message;

import com.velnenor.photoanalyzer.sequence.ImageSequence;

/**
 * This class represents image changed message.
 */
public class ImagesChangedMessage extends BackgroundMessage {

    /**
     * Constructor.
     * @param aSequence the Sequence of message
     * @param aId the id of message
     * @param aStatus the MessageStatus of message
     */
    public ImagesChangedMessage(final ImageSequence aSequence, String aId,
            MessageStatus aStatus) {
        // BG_MIDDLE is taken after contact_merge (BG_HIGH) and before boot and power_connected
        // (BG_LOW).
        super(aSequence, Type.IMAGES_CHANGED, Priority.BG_MIDDLE, aId,
              aStatus);
    }
}
