package com.velnenor.photoanalyzer.message;

/**
 * This class represents message observer.
 */
public interface MessageObserver {
    /**
     * The event of startMessage.
     * @param aMessage the message.
     */
    public void startMessage(Message aMessage);

    /**
     * The event of suspendMessage.
     * @param aMessage the message.
     */
    public void suspendMessage(Message aMessage);

    /**
     * The event of endMessage.
     * @param aMessage the message.
     */
    public void endMessage(Message aMessage);
}
