/*
 * Priority-ordered list of Message objects, shared between threads, with a blocking take. put
 * appends a message and re-sorts so the highest priority sits at index 0, tells the observer when
 * the head changes, and wakes threads blocked in take. The list itself is the lock for every read
 * and change. The queue object's monitor is used only for the wait/notify handshake between put
 * and take.
 */
package com.velnenor.photoanalyzer.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * MessageQueue is queue of message, ordered by priority.
 */
class MessageQueue {

    /**
     * Returns -1 when o1 has the higher priority, so the sort is descending; for example,
     * priorities 20 and 10 give -1, which places 20 first.
     */
    private Comparator<Message> mMessageComparator = new Comparator<Message>() {
        @Override
        public int compare(Message o1, Message o2) {

            int pri1 = o1.getPriority();
            int pri2 = o2.getPriority();
            int ret = 0;

            if (pri1 == pri2) {
                ret = 0;
            } else if (pri1 > pri2) {
                ret = -1;
            } else {
                ret = 1;
            }

            return ret;
        }
    };

    /**
     * May be null, in which case put skips the head-change check.
     */
    private MessageQueueObserver mObserver;

    private ArrayList<Message> mMessageQueue = new ArrayList<Message>();

    public MessageQueue() {
    }

    MessageQueue(MessageQueueObserver aObserver) {
        mObserver = aObserver;
    }

    void clear() {

        synchronized (mMessageQueue) {
            mMessageQueue.clear();
        }
    }

    /**
     * Matches the exact type string of messages still in the list; a message already removed by
     * take no longer counts.
     */
    boolean isContainMessage(String aType) {

        boolean ret = false;

        synchronized (mMessageQueue) {

            if (!mMessageQueue.isEmpty()) {

                int size = mMessageQueue.size();
                for (int i = 0; i < size; i++) {
                    Message message = mMessageQueue.get(i);
                    if (message.getType().equals(aType)) {
                        ret = true;
                        break;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Get first Message.
     * 
     * @return top priority Message, null if not data in Queue.
     */
    Message peek() {

        Message ret = null;

        synchronized (mMessageQueue) {

            if (!mMessageQueue.isEmpty()) {
                // Leaves the message in place, unlike take.
                ret = mMessageQueue.get(0);
            }
        }

        return ret;
    }

    /**
     * Add Message in Queue.
     * 
     * @param aMessage Message object
     * @return boolean
     */
    boolean put(Message aMessage) {

        boolean ret = false;
        Message headMessage = null;

        boolean observe = false;

        if (aMessage != null) {

            synchronized (mMessageQueue) {

                // Remembers the current head by identity so a change can be detected after
                // sorting.
                if (!mMessageQueue.isEmpty()) {
                    headMessage = mMessageQueue.get(0);
                }

                mMessageQueue.add(aMessage);
                ret = true;

                // Collections.sort is stable, so messages of equal priority keep their arrival
                // order; a new BG_LOW message added behind another BG_LOW stays second.
                Collections.sort(mMessageQueue, mMessageComparator);

                if (mObserver != null) {
                    Message newHeadMessage = mMessageQueue.get(0);
                    // This is a reference comparison. It is true when the queue was empty or the
                    // new message outranked the old head; adding a message of equal or lower
                    // priority leaves the head unchanged.
                    if (headMessage != newHeadMessage) {
                        observe = true;
                    }
                }
            }

            // The observer is called after the list lock is released, so it can call back into the
            // queue without that lock held.
            if (observe) {
                mObserver.headChanged();
            }

            // ret is true whenever a non-null message was added; a null message adds nothing and
            // returns false.
            if (ret) {
                // Avoid a race between take
                synchronized (this) {
                    notifyAll();
                }
            }
        }

        return ret;
    }

    /**
     * Remove messages that are categorized as background.
     */
    void removeBackgroundMessages() {

        synchronized (mMessageQueue) {

            if (!mMessageQueue.isEmpty()) {

                // Remove message item in reverse order.
                // Because message items will be removed from list.
                int size = mMessageQueue.size();
                for (int i = size - 1; i >= 0; i--) {
                    Message message = mMessageQueue.get(i);
                    // Messages with category REQUEST_BASE stay in the list.
                    if (message.getCategory() == Message.Category.BACKGROUND) {

                        mMessageQueue.remove(i);
                    }
                }
            }
        }
    }

    /**
     * Remove messages of the given type.
     */
    void removeMessages(String type) {

        synchronized (mMessageQueue) {

            if (!mMessageQueue.isEmpty()) {

                // Remove message item in reverse order.
                // Because message items will be removed from list.
                int size = mMessageQueue.size();
                for (int i = size - 1; i >= 0; i--) {
                    Message message = mMessageQueue.get(i);
                    // Removes every message of this type, not just the first.
                    if (message.getType().equals(type)) {
                        mMessageQueue.remove(i);
                    }
                }
            }
        }
    }

    void setObserver(MessageQueueObserver aObserver) {
        mObserver = aObserver;
    }

    int size() {

        int ret;

        synchronized (mMessageQueue) {
            ret = mMessageQueue.size();
        }

        return ret;
    }

    /**
     * Get first Message.
     * 
     * @return top priority Message.
     * @throws InterruptedException
     */
    Message take() throws InterruptedException {

        // Fast path: when the list is non-empty, the head is removed without waiting.
        Message ret = null;

        synchronized (mMessageQueue) {
            if (!mMessageQueue.isEmpty()) {
                ret = mMessageQueue.remove(0);
            }
        }

        // Buffer is empty,
        // Avoid a race between put
        synchronized (this) {
            // Loops because a wakeup may find the list empty again, for example when another taker
            // removed the message first or clear() ran.
            while (ret == null) {
                // The list is checked again under this monitor before each wait, so a put that
                // ran after the check above is not missed.
                synchronized (mMessageQueue) {
                    if (!mMessageQueue.isEmpty()) {
                        ret = mMessageQueue.remove(0);
                    }
                }
                // Throws InterruptedException if the thread is interrupted while waiting; nothing
                // has been removed at that point.
                if (ret == null) {
                    wait();
                }
            }
        }

        return ret;
    }

    // //////////////////////
    // interfaces
    // //////////////////////
    interface MessageQueueObserver {

        public void headChanged();
    }
}
