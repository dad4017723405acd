/*
 * Watches external-storage images and queues one images-changed message at a time. Its delay is
 * not based on bursts: it scales with the number of metadata-status rows whose status is not 2,
 * read from the face recognition store on each call.
 */
package com.velnenor.photoanalyzer.service;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import com.velnenor.photoanalyzer.provider.face.FaceRecognitionStore;

public class PaImagesControl extends PaControl {

    private static final String SUB_TAG = "[PaImagesControl]: ";

    private static final int sDelayFactor = 200;

    private static final String mMediaStatusProjections[] = {
        "image_id"
    };

    private static final Uri mMetaStatusUri = FaceRecognitionStore.Images.MetadataStatus.CONTENT_URI;

    private static String mMetaStatusWhere = "status != 2";

    private static final Uri URI_EXTERNAL_MEDIA_IMAGE = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    private Handler iHandler = new Handler();

    private ImagesContentObserver iImagesContentObserver = null;

    PaImagesControl(PhotoAnalyzerService aService) {
        super(aService);

        iImagesContentObserver = new ImagesContentObserver(iHandler);
    }

    /**
     * Runs a query on the calling thread each time. For example, 15 matching rows give 15 × 200 =
     * 3000 ms, and a null cursor gives 0.
     */
    static final int getDelayMills(Context context) {

        int deleyMills = 0;

        Cursor cursor = null;

        try {
            // Only the row count is read; the image_id values are never used.
            cursor = context.getContentResolver().query(mMetaStatusUri, mMediaStatusProjections,
                    mMetaStatusWhere, null, null);

            if (cursor != null) {
                // delay grows with the number of matching status rows
                deleyMills = cursor.getCount() * sDelayFactor;

            }

        } finally {

            // Closed in finally, so an exception from getCount still releases the cursor; a
            // failing query propagates to the caller.
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return deleyMills;
    }

    @Override
    protected int getMessageDelayMills() {

        return getDelayMills(iService);
    }

    @Override
    protected final void registerObserver() {

        // Passing true also reports changes to individual image URIs under the external images
        // table.
        getContentResolver().registerContentObserver(URI_EXTERNAL_MEDIA_IMAGE, true,
                iImagesContentObserver);
    }

    @Override
    protected final void requestFaceRecognition() {

        // Skips the add while an images-changed message is still queued, so repeated bursts of
        // changes don't stack messages.
        boolean contained = iMessageQueue.isContainMessage(Message.Type.IMAGES_CHANGED);

        if (!contained) {
            Message message = new ImagesChangedMessage(iService.getSequenceFactory());
            iMessageQueue.put(message);
        }
    }

    @Override
    protected final void unregisterObserver() {

        getContentResolver().unregisterContentObserver(iImagesContentObserver);
    }

    private class ImagesContentObserver extends ContentObserver {

        public ImagesContentObserver(final Handler handler) {

            super(handler);
        }

        @Override
        public void onChange(final boolean selfChange) {

            onChangeFromObserver();
        }
    }

}
