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
        // Priority 10 is the highest shown, so this is taken first and can suspend the other
        // background messages.
        super(aSequence, "contact_merge", 10, aId,
              aStatus);
    }
}
