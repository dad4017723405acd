package com.velnenor.photoanalyzer.message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * This class represents message queue.
 */
class MessageQueue {

    /**
     * Guarded by the list's own monitor. The queue object's monitor is used only for wait and
     * notify in take and put.
     */
    private ArrayList<Message> mMessageQueue;
    /**
     * Sorts by descending priority. For example, priorities 1, 10, 5 queue as 10, 5, 1.
     */
    private Comparator<Message> mMessageComparator = new Comparator<Message>() {
        @Override
        public int compare(final Message aOneMsg, final Message aOtherMsg) {
            final int onePriority = aOneMsg.getPriority();
            final int otherPriority = aOtherMsg.getPriority();
            int ret;

            if (onePriority == otherPriority) {
                // Ties return 0. Collections.sort is stable, so equal priorities keep arrival
                // order.
                ret = 0;
            } else {
                if (onePriority > otherPriority) {
                    ret = -1; // Larger number, Higher priority
                } else {
                    ret = 1;
                }
            }

            return ret;
        }
    };

    /**
     * Constructor.
     */
    public MessageQueue() {
        mMessageQueue = new ArrayList<Message>();
    }

    /**
     * Clears the message.
     */
    public void clear() {
        synchronized (mMessageQueue) {
            mMessageQueue.clear();
        }
    }

    /**
     * Judges the message contained or not.
     * @param aType the message type
     * @return true if aType message is contained
     */
    public boolean isContainMessage(final String aType) {
        boolean ret = false;

        synchronized (mMessageQueue) {
            if (mMessageQueue.isEmpty() == false) {
                int count = mMessageQueue.size();
                for (int i = 0; i < count; i++) {
                    if (mMessageQueue.get(i).getType().equals(aType)) {
                        ret = true;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Gets the first message, but it is not yet been removed.
     * @return the head of message queue or return null if no message in queue
     */
    public Message peek() {
        Message ret = null;

        synchronized (mMessageQueue) {
            if (mMessageQueue.isEmpty() == false) {
                ret = mMessageQueue.get(0);
            }
        }

        return ret;
    }

    /**
     * Puts the message.
     * @param aMessage the message
     * @return true if success
     */
    public boolean put(Message aMessage) {
        boolean ret = true;

        if (aMessage == null) {
            // A null message returns false and wakes no waiter.
            ret = false;
        } else {
            synchronized (mMessageQueue) {
                mMessageQueue.add(aMessage);
                // Sorting on every put keeps index 0 the highest-priority message for peek and
                // take.
                Collections.sort(mMessageQueue, mMessageComparator);
            }
            // post message
            synchronized (this) {
                // Wakes any thread blocked in take.
                this.notifyAll();
            }
        }

        return ret;
    }

    /**
     * Removes the message.
     * @param aMessage the message
     */
    public void removeMessages(Message aMessage) {
        synchronized (mMessageQueue) {
            // List.remove drops the first equal entry. Message does not override equals, so the
            // match is by identity.
            mMessageQueue.remove(aMessage);
        }
    }

    /**
     * Gets the count of messages.
     * @return the count of messages
     */
    public int count() {
        synchronized (mMessageQueue) {
            return mMessageQueue.size();
        }
    }

    /**
     * Gets the message which is removed.
     * @return the message if success or return null if fail
     * @throws InterruptedException if wait is interrupted
     */
    public Message take() throws InterruptedException {
        Message ret = null;

        synchronized (mMessageQueue) {
            // Returns without waiting when a message is already queued.
            if (!mMessageQueue.isEmpty()) {
                ret = mMessageQueue.remove(0);
            }
        }

        synchronized (this) {
            // The list is checked again under this monitor before each wait, so a put that ran
            // after the check above is not missed. This never returns null.
            while (ret == null) {
                synchronized (mMessageQueue) {
                    if (!mMessageQueue.isEmpty()) {
                        ret = mMessageQueue.remove(0);
                    }
                }
                if (ret == null) {
                    this.wait();
                }
            }
        }

        return ret;
    }
}
