/*
 * Client-side handle that binds to PhotoAnalyzerService and forwards boot-sequence requests to it
 * over the IRemoteFaceRecognition binder. Requests are wrapped as handler messages. Before the
 * binder arrives they wait in mPendingTasks, and onServiceConnected posts them in order to the
 * handler. The handler calls the service, whose result comes back through iBootSequenceCallback to
 * the single registered listener. Instances must be created on the main thread, and a failed call
 * reports Error.CANCEL instead.
 */
package com.velnenor.photoanalyzer.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.velnenor.photoanalyzer.service.face.IRemoteFaceRecognition;

import java.util.LinkedList;
import java.util.Queue;

/**
 * An object for handling requests for users.
 * <p>
 * Requests made before the service is connected are queued and sent once the
 * connection is established.
 * </p>
 * <p>
 * You can get a new PhotoAnalyzerManager object by
 * {@link #getPhotoAnalyzerManager}.
 * </p>
 * 
 * <h3>Start BootSequence</h3>
 * <p>
 * <ul>
 * <li>Create an instance of PhotoAnalyzerManager.</li>
 * <li>Call
 * {@link #requestBootSequence(BootSequenceListener iBootSequenceListener)}</li>
 * </ul>
 * </p>
 */
public class PhotoAnalyzerManager {

    private static final String TAG = "FaceRecognitionManager";

    private static final int MSG_BOOT_SEQUENCE = 1;

    /**
     * Null until onServiceConnected, and null again after a disconnect or destroy; putMessage and
     * checkOpenConnection test it.
     */
    private IRemoteFaceRecognition mService;

    /**
     * Kept across a disconnect and set to null by destroy, so destroy unbinds it once.
     */
    private Connection mConnection = null;

    /**
     * Not synchronized; it is used from the main thread, where the bind callbacks and the handler
     * also run.
     */
    private final Queue<android.os.Message> mPendingTasks = new LinkedList<android.os.Message>();

    /**
     * Holds one listener. A later requestBootSequence replaces it, and the results of earlier
     * requests then go to the new listener.
     */
    private BootSequenceListener mListenerBootSequence;

    private Context mContext;

    /**
     * Created during construction, which getPhotoAnalyzerManager forces onto the main thread, so
     * requests run on the main looper.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg != null) {
                switch (msg.what) {
                    case MSG_BOOT_SEQUENCE:
                        handlerRequestBootSequence(msg);
                        break;
                    default:
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Binder callback that may run on a binder thread. It reads mListenerBootSequence at call
     * time, so a listener that has been removed gets nothing.
     */
    private IRemoteBootSequenceCallback.Stub iBootSequenceCallback = new IRemoteBootSequenceCallback.Stub() {

        @Override
        public void onComplete(int result) throws RemoteException {
            if (mListenerBootSequence != null) {
                mListenerBootSequence.onComplete(result);
            }
        }
    };

    /**
     * Constructs the PhotoAnalyzerManager. Use
     * {@link #getPhotoAnalyzerManager} instead.
     * 
     * @param context the Android application context
     */
    private PhotoAnalyzerManager(Context context) {

        mConnection = new Connection();
        Intent intent = new Intent(context, PhotoAnalyzerService.class);
        if (context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
        }
        mContext = context;
    }

    /**
     * Returns a new PhotoAnalyzerManager object.
     * <p>
     * Returns a new PhotoAnalyzerManager object. You can request BootSequence
     * in this instance.
     * </p>
     * 
     * @param context the Android application context
     * @return the new PhotoAnalyzerManager
     */
    public static PhotoAnalyzerManager getPhotoAnalyzerManager(Context context) {

        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null)");
        }

        // Throws for calls made off the main thread, since the handler and the pending queue rely
        // on it.
        checkIsCalledFromMainThread();

        return new PhotoAnalyzerManager(context);
    }

    /**
     * Preventive trip-wire for API misuse.
     */
    private static void checkIsCalledFromMainThread() {

        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException(
                    "FaceRecognitionManager should be used only from the application's main thread");
        }
    }

    /**
     * The method to be executed after the instance has finished work.
     */
    public void destroy() {

        // Skipped only after an earlier destroy.
        if (mConnection != null) {
            mContext.unbindService(mConnection);
        }
        // Queued requests are dropped without calling the listener.
        mPendingTasks.clear();
        mService = null;
        mConnection = null;
    }

    /**
     * Cancels a BootSequence request for this instance.
     * 
     * @param iBootSequenceListener listener to be removed
     */
    public void removeBootSequence(BootSequenceListener iBootSequenceListener) {

        // Clears the listener only if this same instance is registered; a different listener
        // stays.
        if (iBootSequenceListener == mListenerBootSequence) {
            mListenerBootSequence = null;
        }
    }

    /**
     * Request a BootSequence of Face recognition service.
     * <p>
     * Request a BootSequence of Face recognition service. A user must set an
     * implementation of callback functions to get a result of the BootSequence.
     * </p>
     * 
     * @param iBootSequenceListener listener to be set
     */
    public void requestBootSequence(BootSequenceListener iBootSequenceListener) {

        // Set before the request is queued, so the listener is in place when the handler or the
        // callback runs.
        mListenerBootSequence = iBootSequenceListener;
        // Targets mHandler, so the same message can be sent either straight away or later from the
        // pending queue.
        android.os.Message msg = android.os.Message.obtain(mHandler, MSG_BOOT_SEQUENCE);
        putMessage(msg);
    }

    /**
     * Return whether the service connection is open. If not opened, it means
     * that a service connection was not established or was already closed.
     * 
     * @return true if connection is open
     */
    private boolean checkOpenConnection() {

        boolean connected;
        if (mService != null) {
            connected = true;
        } else {
            Log.e(TAG, "not connected to the face recognition service");
            connected = false;
        }

        return connected;
    }

    private void handlerRequestBootSequence(android.os.Message msg) {
        // result stays false when there is no binder or the remote call throws; in either case the
        // listener is told CANCEL.
        boolean result = false;
        if (checkOpenConnection()) {
            try {
                // Success here means only that the request was delivered; the outcome arrives
                // later through iBootSequenceCallback.
                mService.requestBootSequence(iBootSequenceCallback);
                result = true;
            } catch (RemoteException e) {
                Log.e(TAG, "handlerRequestBootSequence() failed", e);
            }
        }

        if (!result) {
            if (mListenerBootSequence != null) {
                mListenerBootSequence.onComplete(Error.CANCEL);
            }
        }
    }

    private void putMessage(android.os.Message msg) {
        // Chooses between queueing and sending at call time; messages queued now are sent in order
        // once the service connects.
        if (mService == null) {
            mPendingTasks.offer(msg);
        } else {
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Callback of requestBootSequence().
     */
    public interface BootSequenceListener {
        /**
         * It will be called by end of BootSequence.
         */
        void onComplete(int result);
    }

    /**
     * Error code of FaceRecognition.
     */
    public static class Error {
        /**
         * Success or Normal result.
         */
        public static final int NO_ERROR = 1;

        /**
         * Cancel by any reason.
         */
        public static final int CANCEL = 2;

        /**
         * Specified id is invalid.
         */
        public static final int INVALID_ID = 3;

        /**
         * Codes from 100 upward carry the INTERNAL_ prefix and sit apart from the public results 1
         * to 3.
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

    }

    private class Connection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {

            mService = IRemoteFaceRecognition.Stub.asInterface(binder);
            // Sends the pending messages in arrival order after mService is set, so each handler
            // call finds an open connection.
            while (!mPendingTasks.isEmpty()) {
                mHandler.sendMessage(mPendingTasks.poll());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            mService = null;
            // The connection stays bound, so the system reconnects it and destroy still unbinds
            // it. Pending requests are dropped without a CANCEL.
            mPendingTasks.clear();
        }
    }
}
