/*
 * Watches external image media and the photo-analysis setting, and queues an image sequence
 * message when images change or analysis is switched on, as long as the service state allows it.
 * Control.onServiceStateChanged registers or unregisters according to processAvailable.
 * Registering installs the content observer, caches the current setting and starts a setting
 * watcher. Both triggers go through onChangeFromObserver, which checks availability again.
 * requestMessage then cancels image messages that are still pending before putting a new one, so
 * only the latest request stays queued.
 */
package com.velnenor.photoanalyzer.control;

import android.content.Context;
import android.database.ContentObserver;
import android.provider.MediaStore;

import com.velnenor.photoanalyzer.message.ImagesChangedMessage;
import com.velnenor.photoanalyzer.message.ImagesChangedMessageStatus;
import com.velnenor.photoanalyzer.message.Message;
import com.velnenor.photoanalyzer.message.MessageHandler;
import com.velnenor.photoanalyzer.message.MessageIdGenerator;
import com.velnenor.photoanalyzer.sequence.ImageSequence;
import com.velnenor.photoanalyzer.service.PhotoAnalyzerProcessState;
import com.velnenor.photoanalyzer.setting.SettingUtility;
import com.velnenor.photoanalyzer.setting.SettingWatcher;
import com.velnenor.photoanalyzer.setting.SettingWatcherFactory;

/**
 * Control of image sequence.
 */
public class ImagesControl extends Control {
    private static final String SUB_TAG = "[ImagesControl]";

    /**
     * Null while no observer is registered; set and cleared in pairs by registerObserver and
     * unregisterObserver.
     */
    private ImagesContentObserver mImagesContentObserver = null;
    /**
     * Created and started once per registration; stopped and dropped by unregisterObserver.
     */
    private SettingWatcher mSettingWatcher = null;
    /**
     * The last setting value seen. The listener compares against it to detect a switch from off to
     * on, and volatile makes writes from one thread visible to a callback on another.
     */
    private volatile boolean mIsPhotoAnalysisEnabled = false;

    ImagesControl(Context context, PhotoAnalyzerProcessState state, MessageHandler messageHandler) {
        super(context, state, messageHandler);
    }

    @Override
    protected final void registerObserver() {
        if (mImagesContentObserver == null) {
            mImagesContentObserver = new ImagesContentObserver();
            getContentResolver().registerContentObserver(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mImagesContentObserver);
        }
        // Refreshed on every registration, even if already registered, so a change made while
        // unregistered is not later read as a fresh switch-on.
        mIsPhotoAnalysisEnabled = SettingUtility.isPhotoAnalysisEnable(mContext);
        if (mSettingWatcher == null) {
            mSettingWatcher = SettingWatcherFactory.getInstance(mContext, mWatcherListener);
            mSettingWatcher.start();
        }
    }

    @Override
    protected final void requestMessage() {
        // Cancel messages of images
        // We want to run only latest one, that has been requested lastly
        cancelMessages();

        ImageSequence sequence = new ImageSequence(mContext);
        // Uses the images-specific status, the same class processAvailable checks, rather than the
        // default background status.
        Message message = new ImagesChangedMessage(
                sequence,
                MessageIdGenerator.newId(),
                new ImagesChangedMessageStatus(mState));

        putMessage(message);
    }

    @Override
    protected final void unregisterObserver() {
        if (mImagesContentObserver != null) {
            getContentResolver().unregisterContentObserver(mImagesContentObserver);
            mImagesContentObserver = null;
        }
        if (mSettingWatcher != null) {
            mSettingWatcher.stop();
            mSettingWatcher = null;
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see com.velnenor.photoanalyzer.control.Control#processAvailable()
     */
    @Override
    protected boolean processAvailable() {
        // Availability for images is decided by ImagesChangedMessageStatus over the current
        // mState.
        ImagesChangedMessageStatus messageStatus = new ImagesChangedMessageStatus(mState);
        return messageStatus.isAvailable() ;
    }

    private class ImagesContentObserver extends ContentObserver {

        public ImagesContentObserver() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            onChangeFromObserver();
        }
    }

    // Requests a message when photo analysis becomes enabled.
    private SettingWatcher.Listener mWatcherListener = new SettingWatcher.Listener() {
        @Override
        public void onChange() {
            boolean isPhotoAnalysisEnabled = SettingUtility.isPhotoAnalysisEnable(mContext);
            // Only a false-to-true change requests work: stored false with current true calls
            // onChangeFromObserver; true to true, or true to false, does nothing.
            if (!mIsPhotoAnalysisEnabled && isPhotoAnalysisEnabled) {
                onChangeFromObserver();
            }
            // Updated after the comparison in every case, so the next change is compared with this
            // value.
            mIsPhotoAnalysisEnabled = isPhotoAnalysisEnabled;
        }
    };
}
