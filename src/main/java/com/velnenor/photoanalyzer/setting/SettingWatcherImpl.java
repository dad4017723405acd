/*
 * Watches the setting provider's content URI through a ContentObserver and forwards each change to
 * the listener between start and stop. mLock serializes start, stop and observer callbacks, so a
 * callback that arrives after stop does nothing. Repeated start or stop calls have no effect.
 */
package com.velnenor.photoanalyzer.setting;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import com.velnenor.photoanalyzer.provider.setting.SettingStore;

class SettingWatcherImpl implements SettingWatcher {

    private static final String TAG = "SettingWatcherImpl";

    private static final boolean DEBUG = false;

    private final Object mLock = new Object();

    private Context mContext;

    private Listener mListener;

    /**
     * Whether the observer is registered, which prevents registering or unregistering it twice.
     */
    private volatile boolean mIsStarted;

    private SettingContentObserver mContentObserver;

    private class SettingContentObserver extends ContentObserver {

        public SettingContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            synchronized (mLock) {
                if (mIsStarted) {
                    // The listener runs while mLock is held, so a stop call on another thread
                    // waits until the listener returns.
                    mListener.onChange();
                }
            }
        }
    }

    SettingWatcherImpl(final Context context, final Listener listener) {
        mContext = context;
        mListener = listener;
        mIsStarted = false;
        // With no Handler, onChange is not posted to a looper, so the listener may be called off
        // the main thread.
        mContentObserver = new SettingContentObserver(null);
    }

    @Override
    public void start() {
        synchronized (mLock) {
            if (!mIsStarted) {
                final ContentResolver resolver = mContext.getContentResolver();
                // With true, changes to any URI under CONTENT_URI also notify the observer.
                resolver.registerContentObserver(SettingStore.Setting.CONTENT_URI, true,
                        mContentObserver);
                mIsStarted = true;
            }
        }
    }

    @Override
    public void stop() {
        synchronized (mLock) {
            if (mIsStarted) {
                final ContentResolver resolver = mContext.getContentResolver();
                resolver.unregisterContentObserver(mContentObserver);
                mIsStarted = false;
            }
        }
    }
}
