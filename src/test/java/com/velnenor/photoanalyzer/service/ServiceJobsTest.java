/*
 * Runs PhotoAnalyzerService inside the Robolectric host on drawn JPEGs and checks its background
 * passes and bound interfaces through the content providers. setUp boots Host and takes its
 * resolver. Every controller started through start() is collected in mServices and destroyed after
 * the test. An image counts as analysed when its status row reads 2, together with its imagesinfo
 * row. Waits use Host.await until a condition holds; where nothing should happen, a 2.5 second
 * sleep is followed by a zero count. The binder tests analyse photos first, then call onBind
 * directly and talk to the returned stubs through asInterface.
 */
package com.velnenor.photoanalyzer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.velnenor.photoanalyzer.host.Host;
import com.velnenor.photoanalyzer.provider.face.FaceRecognitionStore;
import com.velnenor.photoanalyzer.provider.imageextra.ImageExtraStore;
import com.velnenor.photoanalyzer.provider.setting.SettingStore;
import com.velnenor.photoanalyzer.sequence.BootSequence;
import com.velnenor.photoanalyzer.sequence.FaceDetectionSequence;
import com.velnenor.photoanalyzer.sequence.RequestParameter;
import com.velnenor.photoanalyzer.sequence.Sequence;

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

/** The service's background passes and its binders under the Robolectric host. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {

    private static final Uri STATUS = FaceRecognitionStore.Images.MetadataStatus.CONTENT_URI;
    private static final Uri INFO = ImageExtraStore.ImagesInfo.EXTERNAL_CONTENT_URI;
    private static final Uri FACES = FaceRecognitionStore.Images.FaceMetadata.CONTENT_URI;
    private static final Uri CLUSTERS = FaceRecognitionStore.Images.Clustering.CONTENT_URI;

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /**
     * A test that destroys its own controller removes it from this list first, as
     * shutdownStopsTheService does, so tearDown does not destroy it twice.
     */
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
        // Sets photo_analysis_enable to 1 in the setting table; the tests that expect analysis
        // from a request call this first.
        mResolver.update(SettingStore.Setting.CONTENT_URI, values, null, null);
    }

    /** A 640x480 JPEG of one drawn person: a skin-toned face with that person's eyes and mouth. */
    private File photo(String name, int person, int x) throws Exception {
        return photo(name, person, x, 1, false);
    }

    /**
     * The same drawn scale times as big; a portrait one is drawn 480 wide and 640 high, stored
     * turned a quarter counter-clockwise, with EXIF orientation 6 to turn it back.
     */
    private File photo(String name, int person, int x, int scale, boolean portrait)
            throws Exception {
        // The canvas is 640x480 times scale even for a portrait, because a portrait is stored
        // sideways.
        BufferedImage image =
                new BufferedImage(640 * scale, 480 * scale, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(120, 170, 220));
        g.fillRect(0, 0, 640 * scale, 480 * scale);
        if (portrait) {
            // Translating by the height and turning -90 degrees maps drawn (x, y) to stored (y,
            // 480 - x) at scale 1. A portrait's drawing area is therefore 480 wide and 640 high,
            // and x 160 puts the face from 160 to 320.
            g.translate(0, 480 * scale);
            g.rotate(-Math.PI / 2);
        }
        // Scaling last keeps all drawing below in scale-1 units. A scale-2 face at x 100 therefore
        // covers stored x 200 to 520.
        g.scale(scale, scale);
        g.setColor(new Color(226, 174, 138));
        // The face oval is 160x200 at y 120. The two people differ in eye and mouth colour, eye
        // spacing and mouth shape.
        g.fillOval(x, 120, 160, 200);
        g.setColor(person == 0 ? new Color(40, 60, 190) : new Color(30, 130, 50));
        // The eye inset is 30 for person 0 and 44 for person 1. Person 0's eyes start at x + 30
        // and x + 100, person 1's at x + 44 and x + 86.
        int eye = person == 0 ? 30 : 44;
        g.fillOval(x + eye, 170, 28, 24);
        g.fillOval(x + 130 - eye, 170, 28, 24);
        g.setColor(person == 0 ? new Color(190, 30, 40) : new Color(70, 40, 30));
        g.fillRect(x + 50, person == 0 ? 260 : 250, 60, person == 0 ? 16 : 26);
        g.dispose();
        // The file is named after the argument in the temporary root, so reusing a name overwrites
        // the earlier file.
        File file = new File(mTmp.getRoot(), name + ".jpg");
        ImageIO.write(image, "jpg", file);
        if (portrait) {
            ExifInterface exif = new ExifInterface(file);
            // Orientation 6 is written after the JPEG, so a reader turns the stored picture a
            // quarter clockwise, back to the upright 480x640 drawing.
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
            exif.saveAttributes();
        }
        return file;
    }

    private int analysed() {
        // Only status rows whose status is 2 count as analysed.
        return Host.count(STATUS, "status = ?", "2");
    }

    /** n images analysed, each with its imagesinfo row. */
    private boolean analysed(int n) {
        return analysed() == n && Host.count(INFO, null) == n;
    }

    @Test
    public void photoAnalysisPassAnalysesEveryImage() throws Exception {
        enableAnalysis();
        // A camera-sized photo and a portrait one (EXIF orientation 6) of the same person.
        long a1 = ContentUris.parseId(Host.addImage(photo("a1", 0, 100, 2, false)));
        // a1 is 1280x960 with the face from 200 to 520. a2 shows the same person as a 480x640
        // portrait, and b shows person 1.
        long a2 = ContentUris.parseId(Host.addImage(photo("a2", 0, 160, 1, true)));
        long b = ContentUris.parseId(Host.addImage(photo("b", 1, 240)));
        start("REQUEST_PHOTO_ANALYSIS");
        Host.await("3 analysed images", () -> analysed(3));
        // A boot sequence that has just started reports no error.
        BootSequence boot = new BootSequence(Host.app());
        // The boot sequence starts after the pass has finished, while photos and faces exist.
        boot.start();
        assertEquals(Sequence.Error.NO_ERROR, boot.getError());

        // The two photos of person 0 share a cluster despite their different size and orientation,
        // and person 1 gets another cluster.
        assertEquals(cluster(a1), cluster(a2));
        assertNotEquals(cluster(a1), cluster(b));
        try (Cursor c = mResolver.query(INFO, new String[] {"meta_data"}, null, null, null)) {
            while (c.moveToNext()) {
                assertTrue(c.getBlob(0).length > 0);
            }
        }
        // The portrait is analysed upright: its square crop spans its whole width.
        try (Cursor c = mResolver.query(INFO, new String[] {"width_ratio", "height_ratio"},
                "image_id = ?", new String[] {String.valueOf(a2)}, null)) {
            assertTrue(c.moveToFirst());
            // Upright, the portrait is 480x640, so a square crop 480 pixels on a side spans the
            // full width and 480 / 640 = 0.75 of the height.
            assertEquals(1f, c.getFloat(0), 0.01f);
            assertEquals(0.75f, c.getFloat(1), 0.01f);
        }
    }

    /** The clustering id of the image's one face. */
    private int cluster(long imageId) {
        return face(imageId, "clustering_id");
    }

    /** A column of the image's one face. */
    private int face(long imageId, String column) {
        try (Cursor c = mResolver.query(FACES, new String[] {column}, "image_id = ?",
                new String[] {String.valueOf(imageId)}, null)) {
            // Each image must have exactly one face row, for its one drawn face.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void addedImageOrSettingOnIsAnalysedAndDeletedImageLosesItsRows() throws Exception {
        ContentValues off = new ContentValues();
        off.put("photo_analysis_first_time", -1);
        // With this first-time setting written and analysis never enabled, standby leaves the
        // added image alone for at least 2.5 seconds.
        mResolver.update(SettingStore.Setting.CONTENT_URI, off, null, null);
        start("REQUEST_STANDBY");
        Uri image = Host.addImage(photo("a", 0, 200));
        Thread.sleep(2500);
        assertEquals(0, Host.count(STATUS, null));

        // Enabling analysis alone, with no further request, is expected to analyse the image
        // already added; the next added image is also picked up on its own.
        enableAnalysis();
        Host.await("the added image analysed", () -> analysed(1));
        Host.addImage(photo("b", 1, 200));
        Host.await("the second image analysed", () -> analysed(2));

        String[] id = {String.valueOf(ContentUris.parseId(image))};
        assertEquals(1, Host.count(FACES, "image_id = ?", id));
        // Deleting the media store image is expected to drop its status, face and imagesinfo rows,
        // while the other image's rows stay.
        mResolver.delete(image, null, null);
        Host.await("its rows gone", () -> Host.count(STATUS, null) == 1 && analysed(1));
        assertEquals(0, Host.count(FACES, "image_id = ?", id));
    }

    private void assertCluster(String name, String phonetic, int photoId) {
        // Polls until some cluster carries the name, then reads only the first cluster row, which
        // is the single cluster in the test that calls this.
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
        // Cluster 1 is linked to the contact only by contact_id and has no name yet.
        mResolver.insert(CLUSTERS, cluster);

        start("REQUEST_BOOT_SEQUENCE");
        // The contact has no phonetic name, so the phonetic column is expected to take the display
        // name.
        assertCluster("Ann Lee", "Ann Lee", 7);

        contact.put(ContactsContract.Contacts.DISPLAY_NAME, "Ann Smith");
        contact.put(ContactsContract.Contacts.PHONETIC_NAME, "an sumisu");
        contact.put(ContactsContract.Contacts.PHOTO_ID, 8);
        // No new start is issued: the contact update alone has to rename the cluster and bring the
        // new phonetic name and photo id.
        mResolver.update(contactUri, contact, null, null);
        assertCluster("Ann Smith", "an sumisu", 8);
    }

    @Test
    public void chargingPassRunsUnderAWakeLockAndDisconnectStopsIt() throws Exception {
        // The screen is reported off, and analysis is never enabled in this test.
        shadowOf(Host.app().getSystemService(PowerManager.class)).setIsInteractive(false);
        Host.addImage(photo("a", 0, 200));
        ServiceController<PhotoAnalyzerService> service =
                Robolectric.buildService(PhotoAnalyzerService.class).create();
        mServices.add(service);

        Host.app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        Host.deliverStartedServices(service);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // The wake lock is held while the charging pass runs and is released once the pass ends
        // with the image analysed.
        assertTrue(lock.isHeld());
        Host.await("the lock released", () -> !lock.isHeld());
        assertEquals(1, analysed());

        Host.addImage(photo("b", 1, 200));
        Host.app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        Host.deliverStartedServices(service);
        PowerManager.WakeLock second = ShadowPowerManager.getLatestWakeLock();
        assertTrue(second.isHeld());
        Host.app().sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        // Disconnecting during the second pass releases the lock at once, and the second image
        // then gets no status row within 2.5 seconds.
        Host.deliverStartedServices(service);
        assertFalse(second.isHeld());
        Thread.sleep(2500);
        assertEquals(1, Host.count(STATUS, null));
    }

    @Test
    public void lowBatteryHoldsThePassUntilTheLevelRises() throws Exception {
        enableAnalysis();
        // The battery is set to level 10 and discharging, and the pass requested below is expected
        // to wait instead of running.
        Host.battery(10, BatteryManager.BATTERY_STATUS_DISCHARGING);
        Host.addImage(photo("a", 0, 200));
        start("REQUEST_PHOTO_ANALYSIS");
        Thread.sleep(2500);
        // Idling runs work already posted, so the zero count checks work that was queued as well.
        Host.idle();
        assertEquals(0, Host.count(STATUS, null));

        // Raising the level to 50, with no new request, is expected to resume the held pass.
        Host.battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING);
        Host.await("the image analysed", () -> analysed() == 1);
    }

    @Test
    public void backgroundUserHoldsThePassUntilForeground() throws Exception {
        enableAnalysis();
        ServiceController<PhotoAnalyzerService> service = start("REQUEST_STANDBY");
        Host.app().sendBroadcast(new Intent(Intent.ACTION_USER_BACKGROUND));
        Host.addImage(photo("a", 0, 200));
        // The second request reaches the running service with start id 2 while the user is in the
        // background.
        service.withIntent(Host.intent("REQUEST_PHOTO_ANALYSIS")).startCommand(0, 2);
        Thread.sleep(2500);
        Host.idle();
        assertEquals(0, Host.count(STATUS, null));

        // Only the foreground broadcast follows, and the held pass is expected to run then.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_USER_FOREGROUND));
        Host.await("the image analysed", () -> analysed() == 1);
    }

    @Test
    public void shutdownStopsTheService() {
        ServiceController<PhotoAnalyzerService> service = start("REQUEST_STANDBY");
        Host.app().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        Host.idle();
        // The service is expected to stop itself, which Robolectric records as a stopped-service
        // intent.
        Intent stop = shadowOf(Host.app()).getNextStoppedService();
        assertEquals(PhotoAnalyzerService.class.getName(), stop.getComponent().getClassName());
        // The controller is removed from mServices before being destroyed here, so tearDown does
        // not destroy it again.
        mServices.remove(service);
        service.destroy();
        assertTrue(shadowOf(Host.app())
                .getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).isEmpty());
    }

    /** A client's callbacks, queued as they arrive. */
    private static class Client extends IRemoteFaceRecognitionCallback.Stub {
        /**
         * Results are queued in arrival order and taken out by next().
         */
        final java.util.concurrent.LinkedBlockingQueue<Object> mCalls =
                new java.util.concurrent.LinkedBlockingQueue<>();
        /**
         * A count of 0 lets every callback return at once. A test swaps in a count-1 latch to
         * block the callback's binder thread until it counts down.
         */
        volatile java.util.concurrent.CountDownLatch mHold =
                new java.util.concurrent.CountDownLatch(0);

        @Override
        public void onRecognitionComplete(FaceRecognitionResult result) {
            // The latch is read before the result is queued, so a callback already waiting keeps
            // its latch even if mHold is replaced.
            java.util.concurrent.CountDownLatch hold = mHold;
            mCalls.add(result);
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }

        Object next() throws InterruptedException {
            // Idles the host first so that posted work can deliver, then waits up to 60 seconds
            // and fails if no callback arrived.
            Host.idle();
            Object call = mCalls.poll(60, java.util.concurrent.TimeUnit.SECONDS);
            assertNotNull("no callback", call);
            return call;
        }
    }

    /** Analyses the photos of person 0 (at x 100) and person 1, and names person 0 "Ann". */
    private void analyseAndNameAnn() throws Exception {
        enableAnalysis();
        // mAnn and mBob keep the media ids for later lookups.
        mAnn = ContentUris.parseId(Host.addImage(photo("a", 0, 100)));
        mBob = ContentUris.parseId(Host.addImage(photo("b", 1, 240)));
        start("REQUEST_PHOTO_ANALYSIS");
        Host.await("2 analysed images", () -> analysed(2));
        String[] cluster = {String.valueOf(cluster(mAnn))};
        ContentValues named = new ContentValues();
        named.put("face_name", "Ann");
        // The cluster is marked preferred and its faces identified, the two flags under which the
        // provider registers faces.
        named.put("is_preferred_detection", 1);
        named.put("clustering_id", cluster[0]);
        mResolver.insert(CLUSTERS, named);
        ContentValues identified = new ContentValues();
        identified.put("is_identified", 1);
        mResolver.update(FACES, identified, "clustering_id = ?", cluster);
    }

    private long mAnn;
    private long mBob;

    /** A request for a 1280x960 photo: a rect on the person's face and one on no face. */
    private FaceRecognitionParam request(String uuid, int person) throws Exception {
        FaceRecognitionParam param = new FaceRecognitionParam();
        param.mRequestUuid = uuid;
        param.mJpgbinary = java.nio.file.Files.readAllBytes(
                photo(uuid, person, 100, 2, false).toPath());
        String[] faces = {"face", "empty"};
        // The first rect encloses that oval with 20 pixels to spare on each side; the second lies
        // on plain background at the top right.
        android.graphics.Rect[] rects = {new android.graphics.Rect(180, 220, 540, 660),
            new android.graphics.Rect(800, 80, 1200, 320)};
        for (int i = 0; i < 2; i++) {
            FaceRecognitionParam.RectParams rect = new FaceRecognitionParam.RectParams();
            rect.mFaceUuid = faces[i];
            rect.mFaceRect = rects[i];
            param.mRectList.add(rect);
        }
        return param;
    }

    private static String codes(FaceRecognitionResult result) {
        // Builds one line per result: the request id, then each rect's id, its error code and,
        // when set, its name, for example "ann face=1:Ann empty=2".
        StringBuilder codes = new StringBuilder(result.mRequestUuid);
        for (FaceRecognitionResult.FaceInfo info : result.mFaceInfoList) {
            codes.append(' ').append(info.mFaceUuid).append('=').append(info.mErrorCode)
                    .append(info.mName == null ? "" : ":" + info.mName);
        }
        return codes.toString();
    }

    @Test
    public void faceRecognitionNamesTheKnownFaceAndCodesTheOthers() throws Exception {
        analyseAndNameAnn();
        PhotoAnalyzerService service = mServices.get(0).get();
        Intent bind = Host.intent("BIND_FACE_RECOGNITION");
        IRemoteFaceRecognition remote =
                IRemoteFaceRecognition.Stub.asInterface(service.onBind(bind));
        Client client = new Client();
        remote.requestFaceRecognition(request("ann", 0), client);
        // Ann's face comes back named with code 1 and the faceless rect with code 2. Bob's face,
        // whose cluster has no name, gets code 3.
        assertEquals("ann face=1:Ann empty=2", codes((FaceRecognitionResult) client.next()));
        remote.requestFaceRecognition(request("bob", 1), client);
        assertEquals("bob face=3 empty=2", codes((FaceRecognitionResult) client.next()));

        // The client holds the handler in its callback while two more requests queue; each is
        // cancelled on its own and answers code 4.
        client.mHold = new java.util.concurrent.CountDownLatch(1);
        // The held callback blocks the handler after queuing its result, so "one" and "two" are
        // still waiting when they are cancelled.
        remote.requestFaceRecognition(request("held", 0), client);
        assertEquals("held face=1:Ann empty=2", codes((FaceRecognitionResult) client.next()));
        remote.requestFaceRecognition(request("one", 0), client);
        remote.requestFaceRecognition(request("two", 0), client);
        remote.cancel("one");
        remote.cancel("two");
        client.mHold.countDown();
        // Each cancelled request still gets a callback, with code 4 for every rect.
        assertEquals("one face=4 empty=4", codes((FaceRecognitionResult) client.next()));
        assertEquals("two face=4 empty=4", codes((FaceRecognitionResult) client.next()));
        service.onUnbind(bind);

        // A sequence started with a request before any prepare loads the named faces itself, and
        // its start reports no error.
        FaceDetectionSequence sequence = new FaceDetectionSequence(Host.app());
        RequestParameter parameter = new RequestParameter();
        parameter.mParamJpegBinaryInfo = request("direct", 0);
        // start is called on a fresh sequence with no prepare step, and doNext runs until the
        // status leaves INTERMEDIATE.
        int status = sequence.start(parameter);
        assertEquals(Sequence.Error.NO_ERROR, sequence.getError());
        while (status == Sequence.Status.INTERMEDIATE) {
            status = sequence.doNext();
        }
        // The first face info, for the rect over the face, is expected to carry the name Ann.
        assertEquals("Ann", sequence.getFaceInfoLists().get(0).mName);
    }

    @Test
    public void similarFaceSearchReportsTheUnnamedLookAlikesThenCompletes() throws Exception {
        enableAnalysis();
        long a1 = ContentUris.parseId(Host.addImage(photo("a1", 0, 100)));
        // a1 and a2 show person 0 at different places; b shows person 1, who must stay out of the
        // results.
        long a2 = ContentUris.parseId(Host.addImage(photo("a2", 0, 380)));
        Host.addImage(photo("b", 1, 240));
        start("REQUEST_PHOTO_ANALYSIS");
        Host.await("3 analysed images", () -> analysed(3));

        PhotoAnalyzerService service = mServices.get(0).get();
        Intent bind = Host.intent("BIND_SEARCH_SIMILAR_FACE");
        IRemoteSimilarFaceRecognition remote =
                IRemoteSimilarFaceRecognition.Stub.asInterface(service.onBind(bind));
        java.util.concurrent.LinkedBlockingQueue<String> calls =
                new java.util.concurrent.LinkedBlockingQueue<>();
        // This latch starts at 1, unlike the recognition client's, so s1's onComplete blocks the
        // handler as soon as it has queued its line.
        java.util.concurrent.CountDownLatch hold = new java.util.concurrent.CountDownLatch(1);
        IRemoteSimilarFaceCallback callback = new IRemoteSimilarFaceCallback.Stub() {
            @Override
            public void onUpdate(String id, int[] faceIds) {
                calls.add(id + " update " + java.util.Arrays.toString(faceIds));
            }

            @Override
            public void onComplete(String id, int result) throws RemoteException {
                calls.add(id + " complete " + result);
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    throw new RemoteException();
                }
            }
        };
        // The search starts from the face row of a1.
        int[] target = {face(a1, "_id")};
        remote.requestSearchSimilarFaces("s1", target, new int[0], callback);
        // The update lists a2's face id alone, without a1's own face or person 1's.
        assertEquals("s1 update [" + face(a2, "_id") + "]", calls.poll(60, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals("s1 complete 1", calls.poll(60, java.util.concurrent.TimeUnit.SECONDS));
        // s1's callback holds the handler while two more searches queue; each is dropped on its
        // own cancel, so after the release only s2's error comes.
        remote.requestSearchSimilarFaces("one", target, new int[0], callback);
        remote.requestSearchSimilarFaces("two", target, new int[0], callback);
        remote.cancelRequest("one");
        remote.cancelRequest("two");
        // s2 has no target faces.
        remote.requestSearchSimilarFaces("s2", new int[0], new int[0], callback);
        hold.countDown();
        // Cancelled searches report nothing at all, unlike cancelled recognition requests, and s2
        // with no target ends with result 8.
        assertEquals("s2 complete 8", calls.poll(60, java.util.concurrent.TimeUnit.SECONDS));
        service.onUnbind(bind);
    }

    @Test
    public void progressObserverHearsTheCountsAtOnceAndAsAnalysisMoves() throws Exception {
        enableAnalysis();
        Host.addImage(photo("a", 0, 100));
        ServiceController<PhotoAnalyzerService> controller = start("REQUEST_STANDBY");
        Intent bind = Host.intent("BIND_PHOTO_ANALYZER");
        IRemotePhotoAnalyzer remote =
                IRemotePhotoAnalyzer.Stub.asInterface(controller.get().onBind(bind));
        List<String> changes = java.util.Collections.synchronizedList(new ArrayList<>());
        IRemoteAnalysisProgressObserver observer = new IRemoteAnalysisProgressObserver.Stub() {
            @Override
            public void onChange(RemoteAnalysisProgress progress) {
                changes.add(progress.getImageCount() + "/" + progress.getAnalyzedImageCount());
            }
        };
        remote.registerObserver(observer);
        // The counts arrive during registration itself, before any pass: one image, none analysed.
        assertEquals("[1/0]", changes.toString());
        // The pass is requested on the same controller that was bound, which so far runs only
        // standby.
        controller.withIntent(Host.intent("REQUEST_PHOTO_ANALYSIS")).startCommand(0, 2);
        Host.await("1/1 heard", () -> changes.contains("1/1"));

        // The observer comes back through asInterface on its own binder, and for a local binder
        // that returns the stub itself.
        remote.unregisterObserver(IRemoteAnalysisProgressObserver.Stub.asInterface(
                observer.asBinder()));
        int heard = changes.size();
        Host.addImage(photo("b", 1, 240));
        Host.await("the second image analysed", () -> analysed() == 2);
        // Nothing more is heard after unregistering, although the second image's analysis changes
        // the counts.
        assertEquals(heard, changes.size());
        try {
            remote.registerObserver(null);
            org.junit.Assert.fail("null observer accepted");
        } catch (IllegalArgumentException expected) {
        }
        controller.get().onUnbind(bind);
    }
}
