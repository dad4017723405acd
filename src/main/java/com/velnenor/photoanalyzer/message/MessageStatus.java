package com.velnenor.photoanalyzer.message;

/**
 * This class represents abstract message status.
 */
public abstract class MessageStatus {

    /**
     * Gets the status of message.
     * @return true if the message is available
     */
    public abstract boolean isAvailable();

    /**
     * Sets the status is started.
     */
    public void messageStarted() {
    }

    /**
     * Sets the status is stopped.
     */
    public void messageStopped() {
    }
}
