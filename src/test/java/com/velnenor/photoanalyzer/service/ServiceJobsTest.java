package com.velnenor.photoanalyzer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.ContactsContract;

import com.velnenor.photoanalyzer.host.Host;
import com.velnenor.photoanalyzer.provider.face.FaceRecognitionStore;
import com.velnenor.photoanalyzer.provider.imageextra.ImageExtraStore;
import com.velnenor.photoanalyzer.provider.setting.SettingStore;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

/** Jobs 1 to 5 and 9: the service's background passes under the Robolectric host. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {

    private static final Uri STATUS = FaceRecognitionStore.Images.MetadataStatus.CONTENT_URI;
    private static final Uri INFO = ImageExtraStore.ImagesInfo.EXTERNAL_CONTENT_URI;
    private static final Uri FACES = FaceRecognitionStore.Images.FaceMetadata.CONTENT_URI;
    private static final Uri CLUSTERS = FaceRecognitionStore.Images.Clustering.CONTENT_URI;

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private final List<ServiceController<PhotoAnalyzerService>> mServices = new ArrayList<>();
    private ContentResolver mResolver;

    @Before
    public void setUp() throws Exception {
        Host.boot(50);
        mResolver = Host.app().getContentResolver();
    }

    @After
    public void tearDown() {
        for (ServiceController<PhotoAnalyzerService> service : mServices) {
            service.destroy();
        }
    }

    private ServiceController<PhotoAnalyzerService> start(String action) {
        ServiceController<PhotoAnalyzerService> service = Host.startService(action);
        mServices.add(service);
        return service;
    }

    private void enableAnalysis() {
        ContentValues values = new ContentValues();
        values.put("photo_analysis_enable", 1);
        mResolver.update(SettingStore.Setting.CONTENT_URI, values, null, null);
    }

    /** A JPEG of one drawn person: a skin-toned face with that person's eyes and mouth. */
    private File photo(String name, int person, int x) throws Exception {
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(120, 170, 220));
        g.fillRect(0, 0, 640, 480);
        g.setColor(new Color(226, 174, 138));
        g.fillOval(x, 120, 160, 200);
        g.setColor(person == 0 ? new Color(40, 60, 190) : new Color(30, 130, 50));
        int eye = person == 0 ? 30 : 44;
        g.fillOval(x + eye, 170, 28, 24);
        g.fillOval(x + 130 - eye, 170, 28, 24);
        g.setColor(person == 0 ? new Color(190, 30, 40) : new Color(70, 40, 30));
        g.fillRect(x + 50, person == 0 ? 260 : 250, 60, person == 0 ? 16 : 26);
        g.dispose();
        File file = new File(mTmp.getRoot(), name + ".jpg");
        ImageIO.write(image, "jpg", file);
        return file;
    }

    private int analysed() {
        return Host.count(STATUS, "status = ?", "2");
    }

    /** n images analysed, each with its imagesinfo row. */
    private boolean analysed(int n) {
        return analysed() == n && Host.count(INFO, null) == n;
    }

    @Test
    public void photoAnalysisPassAnalysesEveryImage() throws Exception {
        enableAnalysis();
        long a1 = ContentUris.parseId(Host.addImage(photo("a1", 0, 100)));
        long a2 = ContentUris.parseId(Host.addImage(photo("a2", 0, 380)));
        long b = ContentUris.parseId(Host.addImage(photo("b", 1, 240)));
        start("REQUEST_PHOTO_ANALYSIS");
        Host.await("3 analysed images", () -> analysed(3));

        assertEquals(cluster(a1), cluster(a2));
        assertNotEquals(cluster(a1), cluster(b));
        try (Cursor c = mResolver.query(INFO, new String[] {"meta_data"}, null, null, null)) {
            while (c.moveToNext()) {
                assertTrue(c.getBlob(0).length > 0);
            }
        }
    }

    /** The clustering id of the image's one face. */
    private int cluster(long imageId) {
        try (Cursor c = mResolver.query(FACES, new String[] {"clustering_id"}, "image_id = ?",
                new String[] {String.valueOf(imageId)}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void addedImageOrSettingOnIsAnalysedAndDeletedImageLosesItsRows() throws Exception {
        ContentValues off = new ContentValues();
        off.put("photo_analysis_first_time", -1);
        mResolver.update(SettingStore.Setting.CONTENT_URI, off, null, null);
        start("REQUEST_STANDBY");
        Uri image = Host.addImage(photo("a", 0, 200));
        Thread.sleep(2500);
        assertEquals(0, Host.count(STATUS, null));

        enableAnalysis();
        Host.await("the added image analysed", () -> analysed(1));
        Host.addImage(photo("b", 1, 200));
        Host.await("the second image analysed", () -> analysed(2));

        String[] id = {String.valueOf(ContentUris.parseId(image))};
        assertEquals(1, Host.count(FACES, "image_id = ?", id));
        mResolver.delete(image, null, null);
        Host.await("its rows gone", () -> Host.count(STATUS, null) == 1 && analysed(1));
        assertEquals(0, Host.count(FACES, "image_id = ?", id));
    }

    private void assertCluster(String name, String phonetic, int photoId) {
        Host.await("cluster named " + name, () -> {
            try (Cursor c = mResolver.query(CLUSTERS, null, "face_name = ?", new String[] {name},
                    null)) {
                return c.moveToFirst();
            }
        });
        try (Cursor c = mResolver.query(CLUSTERS, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(phonetic, c.getString(c.getColumnIndexOrThrow("face_phonetic_name")));
            assertEquals(photoId, c.getInt(c.getColumnIndexOrThrow("photo_id")));
        }
    }

    @Test
    public void contactMergeNamesTheClusterOnBootAndOnContactChange() {
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, "Ann Lee");
        contact.put(ContactsContract.Contacts.PHOTO_ID, 7);
        Uri contactUri = mResolver.insert(ContactsContract.Contacts.CONTENT_URI, contact);
        ContentValues cluster = new ContentValues();
        cluster.put("clustering_id", 1);
        cluster.put("contact_id", ContentUris.parseId(contactUri));
        mResolver.insert(CLUSTERS, cluster);

        start("REQUEST_BOOT_SEQUENCE");
        assertCluster("Ann Lee", "Ann Lee", 7);

        contact.put(ContactsContract.Contacts.DISPLAY_NAME, "Ann Smith");
        contact.put(ContactsContract.Contacts.PHONETIC_NAME, "an sumisu");
        contact.put(ContactsContract.Contacts.PHOTO_ID, 8);
        mResolver.update(contactUri, contact, null, null);
        assertCluster("Ann Smith", "an sumisu", 8);
    }

    @Test
    public void chargingPassRunsUnderAWakeLockAndDisconnectStopsIt() throws Exception {
        shadowOf(Host.app().getSystemService(PowerManager.class)).setIsInteractive(false);
        Host.addImage(photo("a", 0, 200));
        ServiceController<PhotoAnalyzerService> service =
                Robolectric.buildService(PhotoAnalyzerService.class).create();
        mServices.add(service);

        Host.app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        Host.deliverStartedServices(service);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        Host.await("the lock released", () -> !lock.isHeld());
        assertEquals(1, analysed());

        Host.addImage(photo("b", 1, 200));
        Host.app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        Host.deliverStartedServices(service);
        PowerManager.WakeLock second = ShadowPowerManager.getLatestWakeLock();
        assertTrue(second.isHeld());
        Host.app().sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        Host.deliverStartedServices(service);
        assertFalse(second.isHeld());
        Thread.sleep(2500);
        assertEquals(1, Host.count(STATUS, null));
    }

    @Test
    public void lowBatteryHoldsThePassUntilTheLevelRises() throws Exception {
        enableAnalysis();
        Host.battery(10, BatteryManager.BATTERY_STATUS_DISCHARGING);
        Host.addImage(photo("a", 0, 200));
        start("REQUEST_PHOTO_ANALYSIS");
        Thread.sleep(2500);
        Host.idle();
        assertEquals(0, Host.count(STATUS, null));

        Host.battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING);
        Host.await("the image analysed", () -> analysed() == 1);
    }

    @Test
    public void shutdownStopsTheService() {
        ServiceController<PhotoAnalyzerService> service = start("REQUEST_STANDBY");
        Host.app().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        Host.idle();
        Intent stop = shadowOf(Host.app()).getNextStoppedService();
        assertEquals(PhotoAnalyzerService.class.getName(), stop.getComponent().getClassName());
        mServices.remove(service);
        service.destroy();
        assertTrue(shadowOf(Host.app())
                .getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).isEmpty());
    }
}
