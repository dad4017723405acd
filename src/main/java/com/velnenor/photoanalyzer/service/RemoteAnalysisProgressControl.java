package com.velnenor.photoanalyzer.service;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;

import com.velnenor.photoanalyzer.database.FaceDbAccessor;
import com.velnenor.photoanalyzer.database.ImageInfoItem;
import com.velnenor.photoanalyzer.database.MediaDbAccessor;
import com.velnenor.photoanalyzer.database.SomcMediaExtDbAccessor;
import com.velnenor.photoanalyzer.provider.face.FaceRecognitionStore;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Manage observers, change progress and notify the change of the state to observers.
 */
public class RemoteAnalysisProgressControl extends ContentObserver {

    private static final String TAG = "[Photo Analyzer]"
            + RemoteAnalysisProgressControl.class.getSimpleName();

    private Context mContext = null;

    private RemoteAnalysisProgress mCurrentProgress = null;

    private CopyOnWriteArraySet<IRemoteAnalysisProgressObserver> mObserverSet = null;

    /**
     * Constructor of RemoteAnalysisProgressControl.
     * @param context
     *     context to communicate with ui.
     */
    public RemoteAnalysisProgressControl(final Context context) {
        // With a null handler, onChange is called directly on the thread that delivers the content
        // change.
        super(null);
        mContext = context;
    }

    /**
     * Registers content resolver and observer in this method.
     * The observer becomes possible to receive the notice.
     * @param observer
     *           implemented remote interface to send to remote process via AIDL.
     * @throws RemoteException
     *           on failed transaction of binder or AIDL file.
     */
    public void registerObserver(final IRemoteAnalysisProgressObserver observer)
            throws RemoteException {

        // A null set means the content observers are not registered. The first registration
        // registers both URIs, including their descendants.
        if (null == mObserverSet) {
            mObserverSet = new CopyOnWriteArraySet<IRemoteAnalysisProgressObserver>();
            mContext.getContentResolver().registerContentObserver(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, this);
            mContext.getContentResolver()
                    .registerContentObserver(FaceRecognitionStore.Images.MetadataStatus.CONTENT_URI,
                            true, this);
        }
        mObserverSet.add(observer);
        // The new observer gets the current counts at once. They are not saved as
        // mCurrentProgress, so the next onChange still compares against the older snapshot. A
        // RemoteException here propagates after the observer was already added.
        observer.onChange(getRemoteAnalyzeProgress(mContext));
    }

    /**
     * Unregisters content resolver and observer in this method.
     * The observer becomes impossible to receive the notice.
     * When all observers are unregistered, the temporary resources are released.
     * @param observer
     *            implemented remote interface to send to remote process via AIDL.
     * @throws RemoteException
     *            on failed transaction of binder or AIDL file.
     */
    public void unregisterObserver(final IRemoteAnalysisProgressObserver observer)
            throws RemoteException {

        if (null != mObserverSet) {
            mObserverSet.remove(observer);
            // Removing the last observer unregisters both URIs and resets the set to null, so the
            // next registration registers them again.
            if (mObserverSet.size() == 0) {
                mContext.getContentResolver().unregisterContentObserver(this);
                mObserverSet = null;
            }
        }
    }

    /**
     * Unregisters content resolver and observer in this method.
     * The observer becomes impossible to receive the notice.
     * When all observers are unregistered, the temporary resources are released.
     */
    public void unregisterAllObserver() {

        if (null != mObserverSet) {
            mObserverSet.clear();
            mContext.getContentResolver().unregisterContentObserver(this);
            mObserverSet = null;
        }
    }

    @Override
    public void onChange(final boolean selfChange) {

        RemoteAnalysisProgress progress = getRemoteAnalyzeProgress(mContext);
        // Observers hear only when the image count or the analyzed count differs from the last
        // snapshot. A failing observer is logged, the rest are still notified, and it stays in the
        // set.
        // Read once, as the last unregister may set the field to null meanwhile.
        final CopyOnWriteArraySet<IRemoteAnalysisProgressObserver> observers = mObserverSet;
        if (observers != null && isChanged(mCurrentProgress, progress)) {
            for (final IRemoteAnalysisProgressObserver observer : observers) {
                try {
                    observer.onChange(progress);
                } catch (final RemoteException e) {
                    Log.w(TAG, e);
                }
            }
        }
        // The snapshot is replaced even when no notification was sent.
        mCurrentProgress = progress;
    }

    private boolean isChanged(final RemoteAnalysisProgress currentProgress,
            final RemoteAnalysisProgress progress) {

        // No previous snapshot counts as a change, so the first onChange always notifies.
        boolean isChanged = true;
        if (null != currentProgress) {
            if (currentProgress.getImageCount() == progress.getImageCount()
                    && currentProgress.getAnalyzedImageCount() == progress
                            .getAnalyzedImageCount()) {
                isChanged = false;
            }
        }
        return isChanged;
    }

    /**
     * Returns the current status of analyze information to remote interface via AIDL.
     * @param context
     *           context to communicate with ui.
     * @return analysis progress of face recognition.
     */
    public RemoteAnalysisProgress getRemoteAnalyzeProgress(final Context context) {

        int faceAnalyzeNum = getFaceAnalyzeNum(context);
        int imageAnalyzedNum = FaceDbAccessor.getCountOfAnalyzedImages(context
                .getContentResolver());
        // The pair is a total and an analyzed count, e.g. 120 images with 80 analyzed.
        return new RemoteAnalysisProgress(faceAnalyzeNum, imageAnalyzedNum);
    }

    private int getFaceAnalyzeNum(final Context context) {

        int imageCount = 0;
        ArrayList<ImageInfoItem> imageInfoList = FaceDbAccessor.getMediaStatusUsbdiskList(context);
        ArrayList<Long> diffImageIdList = MediaDbAccessor.getImageIdList(context, imageInfoList);
        Cursor cursor = null;
        try {
            cursor = SomcMediaExtDbAccessor.getImagesCursorWithoutUsbdiskAndSomcCategorySequence(
                    context, diffImageIdList);
            // A null cursor leaves the count at 0. The cursor is closed in finally even if
            // getCount throws.
            if (null != cursor) {
                imageCount = cursor.getCount();
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return imageCount;
    }
}
