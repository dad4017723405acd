/*
 * Holds one unit of queued work: a sequence, plus the type, category and priority the queue uses
 * for ordering, lookup and removal. preProcess resets the state, doProcess advances the sequence
 * one step through doNext, and postProcess calls end. Each step's return value becomes the process
 * state, and an ERROR from a step copies the sequence's error code. isProcessFinished tells callers
 * when to stop stepping.
 */
package com.velnenor.photoanalyzer.service;

import com.velnenor.photoanalyzer.lib.PaSequence;

public abstract class Message {

    protected final PaSequence iFrSequence;

    private final String iType;

    private final int iCategory;

    private final int iPriority;

    protected int iProcessState;

    protected int iProcessErrorCode;

    /**
     * removeBackgroundMessages drops only the messages whose category equals BACKGROUND.
     */
    static class Category {
        static final int REQUEST_BASE = 1;

        static final int BACKGROUND = 2;
    }

    /**
     * Larger values sort first in MessageQueue, so REQUEST (20) runs before BG_HIGH (10),
     * BG_MIDDLE (5) and BG_LOW (1).
     */
    public static class Priority {
        public static final int BG_LOW = 1;

        static final int BG_MIDDLE = 5;

        public static final int BG_HIGH = 10;

        public static final int REQUEST = 20;
    }

    public static class Type {
        public static final String BOOT = "boot";

        public static final String CONTACT_MERGE = "contact_merge";

        public static final String IMAGES_CHANGED = "images_changed";

        public static final String IDLE = "idle";

        public static final String REQUEST_BOOT_SEQUENCE = "request_boot_sequence";

        public static final String REQUEST_FACE_RECOGNITION = "request_face_recognition";

    }

    Message(final PaSequence aFrSequence, final String type, final int category,
            final int priority) {
        iFrSequence = aFrSequence;
        iType = type;
        iCategory = category;
        iPriority = priority;
        // Both fields start at NOT_START and NO_ERROR, the same values preProcess restores.
        iProcessState = PaSequence.Status.NOT_START;
        iProcessErrorCode = PaSequence.Error.NO_ERROR;
    }

    void doProcess() {
        iProcessState = iFrSequence.doNext();
        if (iProcessState == PaSequence.Status.ERROR) {
            iProcessErrorCode = iFrSequence.getError();
        }
    }

    final int getCategory() {
        return iCategory;
    }

    final int getPriority() {
        return iPriority;
    }

    final int getProcessErrorCode() {
        return iProcessErrorCode;
    }

    final int getProcessState() {
        return iProcessState;
    }

    String getType() {
        return iType;
    }

    final boolean isProcessFinished() {
        // COMPLETE, ERROR and RE_START are terminal; any other value, including the initial
        // NOT_START, means more steps remain.
        return (iProcessState == PaSequence.Status.COMPLETE)
                || (iProcessState == PaSequence.Status.ERROR)
                || (iProcessState == PaSequence.Status.RE_START);
    }

    protected void postProcess() {
        iProcessState = iFrSequence.end();
    }

    void preProcess() {
        iProcessState = PaSequence.Status.NOT_START;
        iProcessErrorCode = PaSequence.Error.NO_ERROR;
    }

    final void setProcessState(int aProcessState) {
        iProcessState = aProcessState;
    }
}
