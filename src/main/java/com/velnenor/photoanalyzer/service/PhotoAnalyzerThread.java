/*
 * Runs one worker loop that takes messages from the shared MessageQueue and drives each through
 * preProcess, repeated doProcess calls and postProcess until it reports finished. Between
 * doProcess steps it checks, under iLock, whether a higher-priority message reached the queue
 * head, whether another "images_changed" message is waiting, whether background work was disabled,
 * or whether the request was cancelled, and abandons the current message in any of those cases.
 * The queue reports head changes through headChanged, the service reports state changes, and other
 * callers cancel request messages through cancelRequestBaseFaceRecognition.
 */
package com.velnenor.photoanalyzer.service;

import android.util.Log;

import java.util.ArrayList;

class PhotoAnalyzerThread extends Thread
        implements PhotoAnalyzerService.ServiceStateObserver, MessageQueue.MessageQueueObserver {

    private static final String SUB_TAG = "[FaceRecognitionThread]: ";

    /**
     * Milliseconds slept before each doProcess step of a background message, which throttles
     * background work.
     */
    private static final int sWaitingTime = 200;

    /**
     * Guards iMessageQueueTopChanged and iRequestBaseCancelRequestList, which the worker, the
     * queue observer callback and cancelling callers all touch.
     */
    private final Object iLock = new Object();
    private final PhotoAnalyzerService iService;
    private final MessageQueue iMessageQueue;

    private boolean iMessageQueueTopChanged = false;
    /**
     * Ids of request messages to drop; checked before and during processing, and emptied whenever
     * the queue is empty after a message.
     */
    private ArrayList<Integer> iRequestBaseCancelRequestList = new ArrayList<Integer>();
    private volatile boolean iRequestShutdown = false;

    PhotoAnalyzerThread(PhotoAnalyzerService aService, MessageQueue aMessageQueue) {
        iService = aService;
        iMessageQueue = aMessageQueue;

        iMessageQueue.setObserver(this);
        iService.addObserver(this);
    }

    @Override
    public void headChanged() {
        synchronized (iLock) {
            iMessageQueueTopChanged = true;
        }
    }

    @Override
    public void onServiceStateChanged() {
        // Losing process availability ends the thread: pending messages are dropped and
        // interrupt() wakes a worker blocked in take().
        if (!iService.isProcessAvailable()) {
            iMessageQueue.clear();
            iRequestShutdown = true;
            interrupt();
        } else if (!iService.isBackgroudProcessAvailable()) {
            // When only background work is disabled, queued background messages are removed and a
            // running one stops at its next check.
            iMessageQueue.removeBackgroundMessages();
        }
    }

    @Override
    public void run() {
        // Each pass handles at most one message; exceptions are caught inside
        // processFaceRecognition, so only iRequestShutdown ends the loop.
        while (!iRequestShutdown) {
            processFaceRecognition();
        }

        iMessageQueue.clear();
        synchronized (iLock) {
            iRequestBaseCancelRequestList.clear();
        }
    }

    private void doReQueueMessage(Message aMessage) {
        // Only background messages are put back into the queue.
        if (2 == aMessage.getCategory()) {
            if (iService.isBackgroudProcessAvailable()) {
                iMessageQueue.put(aMessage);
            }
        }
    }

    /**
     * Larger priority numbers win: a current message of priority 10 yields to a head of priority
     * 20, but not to one of 10 or 5.
     */
    private boolean messageQueueTopHasHigherPriorityMessage(Message aMessage) {
        boolean result = false;
        Message queueTopMessage = iMessageQueue.peek();
        if (queueTopMessage != null
                && aMessage.getPriority() < queueTopMessage.getPriority()) {
            result = true;
        }
        return result;
    }

    private void processFaceRecognition() {
        Message message = null;
        try {
            message = iMessageQueue.take();

            int category = message.getCategory();
            // Request messages (category 1) run at default thread priority, all others at lowest;
            // the outer finally always drops back to lowest.
            if (1 == category) {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
            } else {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
            }

            int requestId = 0;
            if (1 == category) {
                requestId = ((RequestBaseMessage) message).getRequestId();
                synchronized (iLock) {
                    // A request cancelled before it was taken is discarded here, without
                    // preProcess or postProcess being called.
                    if (iRequestBaseCancelRequestList.contains(requestId)) {
                        iRequestBaseCancelRequestList.remove(Integer.valueOf(requestId));
                        return;
                    }
                }
            }

            // Messages that ended in state 4 are processed again.
            do {
                try {
                    // preProcess runs again on every retry pass, and whichever return is taken
                    // below, the finally still calls postProcess.
                    message.preProcess();

                    while (!message.isProcessFinished()) {
                        if (iRequestShutdown) {
                            return;
                        }

                        // Only background messages sleep; an interrupt during the sleep is
                        // ignored, and shutdown is seen through iRequestShutdown on the next pass.
                        if (2 == category) {
                            try {
                                Thread.sleep(sWaitingTime);
                            } catch (InterruptedException e) {
                            }
                        }

                        synchronized (iLock) {
                            if (iMessageQueueTopChanged) {
                                if (messageQueueTopHasHigherPriorityMessage(message)) {
                                    // A preempted background message goes back into the queue if
                                    // background work is still allowed; a preempted request
                                    // message is dropped.
                                    doReQueueMessage(message);
                                    return;
                                } else {
                                    // The flag is cleared only when the new head does not outrank
                                    // this message, so the comparison runs once per head change.
                                    iMessageQueueTopChanged = false;
                                }
                            }

                            // A queued "images_changed" message supersedes the running one, which
                            // is abandoned in its favour.
                            if ("images_changed".equals(message.getType())
                                    && iMessageQueue.isContainMessage("images_changed")) {
                                return;
                            }

                            if (2 == category
                                    && !iService.isBackgroudProcessAvailable()) {
                                return;
                            }

                            if (1 == category
                                    && iRequestBaseCancelRequestList.contains(requestId)) {
                                // The id is consumed on match, so the list holds no stale entry
                                // for this request.
                                iRequestBaseCancelRequestList.remove(Integer.valueOf(requestId));
                                return;
                            }
                        }
                        // The processing step runs outside iLock, so headChanged and cancel calls
                        // are not blocked while it works.
                        message.doProcess();
                    }
                } finally {
                    if (message != null) {
                        message.postProcess();
                    }
                }
            } while (message.getProcessState() == 4);

        } catch (RuntimeException e) {
            // A RuntimeException ends only the current message; run continues with the next one.
            Log.e("[Photo Analyzer]", SUB_TAG + "processFaceRecognition() caught a exception. "
                    + e.getMessage());
        } catch (InterruptedException e) {
        } finally {
            // Cancel ids are kept only while messages remain queued; once the queue is empty after
            // a message, every remaining id is dropped.
            if (iMessageQueue.size() == 0) {
                synchronized (iLock) {
                    iRequestBaseCancelRequestList.clear();
                }
            }
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
        }
    }

    void cancelRequestBaseFaceRecognition(int aToken) {
        synchronized (iLock) {
            // Repeated cancels of one token are stored once, so a single match in the worker
            // removes it completely.
            if (!iRequestBaseCancelRequestList.contains(aToken)) {
                iRequestBaseCancelRequestList.add(aToken);
            }
        }
    }
}
