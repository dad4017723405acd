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
        // Priority 1 equals power_connected and is below images_changed (5) and contact_merge
        // (10). Larger numbers are taken first.
        super(aSequence, "boot", 1, aId, aStatus);
    }
}
