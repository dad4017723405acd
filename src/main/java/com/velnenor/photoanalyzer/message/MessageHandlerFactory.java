package com.velnenor.photoanalyzer.message;

/**
 * This class represents message handler factory.
 */
public class MessageHandlerFactory {

    /**
     * Creates instance.
     * @param aThreadPriority the priority of thread
     * @return the message handler instance
     */
    public static MessageHandler create(int aThreadPriority) {
        // The priority goes to Thread.setPriority, which throws IllegalArgumentException outside 1
        // to 10.
        return new MessageHandlerThread(aThreadPriority);
    }
}
