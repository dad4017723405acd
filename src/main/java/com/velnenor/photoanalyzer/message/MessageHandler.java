package com.velnenor.photoanalyzer.message;

/**
 * This class represents message handler.
 */
public interface MessageHandler {

    /**
     * Starts the handling of message.
     */
    public abstract void start();

    /**
     * Disposes instance.
     */
    public abstract void dispose();

    /**
     * Puts the message to handler.
     * @param aMessage the message
     */
    public abstract void put(Message aMessage);

    /**
     * Cancels the processing of message.
     * @param aMessage the message
     */
    public abstract void cancel(Message aMessage);

    /**
     * Removes the message from handler.
     * @param aMessage the message
     */
    public abstract void remove(Message aMessage);

    /**
     * Adds the observer.
     * @param aObserver the observer of message
     */
    public abstract void addObserver(final MessageObserver aObserver);

    /**
     * Removes the observer.
     * @param aObserver the observer of message
     */
    public abstract void removeObserver(final MessageObserver aObserver);
}
