/*
 * Background message at BG_MIDDLE. Its sequence key is "image", while its queue type is
 * images_changed, which is the value the dedup checks look for.
 */
package com.velnenor.photoanalyzer.service;

import com.velnenor.photoanalyzer.lib.PaSequenceFactory;

class ImagesChangedMessage extends BackgroundMessage {
    ImagesChangedMessage(final PaSequenceFactory aFrSequenceFactory) {
        super(aFrSequenceFactory.getInstance("image"),
                Type.IMAGES_CHANGED, Priority.BG_MIDDLE);
    }
}
