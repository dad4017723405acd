/*
 * Runs a background Android service that tracks device conditions and feeds photo-analysis work
 * into two MessageHandler queues: a background queue at minimum thread priority and a foreground
 * queue at normal priority. System broadcasts and start commands update the shared
 * PhotoAnalyzerProcessState (battery, storage, media scanner, screen, user activity and service
 * state). When a change leaves background processing available, sendBootMessage posts to a
 * main-thread Handler, which puts a BootMessage on the background queue unless one is already
 * outstanding. Power-connected and screen-off events queue an ImageForcedSequence while a partial
 * wake lock is held. Bound clients get a face recognition, similar-face or progress-observer
 * binder chosen by the bind action. Four sets track outstanding messages per kind:
 * MessageObserverHandler.endMessage empties them, and onCreate must build them before any other
 * callback runs.
 */
package com.velnenor.photoanalyzer.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.RemoteException;

import com.velnenor.photoanalyzer.control.ControlManager;
import com.velnenor.photoanalyzer.message.BootMessage;
import com.velnenor.photoanalyzer.message.BootMessageStatus;
import com.velnenor.photoanalyzer.message.DefaultFgMessageStatus;
import com.velnenor.photoanalyzer.message.Message;
import com.velnenor.photoanalyzer.message.MessageHandler;
import com.velnenor.photoanalyzer.message.MessageHandlerFactory;
import com.velnenor.photoanalyzer.message.MessageIdGenerator;
import com.velnenor.photoanalyzer.message.MessageObserver;
import com.velnenor.photoanalyzer.message.PowerConnectedMessage;
import com.velnenor.photoanalyzer.message.PowerConnectionMessageStatus;
import com.velnenor.photoanalyzer.message.RequestFaceRecognitionMessage;
import com.velnenor.photoanalyzer.message.RequestFaceRecognitionPrepareMessage;
import com.velnenor.photoanalyzer.message.RequestFaceRecognitionReleaseMessage;
import com.velnenor.photoanalyzer.message.RequestSimilarFaceIdMessage;
import com.velnenor.photoanalyzer.message.RequestSimilarFaceReleaseMessage;
import com.velnenor.photoanalyzer.sequence.BootSequence;
import com.velnenor.photoanalyzer.sequence.FaceDetectionSequence;
import com.velnenor.photoanalyzer.sequence.ImageForcedSequence;
import com.velnenor.photoanalyzer.sequence.SimilarFaceDetectionSequence;
import com.velnenor.photoanalyzer.service.PhotoAnalyzerProcessState.BatteryChargingState;
import com.velnenor.photoanalyzer.service.PhotoAnalyzerProcessState.BatteryState;
import com.velnenor.photoanalyzer.service.PhotoAnalyzerProcessState.ScreenState;
import com.velnenor.photoanalyzer.service.PhotoAnalyzerProcessState.ServiceState;
import com.velnenor.photoanalyzer.service.PhotoAnalyzerProcessState.StorageState;
import com.velnenor.photoanalyzer.util.ResourceUtil;
import com.velnenor.photoanalyzer.util.Utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PhotoAnalyzerService extends Service {

    private static final String SUB_TAG = "[PhotoAnalyzerService]";

    /**
     * Compared with the scheme-specific part of the package: URI in the data-cleared receiver, so
     * clearing this package's data leads to a boot request.
     */
    private static final String CONTACTS_PROVIDER_PACKAGE = "com.android.providers.contacts";

    /**
     * The what code of the only message iBootMessageHandler acts on; any other code reaches the
     * default branch and is ignored.
     */
    private static final int SEND_BOOT_MESSAGE = 1;

    /**
     * Built in onCreate from the process state and the background queue, so the controls it
     * creates put their work on that queue.
     */
    private ControlManager iControlManager = null;
    /**
     * Shared state read by every MessageStatus built in this class (BootMessageStatus,
     * PowerConnectionMessageStatus), so each status decides from the same current values.
     */
    private PhotoAnalyzerProcessState iProcessState = null;

    /**
     * One receiver instance registered under four separate filters (media, media scanner, battery,
     * storage); a single unregisterReceiver in onDestroy removes all of them.
     */
    private BroadcastReceiver iSystemEventReceiver = null;
    private BroadcastReceiver iDataClearedReceiver = null;
    private BroadcastReceiver iRequestReceiver = null;
    private BroadcastReceiver mScreenStatusReceiver = null;
    private BroadcastReceiver mUserSwitchReceiver = null;

    /**
     * Created lazily by the first registerObserver call and dropped, with all its observers, when
     * a BIND_PHOTO_ANALYZER client unbinds.
     */
    private RemoteAnalysisProgressControl mRemotePhotoAnalyzerControl = null;

    private MessageHandler mBgMessageHandler = null;
    private MessageHandler mFgMessageHandler = null;

    /**
     * A null value means this service holds no lock; acquirePowerWakeLock and releasePowerWakeLock
     * are synchronized on the service, so they never race over this field.
     */
    private WakeLock mPowerWakeLock = null;

    /**
     * These sets hold the messages still queued or running, so they can be cancelled and counted.
     * Code that iterates them synchronizes on the set itself, as Collections.synchronizedSet
     * requires. Power-connected and boot work is added only while its set is empty, so each kind
     * has at most one message outstanding.
     */
    private Set<Message> mRequestedPowerConnection = null;
    private Set<Message> mRequestedFaceDetection = null;
    private Set<Message> mRequestedSimilarDetection = null;
    private Set<Message> mRequestBootMessage = null;

    private MessageObserverHandler mMessageObserver = null;

    /**
     * Replaced on every prepare, handed to the release message on unbind and then set to null. A
     * recognition request uses whatever instance is current when it is queued.
     */
    private FaceDetectionSequence mFaceDetectionSequence = null;
    /**
     * Created by the first similar-face request, then released and set to null when that client
     * unbinds.
     */
    private SimilarFaceDetectionSequence mSimilarFaceDetectionSequence = null;

    /**
     * The bind action picks the binder. An unknown or missing action returns null, so the bind
     * gets no interface. Each face recognition bind also queues a fresh prepare step.
     */
    @Override
    public IBinder onBind(Intent intent) {

        IBinder binder = null;

        final String action = intent.getAction();
        if ("com.velnenor.photoanalyzer.intent.action.BIND_FACE_RECOGNITION".equals(action)) {
            // Start face recognition.
            requestFaceRecognitionPrepare();

            binder = mRemoteRecognitionBinder;

        } else if ("com.velnenor.photoanalyzer.intent.action.BIND_SEARCH_SIMILAR_FACE".equals(action)) {
            binder = mSimilarFaceRecognition;
        } else if ("com.velnenor.photoanalyzer.intent.action.BIND_PHOTO_ANALYZER".equals(action)) {
            binder = mRemotePhotoAnalyzer;
        }

        return binder;
    }

    /**
     * Builds a new detection sequence and queues its prepare message on the foreground queue. The
     * work runs under the set's lock, so requestFaceRecognition, which takes the same lock, never
     * reads the sequence while it is being swapped.
     */
    private void requestFaceRecognitionPrepare() {
        synchronized (mRequestedFaceDetection) {
            mFaceDetectionSequence = new FaceDetectionSequence(getApplicationContext());

            Message faceRecognitionPrepareMessage =
                    new RequestFaceRecognitionPrepareMessage(mFaceDetectionSequence,
                                                             MessageIdGenerator.newId(),
                                                             new DefaultFgMessageStatus());
            mFgMessageHandler.put(faceRecognitionPrepareMessage);
            mRequestedFaceDetection.add(faceRecognitionPrepareMessage);

        }

    }

    /**
     * onUnbind returns true, so later binds arrive here instead of onBind. Face recognition is
     * prepared again because its unbind released the previous sequence.
     */
    @Override
    public void onRebind(Intent intent) {
        final String action = intent.getAction();
        if ("com.velnenor.photoanalyzer.intent.action.BIND_FACE_RECOGNITION".equals(action)) {
            // Start face recognition.
            requestFaceRecognitionPrepare();
        }
    }

    /**
     * Cancels the outstanding work for the action being unbound and, for the two recognition
     * kinds, queues a release of their sequence.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        final String action = intent.getAction();
        if ("com.velnenor.photoanalyzer.intent.action.BIND_FACE_RECOGNITION".equals(action)) {
            // Every tracked face message is cancelled and dropped before the release is queued, so
            // no pending request runs against a released sequence.
            synchronized (mRequestedFaceDetection) {
                for (Iterator<Message> itr = mRequestedFaceDetection.iterator(); itr.hasNext();) {
                    Message message = itr.next();

                    mFgMessageHandler.cancel(message);
                    itr.remove();
                }
            }

            // The release message captures the current sequence before the field is nulled; the
            // next bind or rebind creates a new one.
            Message faceRecognitionReleaseMessage =
                    new RequestFaceRecognitionReleaseMessage(mFaceDetectionSequence,
                                                             MessageIdGenerator.newId(),
                                                             new DefaultFgMessageStatus());
            mFgMessageHandler.put(faceRecognitionReleaseMessage);
            mFaceDetectionSequence = null;

        } else if ("com.velnenor.photoanalyzer.intent.action.BIND_SEARCH_SIMILAR_FACE".equals(action)) {
            synchronized (mRequestedSimilarDetection) {
                for (Iterator<Message> itr = mRequestedSimilarDetection.iterator(); itr.hasNext();) {
                    Message message = itr.next();
                    // Similar-face messages are both removed from the queue and cancelled, which
                    // covers messages that are still waiting as well as one already running.
                    mFgMessageHandler.remove(message);
                    mFgMessageHandler.cancel(message);
                    itr.remove();
                }
            }
            // Release is queued only when a request created a sequence; a client that bound
            // without sending any request has nothing to release.
            if (mSimilarFaceDetectionSequence != null) {
                Message similarFaceReleaseMessage =
                        new RequestSimilarFaceReleaseMessage(mSimilarFaceDetectionSequence,
                                                             MessageIdGenerator.newId(),
                                                             new DefaultFgMessageStatus());
                mFgMessageHandler.put(similarFaceReleaseMessage);
                mSimilarFaceDetectionSequence = null;
            }
        } else if ("com.velnenor.photoanalyzer.intent.action.BIND_PHOTO_ANALYZER".equals(action)) {
            // Unregisters every observer and drops the control; a later registerObserver creates a
            // new one.
            if (mRemotePhotoAnalyzerControl != null) {
                mRemotePhotoAnalyzerControl.unregisterAllObserver();
                mRemotePhotoAnalyzerControl = null;
            }
        }

        super.onUnbind(intent);

        // Returning true asks the system to call onRebind for the next client that binds.
        return true;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // The process state must exist before the receivers below, since their setup and callbacks
        // read and write it.
        this.iProcessState = new PhotoAnalyzerProcessState();
        // The battery threshold and the background setting come from the initial_value resource.
        Map<String, Integer> initialEntry = ResourceUtil.getInitialEntry(this);
        iProcessState.updateBatteryPowerThreshold(
                initialEntry.get(ResourceUtil.KEY_BATTERY_POWER_THRESHOLD));
        iProcessState.updateSetting(initialEntry.get(ResourceUtil.KEY_BACKGROUND_PROCESS_SETTING));
        // On Jelly Bean and earlier, and on an emulator, the user is taken as active. Otherwise
        // ActivityManager reports whether the user owning this process is running.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            this.iProcessState.updateUserActiveState(true);
        } else {
            final boolean userActiveState;
            if (Utils.isEmulator()) {
                userActiveState = true;
            } else {
                ActivityManager activityManager =
                        (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
                int userId = android.os.Process.myUserHandle().getIdentifier();
                userActiveState = activityManager.isUserRunning(userId);
            }
            this.iProcessState.updateUserActiveState(userActiveState);
        }

        // The sets are created before the handlers start, because the shared observer removes from
        // them whenever a message ends.
        mRequestedPowerConnection = Collections.synchronizedSet(new HashSet<Message>());
        mRequestedFaceDetection = Collections.synchronizedSet(new HashSet<Message>());
        mRequestedSimilarDetection = Collections.synchronizedSet(new HashSet<Message>());
        mRequestBootMessage = Collections.synchronizedSet(new HashSet<Message>());

        mMessageObserver = new MessageObserverHandler();

        // Background work runs at Thread.MIN_PRIORITY and foreground work at NORM_PRIORITY. Both
        // queues share one observer and are started before the controls receive the background
        // queue.
        mBgMessageHandler = MessageHandlerFactory.create(Thread.MIN_PRIORITY);
        mBgMessageHandler.addObserver(mMessageObserver);
        mBgMessageHandler.start();
        mFgMessageHandler = MessageHandlerFactory.create(Thread.NORM_PRIORITY);
        mFgMessageHandler.addObserver(mMessageObserver);
        mFgMessageHandler.start();

        //Create the controls
        iControlManager = new ControlManager();
        iControlManager.createControls(getApplicationContext(), iProcessState, mBgMessageHandler);

        //Register the system event receiver
        registerSystemEventReceiver();

        //Register data clear intent receiver
        registerDataClearReceiver();

        //Register screen state listener
        registerScreenStatusReceiver();

        registerUserSwitchReceiver();

        //Inform the observers that the service is started.
        iProcessState.notifyObserver();
    }

    @Override
    public void onDestroy() {
        // STOPPED is set first, so status checks made while the rest of teardown runs see the
        // service as stopped.
        if (iProcessState != null) {
            iProcessState.updateServiceState(ServiceState.STOPPED);
        }

        // Released before the queues are disposed, since disposing ends the power-connected work
        // whose callback would otherwise release it.
        releasePowerWakeLock();

        if (iSystemEventReceiver != null) {
            unregisterReceiver(iSystemEventReceiver);
            iSystemEventReceiver = null;
        }

        if (iDataClearedReceiver != null) {
            unregisterReceiver(iDataClearedReceiver);
            iDataClearedReceiver = null;
        }

        if (iRequestReceiver != null) {
            unregisterReceiver(iRequestReceiver);
            iRequestReceiver = null;
        }

        if (mScreenStatusReceiver != null) {
            unregisterReceiver(mScreenStatusReceiver);
            mScreenStatusReceiver = null;
        }

        if (mUserSwitchReceiver != null) {
            unregisterReceiver(mUserSwitchReceiver);
            mUserSwitchReceiver = null;
        }

        // The queues are disposed before the tracking sets are cleared, and the final
        // notifyObserver reports the STOPPED state.
        mFgMessageHandler.dispose();
        mBgMessageHandler.dispose();

        mRequestedPowerConnection.clear();
        mRequestedFaceDetection.clear();
        mRequestedSimilarDetection.clear();
        mRequestBootMessage.clear();

        if (iProcessState != null) {
            iProcessState.notifyObserver();
        }

        super.onDestroy();
    }

    /**
     * Dispatches on the start action. A null intent does nothing, and START_NOT_STICKY means the
     * system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();

            if ("com.velnenor.photoanalyzer.intent.action.REQUEST_PHOTO_ANALYSIS".equals(action)
                || "com.velnenor.photoanalyzer.intent.action.REQUEST_BOOT_SEQUENCE".equals(action)) {
                // Only INITIAL is moved to RUNNING. A request in any other state leaves it as is.
                if (iProcessState.getServiceState() == ServiceState.INITIAL) {
                    this.iProcessState.updateServiceState(ServiceState.RUNNING);
                }

                // Start the boot sequence.
                if (iProcessState.isBackgroundProcessAvailable()) {
                    sendBootMessage();
                }
            }else if ("com.velnenor.photoanalyzer.intent.action.POWER_CONNECTED".equals(action)) {
                // Charging is taken from the action itself rather than read from the battery. The
                // screen state is read now because power work depends on both values.
                iProcessState.updateBatteryChargingState(BatteryChargingState.CHARGING);
                iProcessState.updateScreenState(getScreenState());

                // Uses the same kind of status the queued PowerConnectedMessage carries, so the
                // check here and the queue's own check read the same conditions.
                PowerConnectionMessageStatus status = new PowerConnectionMessageStatus(iProcessState);

                if (status.isAvailable()) {
                    // The wake lock is taken before the work is queued. It is released by
                    // PowerConnectedSequenceCallback.onComplete, by POWER_DISCONNECTED or by
                    // screen on.
                    acquirePowerWakeLock();
                    requestPowerConnected();
                }
            } else if ("com.velnenor.photoanalyzer.intent.action.POWER_DISCONNECTED".equals(action)) {
                // Pending power-connected work is cancelled before the charging state becomes
                // NOT_CHARGING and the lock is released.
                requestPowerDisconnected();

                // The order matters: pending messages are removed first, and only then does the
                // state say NOT_CHARGING and the wake lock go.
                iProcessState.updateBatteryChargingState(BatteryChargingState.NOT_CHARGING);
                releasePowerWakeLock();

            } else {
                // Any other action, including none, only moves the service from INITIAL to
                // RUNNING.
                if (iProcessState.getServiceState() == ServiceState.INITIAL) {
                    this.iProcessState.updateServiceState(ServiceState.RUNNING);
                }
            }

        }

        return START_NOT_STICKY;

    }

    /**
     * SCREEN_ON when the screen is on, SCREEN_OFF when it is off.
     */
    private int getScreenState() {
        // Defaults to SCREEN_ON and switches to SCREEN_OFF only when the power manager reports the
        // screen is not on.
        int screenState = ScreenState.SCREEN_ON;
        if (!isScreenOn(getApplicationContext())) {
            screenState = ScreenState.SCREEN_OFF;
        }
        return screenState;
    }

    /**
     * Obtains the screen state from the power manager
     *
     * @param ctx
     *            Context
     * @return boolean
     */
    @SuppressWarnings("deprecation")
    private boolean isScreenOn(final Context ctx) {
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }

    /**
     * Does nothing while a lock is held, so repeated acquire calls leave exactly one lock, which a
     * single release ends. The lock is tagged with the package name.
     */
    private synchronized void acquirePowerWakeLock() {
        if (mPowerWakeLock == null) {
            PowerManager powerManager =
                    (PowerManager) getSystemService(Context.POWER_SERVICE);
            mPowerWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                                      getPackageName());
            mPowerWakeLock.acquire();
        }
    }

    /**
     * Obtains the battery power from the supplied intent.
     *
     * @param aIntent
     *            Intent
     * @return int
     */
    private int getBatteryPowerFromIntent(final Intent aIntent) {
        // The raw level is scaled to a percentage with integer division. For example, level 45
        // with scale 200 gives 4500 / 200 = 22. With no extras, the level defaults to 0 and the
        // scale to 100, giving 0.
        int level = aIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = aIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

        return level * 100 / scale;
    }

    /**
     * Obtains the internal Storage from the supplied intent.
     *
     * @param aIntent
     *            Intent
     * @return int
     */
    private int getInternalStorageFromIntent(final Intent aIntent) {
        // Only ACTION_DEVICE_STORAGE_LOW yields LOW. Any other action yields OK.
        int currentState = StorageState.OK;
        // Only ACTION_DEVICE_STORAGE_LOW yields LOW, so a null or unrelated action counts as OK.
        String action = aIntent.getAction();

        if (Intent.ACTION_DEVICE_STORAGE_LOW.equals(action)) {
            currentState = StorageState.LOW;
        } else if (Intent.ACTION_DEVICE_STORAGE_OK.equals(action)) {
            currentState = StorageState.OK;
        }
        return currentState;
    }

    /**
     * Passing a null receiver returns the sticky ACTION_BATTERY_CHANGED intent without registering
     * anything. Both CHARGING and FULL count as charging.
     */
    private boolean isBatteryCharging() {
        boolean isCharging = false;
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryIntent = registerReceiver(null, ifilter);
        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL);
        return isCharging;
    }

    /**
     * Applies the same CHARGING-or-FULL test to an intent already in hand, with no sticky lookup.
     */
    private boolean isBatteryCharging(Intent aIntent) {
        boolean isCharging = false;

        int status = aIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                      status == BatteryManager.BATTERY_STATUS_FULL);
        return isCharging;
    }

    /**
     * Register for system battery events.
     */
    private Intent registerBatteryFilter() {
        // ACTION_BATTERY_CHANGED is sticky, so registering returns its last broadcast, which the
        // caller uses to seed the battery level.
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        iFilter.addAction(Intent.ACTION_BATTERY_LOW);
        return registerReceiver(iSystemEventReceiver, iFilter);
    }

    /**
     * Register for system data clear events.
     */
    private void registerDataClearReceiver() {
        if (iDataClearedReceiver == null) {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // For ACTION_PACKAGE_DATA_CLEARED the data is a package: URI, and its
                    // scheme-specific part is the package name. A missing URI or name is ignored.
                    Uri uri = intent.getData();
                    if (uri != null) {

                        String packageName = uri.getSchemeSpecificPart();

                        if (packageName != null) {

                            if (CONTACTS_PROVIDER_PACKAGE.equals(packageName)) {
                                if (iProcessState.isBackgroundProcessAvailable()) {
                                    sendBootMessage();
                                }

                            }
                        }
                    }
                }
            };

            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_PACKAGE_DATA_CLEARED);
            // The package scheme must be declared, because an intent that carries data matches
            // only a filter that names its scheme.
            iFilter.addDataScheme("package");
            registerReceiver(receiver, iFilter);

            iDataClearedReceiver = receiver;

        }
    }

    /**
     * Register for media events.
     */
    private void registerMediaFilter() {
        // Media intents carry a file: URI, so the filter declares the file scheme in order to
        // match them.
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        iFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        iFilter.addDataScheme("file");
        registerReceiver(iSystemEventReceiver, iFilter);
    }

    /**
     * Register for media scanned events.
     */
    private void registerMediaScannerFilter() {
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        iFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        // The scanner intents also carry a file: URI, so this filter needs the scheme for the same
        // reason as the media filter.
        iFilter.addDataScheme("file");
        registerReceiver(iSystemEventReceiver, iFilter);
    }

    /**
     * Register for internal storage events.
     */
    private Intent registerStorageFilter() {
        // Registering returns the last sticky storage intent, if any. The caller does not use it,
        // so the storage state changes only when a broadcast arrives.
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_DEVICE_STORAGE_LOW);
        iFilter.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
        return registerReceiver(iSystemEventReceiver, iFilter);
    }

    /**
     * Register for system events (media, media scanner, battery and storage).
     */
    private void registerSystemEventReceiver() {

        // The null check keeps repeated calls from registering the receiver more than once.
        if (iSystemEventReceiver == null) {

            iSystemEventReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(final Context aContext, final Intent aIntent) {
                    String action = aIntent.getAction();

                    // A battery change first updates the level and may request a boot. It then
                    // queues power-connected work if the status allows. Unlike the other paths, no
                    // wake lock is taken here.
                    if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                        batteryChanged(aIntent);

                        PowerConnectionMessageStatus status =
                                new PowerConnectionMessageStatus(iProcessState);
                        if (status.isAvailable()) {
                            requestPowerConnected();
                        }

                    } else if (Intent.ACTION_BATTERY_LOW.equals(action)) {
                    } else if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)
                               || Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
                        // Scanner start and finish both lead to a fresh query of the scanner
                        // state, so the action itself is never used as the state.
                        mediaScannerStatusChanged();
                    } else if (Intent.ACTION_DEVICE_STORAGE_LOW.equals(action)
                               || Intent.ACTION_DEVICE_STORAGE_OK.equals(action)) {
                        // Receives either storage action; internalStorageChanged maps it to LOW or
                        // OK and acts only when the state changes.
                        internalStorageChanged(aIntent);
                    }
                }
            };

            // The media filter's events reach onReceive, but no branch there handles media
            // actions.
            registerMediaFilter();
            registerMediaScannerFilter();

            // Handle the results of the battery filter immediately when
            // registering it.
            Intent batteryIntent = registerBatteryFilter();
            if (batteryIntent != null) {
                int batteryPower = getBatteryPowerFromIntent(batteryIntent);
                // This call only sets the level. No boot request is made here, unlike in
                // batteryChanged.
                iProcessState.updateBatteryPower(batteryPower);
            }

            registerStorageFilter();
        }
    }

    /**
     * Screen off may start power-connected work under a wake lock, and screen on cancels it. This
     * is how the same work follows the screen as well as the charger.
     */
    private void registerScreenStatusReceiver() {
        if (mScreenStatusReceiver == null) {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    if(action == null) {
                        return;
                    } else if(action.equals(Intent.ACTION_SCREEN_OFF)) {
                        // No power broadcast comes with screen off, so the charging state is read
                        // from the sticky battery intent before the availability check.
                        iProcessState.updateBatteryChargingState(getBatteryChargingState());
                        iProcessState.updateScreenState(ScreenState.SCREEN_OFF);

                        PowerConnectionMessageStatus status =
                                new PowerConnectionMessageStatus(iProcessState);

                        if (status.isAvailable()) {
                            acquirePowerWakeLock();
                            requestPowerConnected();
                        }
                    } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                        // Pending power work is cancelled before the state says SCREEN_ON and the
                        // lock is released, the same order as POWER_DISCONNECTED.
                        requestPowerDisconnected();
                        iProcessState.updateScreenState(ScreenState.SCREEN_ON);
                        releasePowerWakeLock();
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);

            registerReceiver(receiver, intentFilter);
            mScreenStatusReceiver = receiver;
        }
    }

    /**
     * CHARGING when charging or full, NOT_CHARGING otherwise.
     */
    private int getBatteryChargingState() {
        // Defaults to NOT_CHARGING and switches to CHARGING only when the sticky battery intent
        // reports charging or full.
        int state = BatteryChargingState.NOT_CHARGING;
        if (isBatteryCharging()) {
            state = BatteryChargingState.CHARGING;
        }
        return state;

    }

    /**
     * Registers only on API levels above Jelly Bean, and registers once because of the null check.
     */
    private void registerUserSwitchReceiver() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            if (mUserSwitchReceiver == null) {

                BroadcastReceiver receiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {

                        String action = intent.getAction();
                        if (Intent.ACTION_USER_FOREGROUND.equals(action)) {

                            iProcessState.updateUserActiveState(true);
                            // Held background work resumes, as on the other state changes.
                            if (iProcessState.isBackgroundProcessAvailable()) {
                                sendBootMessage();
                            }

                        } else if (Intent.ACTION_USER_BACKGROUND.equals(action)) {

                            // Becoming a background user only clears the flag. Work already queued
                            // is not cancelled here; the status objects read the flag.
                            iProcessState.updateUserActiveState(false);
                        }
                    }
                };

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_USER_FOREGROUND);
                intentFilter.addAction(Intent.ACTION_USER_BACKGROUND);

                registerReceiver(receiver, intentFilter);
                mUserSwitchReceiver = receiver;
            }
        }
    }

    /**
     * Does nothing when no lock is held, so the several release paths (disconnect, screen on,
     * completion, destroy) can all call it in any order.
     */
    private synchronized void releasePowerWakeLock() {
        if (mPowerWakeLock != null) {
            mPowerWakeLock.release();
            mPowerWakeLock = null;
        }
    }

    /**
     * Any pending SEND_BOOT_MESSAGE is removed first, so a burst of state changes becomes one
     * post. The handler then adds a BootMessage only if none is outstanding.
     */
    private void sendBootMessage() {
        iBootMessageHandler.removeMessages(SEND_BOOT_MESSAGE);
        android.os.Message message = iBootMessageHandler.obtainMessage(SEND_BOOT_MESSAGE);
        iBootMessageHandler.sendMessage(message);
    }

    /**
     *
     * @param aBatteryIntent Intent or null
     */
    void batteryChanged(final Intent aBatteryIntent) {

        // A null intent compares against NOT_GOOD. Otherwise updateBatteryPower sets the new
        // state, which is read back.
        int formerState = iProcessState.getBatteryState();
        int currentState = BatteryState.NOT_GOOD;
        if (aBatteryIntent != null) {
            //Check battery percentage
            int batteryPower = getBatteryPowerFromIntent(aBatteryIntent);

            iProcessState.updateBatteryPower(batteryPower);

            currentState = iProcessState.getBatteryState();

        }

        if (formerState != currentState) {

            if (iProcessState.isBackgroundProcessAvailable()) {
                sendBootMessage();
            }
        }
    }

    /**
     * Passed with each PowerConnectedMessage, so the wake lock taken for power-connected work is
     * released when that work completes.
     */
    private class PowerConnectedSequenceCallback implements PowerConnectedMessage.PowerConnectedCallback {

        @Override
        public void onComplete() {

            releasePowerWakeLock();

        }

    }

    /**
     * Cancels and drops every tracked face message whose id equals the request id. Several matches
     * are all removed, and an unknown id changes nothing.
     */
    void cancelRequestedFaceRecognition(final String aRequestId) {
        synchronized (mRequestedFaceDetection) {
            for (Iterator<Message> itr = mRequestedFaceDetection.iterator(); itr.hasNext();) {
                Message message = itr.next();
                if (aRequestId.equals(message.getMessageId())) {
                    mFgMessageHandler.cancel(message);
                    itr.remove();
                }
            }
        }
    }

    /**
     * Same matching as cancelRequestedFaceRecognition, but also removes each match from the
     * foreground queue before cancelling it.
     */
    void cancelRequestedSimilarFaceDetection(final String aRequestId) {
        synchronized (mRequestedSimilarDetection) {
            for (Iterator<Message> itr = mRequestedSimilarDetection.iterator(); itr.hasNext();) {
                Message message = itr.next();
                if (aRequestId.equals(message.getMessageId())) {
                    mFgMessageHandler.remove(message);
                    mFgMessageHandler.cancel(message);
                    itr.remove();
                }
            }
        }
    }

    /**
     *
     * @param aIntent storage intent
     */
    void internalStorageChanged(final Intent aIntent) {

        int formerState = iProcessState.getStorageState();
        int currentState = getInternalStorageFromIntent(aIntent);

        if (formerState != currentState) {
            iProcessState.updateStorageState(currentState);
            if (iProcessState.isBackgroundProcessAvailable()) {
                sendBootMessage();
            }
        }
    }

    /**
     * Queries whether the media scanner is scanning now, instead of trusting the broadcast. The
     * state is stored, and a boot may be requested, only on a change.
     */
    void mediaScannerStatusChanged() {

        int formerState = iProcessState.getMediaScannerState();
        int currentState = PhotoAnalyzerProcessState.isMediaScannerScanning(this);

        if (formerState != currentState) {
            iProcessState.updateMediaScannerState(currentState);
            if (iProcessState.isBackgroundProcessAvailable()) {
                sendBootMessage();
            }
        }
    }

    /**
     * The client's request id becomes the message id, which cancelRequestedSimilarFaceDetection
     * matches against. The sequence is created on first use and shared by later requests until
     * unbind.
     */
    void requestSearchSimilarFaces(final String aRequestId, int[] aTargetFaces, int[] aExceptedFaces, IRemoteSimilarFaceCallback aCallback) {

        if (mSimilarFaceDetectionSequence == null) {
            mSimilarFaceDetectionSequence = new SimilarFaceDetectionSequence(getApplicationContext());
        }

        Message message = new RequestSimilarFaceIdMessage(mSimilarFaceDetectionSequence,
                aTargetFaces, aExceptedFaces, aCallback, aRequestId, new DefaultFgMessageStatus());

        mFgMessageHandler.put(message);
        mRequestedSimilarDetection.add(message);

    }

    /**
     * Queues power-connected work only when none is outstanding. Once endMessage removes the
     * message, the next call may queue another.
     */
    void requestPowerConnected() {

        if (mRequestedPowerConnection.size() == 0) {
            String messageId = MessageIdGenerator.newId();
            PowerConnectedSequenceCallback sequenceCallback =
                    new PowerConnectedSequenceCallback();

            ImageForcedSequence sequence = new ImageForcedSequence(getApplicationContext());

            // The message carries its own PowerConnectionMessageStatus over the shared state, so
            // it reads the conditions as they stand when the queue acts on it.
            Message message =
                    new PowerConnectedMessage(sequence, sequenceCallback, messageId,
                            new PowerConnectionMessageStatus(iProcessState));

            mBgMessageHandler.put(message);

            mRequestedPowerConnection.add(message);
        }
    }

    /**
     * Removes each tracked power message from the background queue, cancels it and drops it, all
     * under the set's lock so the iteration is not disturbed.
     */
    void requestPowerDisconnected() {
        synchronized (mRequestedPowerConnection) {
            for (Iterator<Message> itr = mRequestedPowerConnection.iterator(); itr.hasNext();) {
                Message message = itr.next();
                mBgMessageHandler.remove(message);
                mBgMessageHandler.cancel(message);

                itr.remove();
            }
        }
    }

    /**
     * Its methods are called through the AIDL stub on binder threads, which is why they lock the
     * shared set rather than relying on the main thread.
     */
    private final IBinder mRemoteRecognitionBinder = new IRemoteFaceRecognition.Stub() {

        @Override
        public void requestFaceRecognition(FaceRecognitionParam param,
                IRemoteFaceRecognitionCallback callback) throws RemoteException {

            // The caller's UUID becomes the message id, which cancel() later matches. Without a
            // param, a new id is generated, which the caller cannot know.
            String requestUuid;
            if (param != null) {
                requestUuid = param.mRequestUuid;
            } else {
                requestUuid = MessageIdGenerator.newId();
            }

            synchronized (mRequestedFaceDetection) {

                // Uses the sequence created by the latest prepare; if none has been prepared, the
                // field is null at this point.
                Message message =
                        new RequestFaceRecognitionMessage(mFaceDetectionSequence, param,
                                                          requestUuid, callback,
                                                          new DefaultFgMessageStatus());

                mFgMessageHandler.put(message);
                mRequestedFaceDetection.add(message);

            }
        }

        @Override
        public void cancel(String requestUuid) throws RemoteException {

            // Delegates to the service method, which matches on message id, so only requests
            // queued with this UUID are cancelled.
            cancelRequestedFaceRecognition(requestUuid);
        }

    };

    private final IBinder mSimilarFaceRecognition = new IRemoteSimilarFaceRecognition.Stub() {

        @Override
        public void cancelRequest(String requestId) {
            // Cancels by the same id the client passed to requestSearchSimilarFaces.
            cancelRequestedSimilarFaceDetection(requestId);
        }

        @Override
        public void requestSearchSimilarFaces(String requestId,
                                              int[] targetFaces,
                                              int[] exceptedFaces,
                                              IRemoteSimilarFaceCallback aCallback)
                throws RemoteException {

            // Calls the outer method explicitly, since the stub declares a method with the same
            // name and signature.
            PhotoAnalyzerService.this.requestSearchSimilarFaces(requestId, targetFaces, exceptedFaces, aCallback);

        }
    };

    private final IBinder mRemotePhotoAnalyzer = new IRemotePhotoAnalyzer.Stub() {

        // Synchronized on the stub, so register and unregister never interleave. A null observer
        // throws IllegalArgumentException, while a missing control ignores the call.
        @Override
        public synchronized void unregisterObserver(
                IRemoteAnalysisProgressObserver observer) throws RemoteException {

            if (observer != null) {
                if (mRemotePhotoAnalyzerControl != null) {
                    mRemotePhotoAnalyzerControl.unregisterObserver(observer);
                }
            } else {
                throw new IllegalArgumentException("IRemoteAnalysisProgressObserver is null.");
            }
        }

        // Creates the control on the first registration. A null observer throws
        // IllegalArgumentException and creates no control.
        @Override
        public synchronized void registerObserver(
                IRemoteAnalysisProgressObserver observer) throws RemoteException {

            if (observer != null) {
                if (mRemotePhotoAnalyzerControl == null) {
                    mRemotePhotoAnalyzerControl =
                            new RemoteAnalysisProgressControl(getApplicationContext());
                }

                mRemotePhotoAnalyzerControl.registerObserver(observer);
            } else {
                throw new IllegalArgumentException("IRemoteAnalysisProgressObserver is null.");
            }

        }
    };

    /**
     * Bound to the looper of the thread that constructs the service, so every boot request runs in
     * order on that thread no matter which thread called sendBootMessage.
     */
    private Handler iBootMessageHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {

            switch (msg.what) {
            case SEND_BOOT_MESSAGE:
                // At most one BootMessage is outstanding. Its removal in endMessage is what lets
                // the next request add a new one.
                if (mRequestBootMessage.size() == 0) {
                    BootSequence bootSequence = new BootSequence(getApplicationContext());
                    Message bootMessage =
                            new BootMessage(bootSequence, MessageIdGenerator.newId(),
                                            new BootMessageStatus(iProcessState));

                    mBgMessageHandler.put(bootMessage);
                    mRequestBootMessage.add(bootMessage);
                }
                break;

            default:
                break;
            }

        }
    };

    /**
     * Shared by both queues. Only the end of a message is acted on; start and suspend change
     * nothing.
     */
    private class MessageObserverHandler implements MessageObserver {

        @Override
        public void startMessage(Message message) {

        }

        @Override
        public void suspendMessage(Message message) {

        }

        @Override
        public void endMessage(Message message) {

            // The message is removed from all four sets, because the observer does not know its
            // kind. A set that does not hold it is left unchanged. This frees the size checks for
            // power and boot work.
            mRequestedPowerConnection.remove(message);
            mRequestedSimilarDetection.remove(message);
            mRequestedFaceDetection.remove(message);
            mRequestBootMessage.remove(message);

        }

    }

}
