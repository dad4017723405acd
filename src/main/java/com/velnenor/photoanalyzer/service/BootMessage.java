/*
 * Background message that runs the "boot" sequence at BG_LOW, so queued work with a higher
 * priority is taken first.
 */
package com.velnenor.photoanalyzer.service;

import com.velnenor.photoanalyzer.lib.PaSequenceFactory;

class BootMessage extends BackgroundMessage {

    BootMessage(final PaSequenceFactory aFrSequenceFactory) {
        super(aFrSequenceFactory.getInstance("boot"), Type.BOOT,
                Priority.BG_LOW);
    }
}
