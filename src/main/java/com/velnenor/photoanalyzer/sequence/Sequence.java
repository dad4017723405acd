package com.velnenor.photoanalyzer.sequence;

import android.content.Context;

/**
 * Subclasses run one step at a time: start prepares, each doNext call advances one step and
 * returns a Status code, and end reports the resulting status.
 */
public abstract class Sequence {
    /**
     * Sequence status
     */
    public static class Status {
        public static final int NOT_START = 1;

        public static final int INTERMEDIATE = 2;

        public static final int COMPLETE = 3;

        /**
         * This is the only negative status. The others run from 1 to 3 in the order a sequence
         * moves through them.
         */
        public static final int ERROR = -1;

        /**
         * Turns status code into character string
         *
         * @param status
         *            : Status code
         * @return Character string of status
         */
        public static String getStringStatus(int status) {
            // Codes other than the four constants match no case, so the result is the empty
            // string, never null.
            String statusString = "";

            switch (status) {
                case NOT_START:
                    statusString = "NOT_START";
                    break;
                case INTERMEDIATE:
                    statusString = "INTERMEDIATE";
                    break;
                case COMPLETE:
                    statusString = "COMPLETE";
                    break;
                case ERROR:
                    statusString = "ERROR";
                    break;
            }

            return statusString;
        }
    }

    public static class Error {
        public static final int NO_ERROR = 1;

        public static final int CANCEL = 2;

        public static final int INVALID_ID = 3;

        /**
         * Codes from 100 upward are internal failures. INVALID_PARAMS at 111 is the exception.
         */
        public static final int INTERNAL_CURSOR_NULL = 100;

        public static final int INTERNAL_CURSOR_COUNT_ZERO = 101;

        public static final int INTERNAL_INCORRECT_MODE = 102;

        public static final int INTERNAL_FILE_NOT_FOUND = 103;

        public static final int INTERNAL_FAILED_DB_INSERT = 104;

        public static final int INTERNAL_FAILED_DB_UPDATE = 105;

        public static final int INTERNAL_FAILED_DB_DELETE = 106;

        public static final int INTERNAL_FAILED_FILE_CLOSE = 107;

        public static final int INTERNAL_FAILED_LIBRARY_INITIALIZE = 108;

        public static final int INTERNAL_FAILED_FAKE_FAICIAL_META_DATA = 109;

        public static final int INTERNAL_NO_UNIQUE_ROW = 110;

        public static final int INVALID_PARAMS = 111;
    }

    private final Context mContext;

    /**
     * Stays NO_ERROR until a subclass calls setError. getError returns whatever value was set
     * last.
     */
    private int mErrorCode = Error.NO_ERROR;

    public Sequence(Context context) {
        mContext = context;
    }

    /**
     * Ends the sequence processing.
     *
     * @param requestParameter
     *            Request parameter
     * @return Status code
     */
    public int end(RequestParameter requestParameter) {
        // The default ignores the parameter and delegates to end(). Subclasses may override it to
        // use the parameter.
        return end();
    }

    /**
     * Executes the next step of the sequence.
     *
     * @return Equivalent to status
     */
    public abstract int doNext();

    /**
     * Ends the sequence processing.
     *
     * @return Status code
     */
    public abstract int end();

    /**
     * Returns context which has been specified at the time of instantiation
     *
     * @return Context
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Returns error code for the last operation
     *
     * @return Error code
     */
    public int getError() {
        return mErrorCode;
    }

    /**
     * Sets an error code.
     *
     * @param errorCode
     *            Error code
     */
    protected final void setError(int errorCode) {
        // Final, so every subclass records errors through this one field.
        mErrorCode = errorCode;
    }

    /**
     * Starts the sequence processing.
     * <p>
     * Initializes resources required for the sequence.
     *
     * @return Status code
     */
    public abstract int start();

    /**
     * Starts the sequence processing.
     * <p>
     * Initializes resources required for the sequence. If doNext() is called, this processing is
     * executed.
     *
     * @param requestParameter : Request parameter
     * @return Status code
     */
    public abstract int start(RequestParameter requestParameter);
}
