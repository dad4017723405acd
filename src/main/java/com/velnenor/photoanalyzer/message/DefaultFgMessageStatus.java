package com.velnenor.photoanalyzer.message;

/**
 * This class represents foreground message status.
 */
public class DefaultFgMessageStatus extends MessageStatus {
    @Override
    public boolean isAvailable() {
        // Never blocks. Such messages run until their sequence finishes or they are canceled.
        return true;
    }
}
