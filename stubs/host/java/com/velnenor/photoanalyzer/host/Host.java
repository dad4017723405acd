/*
 * Stand-in for the device around the photo analyzer under Robolectric: it registers the media-store
 * and contacts stand-ins, mounts the external storage as the primary volume and an SD card as a
 * second, removable one, keeps a sticky battery broadcast, puts photos into the media store, starts
 * the service as the system would, and waits for the service's own threads while running the main
 * looper.
 */
package com.velnenor.photoanalyzer.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.velnenor.photoanalyzer.service.PhotoAnalyzerService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

public final class Host {

    public static final String ACTION = "com.velnenor.photoanalyzer.intent.action.";

    /**
     * One storage root under target/ for all tests of a run: the app keeps storage paths in
     * static fields.
     */
    private static File sRoot;
    private static File sCard;

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Registers the stand-ins and mounts the primary volume (described as the system's internal
     * storage, which is how storage/StorageManagerWrapper knows it) and an SD card as a second,
     * removable volume; then creates the manifest's
     * providers, sends MEDIA_MOUNTED and puts a sticky battery broadcast of the given level.
     */
    public static void boot(int batteryLevel) throws Exception {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        if (sRoot == null) {
            sRoot = Files.createTempDirectory(
                    Files.createDirectories(Paths.get("target").toAbsolutePath()), "storage")
                    .toFile();
        }
        ShadowEnvironment.setExternalStorageDirectory(sRoot.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(sRoot.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String internal = Resources.getSystem().getString(
                Resources.getSystem().getIdentifier("storage_internal", "string", "android"));
        shadowOf(app().getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("primary", sRoot, internal, Process.myUserHandle(),
                        Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
        if (sCard == null) {
            sCard = Files.createTempDirectory(sRoot.toPath().getParent(), "sdcard").toFile();
        }
        String card = Resources.getSystem().getString(
                Resources.getSystem().getIdentifier("storage_sd_card", "string", "android"));
        shadowOf(app().getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("card", sCard, card, Process.myUserHandle(),
                        Environment.MEDIA_MOUNTED).setIsPrimary(false).setIsRemovable(true)
                        .build());
        for (ProviderInfo provider : app().getPackageManager().getPackageInfo(
                app().getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            app().getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
        app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(sRoot)));
        battery(batteryLevel, BatteryManager.BATTERY_STATUS_DISCHARGING);
    }

    public static void battery(int level, int status) {
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
        idle();
    }

    /** The SD card's root. */
    public static File card() {
        return sCard;
    }

    /** Copies a photo into the camera folder and puts it into the media store. */
    public static Uri addImage(File photo) throws IOException {
        return addImage(photo, sRoot);
    }

    /** Copies a photo into the camera folder of a volume and puts it into the media store. */
    public static Uri addImage(File photo, File volume) throws IOException {
        File dcim = new File(volume, Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        File file = new File(dcim, photo.getName());
        Files.copy(photo.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        return app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values);
    }

    public static Intent intent(String action) {
        return new Intent(ACTION + action).setClass(app(), PhotoAnalyzerService.class);
    }

    /** Creates the service and starts it with the given action, as startService would. */
    public static ServiceController<PhotoAnalyzerService> startService(String action) {
        ServiceController<PhotoAnalyzerService> service =
                Robolectric.buildService(PhotoAnalyzerService.class, intent(action)).create();
        service.startCommand(0, 1);
        idle();
        return service;
    }

    /** Hands the service the start requests that others made with startService. */
    public static void deliverStartedServices(ServiceController<PhotoAnalyzerService> service) {
        idle();
        Intent intent;
        int startId = 100;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, ++startId);
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after a minute. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static int count(Uri uri, String selection, String... args) {
        try (Cursor cursor = app().getContentResolver().query(uri, null, selection, args, null)) {
            return cursor == null ? -1 : cursor.getCount();
        }
    }
}
