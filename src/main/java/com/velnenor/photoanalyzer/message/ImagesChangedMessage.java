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
        // Priority 5 is taken after contact_merge (10) and before boot and power_connected (1).
        super(aSequence, "images_changed", 5, aId,
              aStatus);
    }
}
