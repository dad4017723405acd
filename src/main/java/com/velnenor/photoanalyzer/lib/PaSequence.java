/*
 * A base class whose subclasses are driven by start, then doNext for each next step, then end,
 * with each call returning one of the Status codes. It holds the Context handed to subclasses and
 * a mode string that PaSequenceFactory uses as its lookup key. It also holds an error code that
 * subclasses set and callers read. end with a parameter just forwards to end(), so a subclass
 * overrides it only when it needs the parameter.
 */
package com.velnenor.photoanalyzer.lib;

import android.content.Context;

/**
 * Entry point to process face analysis and face recognition.
 */
public abstract class PaSequence {
    private final Context mContext;
    /**
     * Stays null until setMode is called. PaSequenceFactory.getInstance compares this value with
     * the requested mode, so changing it moves the instance to a different lookup key.
     */
    private String mSequenceMode = null;

    public static final long sManualLinkedPhotoId = 0;

    /**
     * Represents status of Sequence.
     */
    public static class Status {
        /**
         * error happens.
         */
        public static final int ERROR = -1;
        /**
         * start Unspecified.
         */
        public static final int NOT_START = 1;
        /**
         * Sequence is continuing.
         */
        public static final int INTERMEDIATE = 2;
        /**
         * Sequence is complete.
         */
        public static final int COMPLETE = 3;
        /**
         * Sequence restart.
         */
        public static final int RE_START = 4;
    }

    /**
     * Erroe kind of Sequence.
     */
    public static class Error {
        /**
         * not error.
         */
        public static final int NO_ERROR = 1;
        /**
         * Cursor is null.
         */
        public static final int INTERNAL_CURSOR_NULL = 100;
        /**
         * Cursor count is 0.
         */
        public static final int INTERNAL_CURSOR_COUNT_ZERO = 101;
        /**
         * Operation mode is not right.
         */
        public static final int INTERNAL_INCORRECT_MODE = 102;
        /**
         * The file is not found.
         */
        public static final int INTERNAL_FILE_NOT_FOUND = 103;
        /**
         * Settings to the DB is failed.
         */
        public static final int INTERNAL_FAILED_DB_INSERT = 104;
        /**
         * Update to the DB is failed.
         */
        public static final int INTERNAL_FAILED_DB_UPDATE = 105;
        /**
         * Delete from the DB is failed.
         */
        public static final int INTERNAL_FAILED_DB_DELETE = 106;
        /**
         * Can not be closed.
         */
        public static final int INTERNAL_FAILED_FILE_CLOSE = 107;
        /**
         * Can not be initialized Library.
         */
        public static final int INTERNAL_FAILED_LIBRARY_INITIALIZE = 108;
        public static final int INTERNAL_FAILED_FAKE_FAICIAL_META_DATA = 109;
        public static final int INTERNAL_NO_UNIQUE_ROW = 110;
        /**
         * ID is wrong.
         */
        public static final int INVALID_ID = 3;
        /**
         * sequence is cancel.
         */
        public static final int CANCEL = 2;
    }

    /**
     * Creates an instance.
     * @param context context
     */
    public PaSequence(Context context) {
        mContext = context;
    }

    /**
     * Starts sequence.
     * @return Status at the time of sequence start.
     */
    public abstract int start();

    /**
     * Starts sequence.
     * @param param request parameter
     * @return Status at the time of sequence start.
     */
    public abstract int start(PaRequestParameter param);

    /**
     * Execute next process.
     * @return Status at the time of execute next sequence.
     */
    public abstract int doNext();

    /**
     * Finishes sequence.
     * @return Status at the time of sequence finish.
     */
    public abstract int end();

    /**
     * Finishes Sequence.
     * @param param request parameter
     * @return status at the time of sequence finish.
     */
    public int end(PaRequestParameter param) {
        // The default ignores param, so a call with a parameter behaves exactly like end().
        return end();
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Overwrites any earlier code, so only the most recent error is visible through getError.
     */
    public void setError(int type) {
        mErrorCode = type;
    }

    public void setMode(String mode) {
        mSequenceMode = mode;
    }

    public String getMode() {
        return mSequenceMode;
    }

    public int getError() {
        return mErrorCode;
    }

    /**
     * Field initializers run before any constructor body, so NO_ERROR is in place before a
     * subclass constructor calls setError. Nothing here resets the code. Error codes reuse small
     * values that Status also uses (1, 2, 3), so an error code must never be compared with a
     * status code.
     */
    private int mErrorCode = Error.NO_ERROR;
 }
