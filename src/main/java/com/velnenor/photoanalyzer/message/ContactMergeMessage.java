package com.velnenor.photoanalyzer.message;

import com.velnenor.photoanalyzer.sequence.ContactMergeSequence;

/**
 * This class represents contact merge message.
 */
public class ContactMergeMessage extends BackgroundMessage {


    /**
     * Constructor.
     * @param aSequence the Sequence of message
     * @param aId the id of message
     * @param aStatus the MessageStatus of message
     */
    public ContactMergeMessage(final ContactMergeSequence aSequence,
            String aId, MessageStatus aStatus) {
        // BG_HIGH is the highest background priority, so this is taken first and can suspend the
        // other background messages.
        super(aSequence, Type.CONTACT_MERGE, Priority.BG_HIGH, aId,
              aStatus);
    }
}
