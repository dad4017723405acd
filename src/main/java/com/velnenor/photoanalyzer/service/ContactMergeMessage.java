/*
 * Background message for the "contact_merge" sequence at BG_HIGH, so it sorts ahead of boot, idle
 * and image messages in the queue.
 */
package com.velnenor.photoanalyzer.service;

import com.velnenor.photoanalyzer.lib.PaSequenceFactory;

class ContactMergeMessage extends BackgroundMessage {
    ContactMergeMessage(final PaSequenceFactory aFrSequenceFactory) {
        super(aFrSequenceFactory.getInstance("contact_merge"),
                Type.CONTACT_MERGE, Priority.BG_HIGH);
    }
}
