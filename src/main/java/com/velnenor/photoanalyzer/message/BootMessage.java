package com.velnenor.photoanalyzer.message;

import com.velnenor.photoanalyzer.sequence.BootSequence;

/**
 * This class represents boot message.
 */
public class BootMessage extends BackgroundMessage {

    /**
     * Constructor.
     * @param aSequence the Sequence of message
     * @param aId the id of message
     * @param aStatus the MessageStatus of message
     */
    public BootMessage(final BootSequence aSequence, String aId,
           MessageStatus aStatus) {
        // BG_LOW equals power_connected and is below images_changed (BG_MIDDLE) and contact_merge
        // (BG_HIGH). Larger numbers are taken first.
        super(aSequence, Type.BOOT, Priority.BG_LOW, aId, aStatus);
    }
}
