package com.velnenor.photoanalyzer.message;

import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class represents message handler thread.
 */
class MessageHandlerThread extends Thread implements MessageHandler {

    private static final String SUB_TAG = "[MessageHandlerThread]";
    private final Object mLock = new Object();
    private final MessageQueue mMessageQueue;
    /**
     * Guarded by mLock. Set when a put lands at the queue head, and cleared once the running
     * message is found to outrank that head.
     */
    private boolean mMessageQueueTopChanged = false;
    private volatile boolean mRequestShutdown = false;
    private CopyOnWriteArrayList<MessageObserver> mObserverList;

    /**
     * Constructor.
     * @param aPriority the priority of message handler
     */
    public MessageHandlerThread(int aPriority) {
        super();
        mMessageQueue = new MessageQueue();
        mObserverList = new CopyOnWriteArrayList<MessageObserver>();
        setPriority(aPriority);
    }

    /**
     * Starts the handling of message.
     */
    @Override
    public void start() {
        // A Thread can be started only once; a second call throws IllegalThreadStateException, so
        // a disposed handler cannot be restarted.
        super.start();
    }

    /**
     * Disposes instance.
     */
    @Override
    public void dispose() {
        // The flag is set before interrupt, so the woken thread sees the shutdown. The interrupt
        // breaks a blocking take or the step sleep.
        mMessageQueue.clear();
        mObserverList.clear();
        mRequestShutdown = true;
        interrupt();
    }

    /**
     * Puts the message to handler.
     * @param aMessage the message
     */
    @Override
    public void put(Message aMessage) {
        synchronized (mLock) {
            mMessageQueue.put(aMessage);
            // Only a new head can preempt the running message; a put further back leaves the flag
            // alone.
            if (aMessage == mMessageQueue.peek()) {
                mMessageQueueTopChanged = true;
            }
        }
    }

    /**
     * Cancels the processing of message.
     * @param aMessage the message
     */
    @Override
    public void cancel(Message aMessage) {
        // messages are not finished by this method(It will be processed
        // at the next execution.).
        aMessage.doCancel();
    }

    /**
     * Removes the message from handler.
     * @param aMessage the message
     */
    @Override
    public void remove(Message aMessage) {
        synchronized (mLock) {
            mMessageQueue.removeMessages(aMessage);
        }
    }

    /**
     * Adds the observer.
     * @param aObserver the observer of message
     */
    @Override
    public void addObserver(final MessageObserver aObserver) {
        mObserverList.add(aObserver);
    }

    /**
     * Removes the observer.
     * @param aObserver the observer of message
     */
    @Override
    public void removeObserver(final MessageObserver aObserver) {
        mObserverList.remove(aObserver);
    }

    @Override
    public void run() {
        while (mRequestShutdown == false) {
            processFaceRecognition();
        }
        // Drops anything queued after shutdown was requested.
        mMessageQueue.clear();
    }

    private void doReQueueMessage(Message aMessage) {
        // Goes straight to the queue, not through put, so mMessageQueueTopChanged is not set.
        mMessageQueue.put(aMessage);
    }

    /**
     * Check messageQueue's top is higher priority than current message or not.
     * @param aMessage the message
     * @return true if high priority
     */
    private boolean messageQueueTopHasHigherPriorityMessage(Message aMessage) {
        Message top = mMessageQueue.peek();

        if (top != null) {
            // A larger number means higher priority, and equal priority never preempts.
            if (aMessage.getPriority() < top.getPriority()) {
                return true;
            }
        }
        return false;
    }

    private void processFaceRecognition() {
        Message message = null;
        try {
            message = mMessageQueue.take();
            if (mRequestShutdown == false && message != null) {
                try {
                    notifyStart(message);
                    // preProcess can finish the message at once (state -1); the loop body then
                    // never runs.
                    message.preProcess();
                    while (message.isProcessFinished() == false
                            && message.isCanceled() == false
                            && mRequestShutdown == false) {
                        synchronized (mLock) {
                            // if MessageQueue is posted any message, process
                            // begin again this message or not is selected to
                            // here.
                            if (mMessageQueueTopChanged) {
                                // Check, re-queue and notify all run under mLock, so no put slips
                                // in between. The break still reaches the finally block, so a
                                // suspended message is ended now and started again later.
                                if (messageQueueTopHasHigherPriorityMessage(message)) {
                                    doReQueueMessage(message);
                                    notifySuspend(message);
                                    // suspend this message
                                    break;
                                } else {
                                    // new top is not higher priority; keep
                                    // processing this message.
                                    mMessageQueueTopChanged = false;
                                }
                            }
                        }

                        int intervalTime = message.getIntervalWaitTime();

                        if (intervalTime != 0) {
                            try {
                                // An interrupt only cuts the sleep short, so one more step can run
                                // before the loop sees shutdown.
                                Thread.sleep(intervalTime);
                            } catch (InterruptedException e) {
                                /* normal operation */
                            }
                        }

                        if (message.isAvailable() == false) {
                            // Returning drops the message rather than re-queueing it; the finally
                            // block still ends it.
                            return;
                        }
                        message.doProcess();
                    }
                } finally {
                    if (message != null) {
                        // Runs after finish, cancel, suspend, unavailability and exceptions, so
                        // end and notifyEnd always follow notifyStart.
                        message.postProcess();
                        notifyEnd(message);
                    }
                }
            }
        } catch (RuntimeException e) {
            String tag = "[Photo Analyzer]";
            // A RuntimeException from a message is logged, and the thread moves on to the next
            // message.
            Log.w(tag, SUB_TAG + "processFaceRecognition() caught a exception. ", e);
        } catch (InterruptedException e) {
            /* normal operation */
        }
    }

    private void notifyStart(Message aMessage) {
        // CopyOnWriteArrayList lets observers be added or removed during notification without
        // ConcurrentModificationException.
        for (MessageObserver observer : mObserverList) {
            observer.startMessage(aMessage);
        }
    }

    private void notifySuspend(Message aMessage) {
        for (MessageObserver observer : mObserverList) {
            observer.suspendMessage(aMessage);
        }
    }

    private void notifyEnd(Message aMessage) {
        for (MessageObserver observer : mObserverList) {
            observer.endMessage(aMessage);
        }
    }
}
