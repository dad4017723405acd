/*
 * Drives the face data provider, the image extra provider and the storage receivers through a
 * ContentResolver after Host.boot. The helpers build state the way the app's writers do. status()
 * inserts a metadata status row, and faces() saves detected faces and their cluster ids through
 * AnalyzedFaceInfoWriter. twoPeople() adds two named clusters with thumbnail files, and analysed()
 * runs a real striped photo through PhotoAnalysis and stores its meta. column() reads one column
 * ordered by itself, so results compare as lists. The tests check query URIs, cascading deletes
 * that remove thumbnail files, crop columns against searchFraming, and rows hidden while a card is
 * ejected.
 */
package com.velnenor.photoanalyzer.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.velnenor.android.hardware.FaceDetect;
import com.velnenor.android.hardware.FaceDetectPicture.FacialMetadataResults;
import com.velnenor.photoanalyzer.analysis.AnalyzedFaceInfoWriter;
import com.velnenor.photoanalyzer.analysis.AnalyzedPhotoInfoWriter;
import com.velnenor.photoanalyzer.analysis.PhotoAnalysis;
import com.velnenor.photoanalyzer.database.FaceDbAccessor;
import com.velnenor.photoanalyzer.database.FaceMetadataItem;
import com.velnenor.photoanalyzer.database.ImageInfoItem;
import com.velnenor.photoanalyzer.host.Host;
import com.velnenor.photoanalyzer.lib.CalibParam;
import com.velnenor.photoanalyzer.lib.FrameRect;
import com.velnenor.photoanalyzer.lib.PhotoAnalyzerWrapper;
import com.velnenor.photoanalyzer.provider.imageextra.ImageExtraStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** The face data provider, the image extra provider and removable storage. */
@RunWith(RobolectricTestRunner.class)
public class ProviderJobsTest {

    /**
     * Base of the face provider's URIs; the status, face and cluster tables all sit under images/.
     */
    private static final String FACE = "content://com.velnenor.photoanalyzer.provider.face/";
    private static final Uri STATUS = Uri.parse(FACE + "images/meta_status");
    private static final Uri FACES = Uri.parse(FACE + "images/facemetadata");
    private static final Uri CLUSTERS = Uri.parse(FACE + "images/clustering");
    private static final Uri INFO = ImageExtraStore.ImagesInfo.EXTERNAL_CONTENT_URI;

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mApp.getContentResolver();

    @Before
    public void boot() throws Exception {
        Host.boot(100);
    }

    /**
     * Sends a storage broadcast. The host registers the manifest's receivers without their data
     * scheme, so each receiver the manifest declares for the intent gets it here as Android would
     * deliver it.
     */
    private void broadcast(String action, File path) throws Exception {
        Intent intent = new Intent(action, Uri.fromFile(path));
        mApp.sendBroadcast(intent);
        List<ResolveInfo> receivers = mApp.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Each storage action used here must resolve to exactly one manifest receiver.
        assertEquals(1, receivers.size());
        // Each match is built by class name through its public no-argument constructor and handed
        // the intent directly, so delivery does not rest on the scheme-less registration.
        for (ResolveInfo info : receivers) {
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).getConstructor()
                    .newInstance()).onReceive(mApp, intent);
        }
        // Idling the main looper runs whatever the receivers posted before the caller queries.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> column(Uri uri, String column, String selection, String[] args) {
        List<String> values = new ArrayList<>();
        // Sorting by the same column gives a fixed order to compare against; try-with-resources
        // closes the cursor.
        try (Cursor c = mResolver.query(uri, new String[] {column}, selection, args, column)) {
            while (c.moveToNext()) {
                // Values are read as strings, so numeric columns compare as text such as "2".
                values.add(c.getString(c.getColumnIndexOrThrow(column)));
            }
        }
        return values;
    }

    /** A status row for an image on the primary volume, as a gallery writes it. */
    private Uri status(long imageId) {
        ContentValues values = new ContentValues();
        values.put("image_id", imageId);
        // _data gives each image its own path, for example /photo7.jpg for image 7.
        values.put("_data", "/photo" + imageId + ".jpg");
        values.put("storage_id", 0x00010001);
        return mResolver.insert(STATUS, values);
    }

    /** Detects faces of one image as the analysis pass stores them, and files them in clusters. */
    private List<FaceMetadataItem> faces(Uri status, long imageId, int... clusters) {
        FacialMetadataResults results = new FacialMetadataResults();
        // There is one face per cluster argument, in argument order: faces(status(7), 7, 1, 1, 1,
        // 2) makes four faces, the last one in cluster 2.
        results.faceNum = clusters.length;
        results.faceData = new FacialMetadataResults.FaceData[clusters.length];
        for (int i = 0; i < clusters.length; i++) {
            results.faceData[i] = new FacialMetadataResults.FaceData();
            // Faces sit 10 pixels apart in x, each 8x8 at y 5.
            results.faceData[i].position = new FaceDetect.Rect(10 * i, 5, 8, 8);
            // The feature vector is the cluster id followed by 1, so all faces of one cluster
            // share the same vector.
            results.faceData[i].featureVectore = new byte[] {(byte) clusters[i], 1};
        }
        AnalyzedFaceInfoWriter writer = new AnalyzedFaceInfoWriter(mApp);
        long statusId = ContentUris.parseId(status);
        // Saving returns the stored items with their row ids, which the cluster id calls below
        // need.
        List<FaceMetadataItem> saved = writer.saveFaceMetadata(results, imageId);
        // The status row is marked as detection done before any cluster id is written, and as
        // clustering done only after all of them.
        writer.saveDetectDone(statusId);
        for (int i = 0; i < clusters.length; i++) {
            // Original and current cluster ids start out equal.
            writer.saveOriginalClusterId((int) saved.get(i).id, clusters[i]);
            writer.saveClusterId((int) saved.get(i).id, clusters[i]);
        }
        writer.saveClusteringDone(statusId);
        return saved;
    }

    private File thumbnail(String name) throws Exception {
        File file = new File(mApp.getFilesDir(), name);
        // The assertion fails if the file already exists, so each thumbnail name can be used only
        // once per test.
        assertTrue(file.createNewFile());
        return file;
    }

    private void setThumbnail(Uri uri, File file) {
        ContentValues values = new ContentValues();
        values.put("face_thumbnail_data", file.getPath());
        // The update must match exactly one row, the item its URI names.
        assertEquals(1, mResolver.update(uri, values, null, null));
    }

    /**
     * Image 7 has three faces of person 1 and one of person 2, image 8 one of person 2; a gallery
     * names the two people and gives each cluster a thumbnail. Returns image 7's faces.
     */
    private List<FaceMetadataItem> twoPeople(File... thumbnails) {
        // Image 7's status row is inserted first and image 8's second; the tests below reach them
        // as /1 and /2.
        List<FaceMetadataItem> faces7 = faces(status(7), 7, 1, 1, 1, 2);
        faces(status(8), 8, 2);
        for (int id = 1; id <= 2; id++) {
            ContentValues values = new ContentValues();
            values.put("clustering_id", id);
            values.put("face_name", "P" + id);
            values.put("is_preferred_detection", 1);
            // The insert must return the cluster URI ending in the given clustering_id, so cluster
            // row ids equal cluster ids here.
            assertEquals(ContentUris.withAppendedId(CLUSTERS, id),
                    mResolver.insert(CLUSTERS, values));
            // thumbnails[0] goes to cluster 1 and thumbnails[1] to cluster 2.
            setThumbnail(ContentUris.withAppendedId(CLUSTERS, id), thumbnails[id - 1]);
        }
        return faces7;
    }

    @Test
    public void faceProviderAnswersItsUrisAsWritten() throws Exception {
        List<FaceMetadataItem> faces7 = twoPeople(thumbnail("c1.jpg"), thumbnail("c2.jpg"));
        // After faces(), both status rows read 2.
        assertEquals(List.of("2", "2"), column(STATUS, "status", null, null));
        assertEquals(List.of("8"), column(Uri.parse(STATUS + "/2"), "image_id", null, null));
        // faces7.get(3) is image 7's single face of person 2.
        assertEquals(List.of("2"), column(ContentUris.withAppendedId(FACES, faces7.get(3).id),
                "clustering_id", null, null));
        assertEquals(List.of("P2"), column(Uri.parse(CLUSTERS + "/2"), "face_name", null, null));
        // The three faces of cluster 1 and the two of cluster 2 each come back with their
        // cluster's name.
        assertEquals(List.of("P1", "P1", "P1", "P2", "P2"), column(
                Uri.parse(FACE + "images/face_meta_clustering"), "face_name", null, null));
        assertEquals(5, column(Uri.parse(FACE + "images/all_facemetadata"), "_id", null, null)
                .size());
        // At most two faces of each original cluster.
        assertEquals(List.of("1", "1", "2", "2"), column(
                Uri.parse(FACE + "images/facemetadata_optimize_clustering"),
                "original_clustering_id", null, new String[] {"2"}));
        // Only identified faces of preferred clusters are registered.
        assertEquals(List.of(), column(Uri.parse(FACE + "images/all_facemetadata_register"),
                "clustering_id", null, null));
        // optimize_clustering above keeps two of cluster 1's three faces and both of cluster 2's,
        // with "2" passed as the only selection argument. The register URI is still empty because
        // no face is identified yet.
        ContentValues identified = new ContentValues();
        identified.put("is_identified", 1);
        assertEquals(3, mResolver.update(FACES, identified, "clustering_id=1", null));
        // Three faces were marked identified, yet a single row comes back for cluster 1.
        assertEquals(List.of("1"), column(Uri.parse(FACE + "images/all_facemetadata_register"),
                "clustering_id", null, null));

        // open_database: a delete closes the face tables, an insert opens them again.
        Uri open = Uri.parse(FACE + "open_database");
        mResolver.delete(open, null, null);
        // The closed provider answers a query with null, not with an empty cursor.
        assertNull(mResolver.query(STATUS, null, null, null, null));
        mResolver.insert(open, new ContentValues());
        // Rows written before the close are all there after the reopen.
        assertEquals(List.of("7", "8"), column(STATUS, "image_id", null, null));
    }

    @Test
    public void faceProviderTriggersCascadeAndRemoveThumbnails() throws Exception {
        File thumb1 = thumbnail("c1.jpg");
        File thumb2 = thumbnail("c2.jpg");
        List<FaceMetadataItem> faces7 = twoPeople(thumb1, thumb2);

        // Identifying a face drops its thumbnail; a deleted face takes its thumbnail along.
        File[] faceThumbs = {thumbnail("f0.jpg"), thumbnail("f1.jpg")};
        // Faces 0 and 1 of image 7, both in cluster 1, each get a thumbnail file of their own.
        Uri[] faces = new Uri[2];
        for (int i = 0; i < 2; i++) {
            faces[i] = ContentUris.withAppendedId(FACES, faces7.get(i).id);
            setThumbnail(faces[i], faceThumbs[i]);
        }
        ContentValues identified = new ContentValues();
        identified.put("is_identified", 1);
        assertEquals(1, mResolver.update(faces[0], identified, null, null));
        assertFalse(faceThumbs[0].exists());
        assertEquals(1, mResolver.delete(faces[1], null, null));
        assertFalse(faceThumbs[1].exists());

        // Resetting image 8 to status 0 deletes its face; cluster 2 keeps image 7's face until
        // that face moves to cluster 1, and then goes with its thumbnail.
        ContentValues reset = new ContentValues();
        reset.put("status", 0);
        // Row 2 is image 8's, the second row twoPeople inserted.
        assertEquals(1, mResolver.update(Uri.parse(STATUS + "/2"), reset, null, null));
        assertEquals(List.of(), column(FACES, "_id", "image_id=?", new String[] {"8"}));
        assertTrue(thumb2.exists());
        // The last face leaves cluster 2 through the writer rather than the provider's update. The
        // emptied cluster row and its thumbnail are still expected to go.
        new AnalyzedFaceInfoWriter(mApp).saveClusterId((int) faces7.get(3).id, 1);
        assertEquals(List.of("1"), column(CLUSTERS, "clustering_id", null, null));
        assertFalse(thumb2.exists());

        // Deleting image 7's status row deletes its faces, and the emptied cluster goes with its
        // thumbnail.
        assertEquals(1, mResolver.delete(Uri.parse(STATUS + "/1"), null, null));
        // Image 7 still has faces 0, 2 and 3, all now in cluster 1, and none may remain.
        assertEquals(List.of(), column(FACES, "_id", null, null));
        assertEquals(List.of(), column(CLUSTERS, "_id", null, null));
        assertFalse(thumb1.exists());
    }

    /** Draws a 320x240 photo with a striped patch at the given x, as a JPEG. */
    private File photo(int patchX) throws Exception {
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        // Ten stripes 2 pixels wide from patchX, each 40 high at y 100.
        for (int x = patchX; x < patchX + 40; x += 4) {
            g.fillRect(x, 100, 2, 40);
        }
        // The file is named after patchX, so TemporaryFolder.newFile fails if one test draws the
        // same patch twice.
        File file = mTmp.newFile("p" + patchX + ".jpg");
        ImageIO.write(img, "jpg", file);
        return file;
    }

    /** Puts a photo on a volume into the media store and stores its analysis as the app does. */
    private String analysed(File volume, int patchX) throws Exception {
        // The photo is added to the media store on the given volume, and the path the store
        // recorded is read back from _data.
        Uri media = Host.addImage(photo(patchX), volume);
        ImageInfoItem item = new ImageInfoItem();
        item.imageId = ContentUris.parseId(media);
        item.path = column(media, "_data", null, null).get(0);
        PhotoAnalysis analysis = new PhotoAnalysis(mApp);
        // The photo is analysed with orientation 0 and no face rectangles, and its meta is saved
        // as its imagesinfo row.
        new AnalyzedPhotoInfoWriter(mApp).saveImagesInfo(item, analysis.analyze(
                analysis.createInputParam(item.path, 0, new ArrayList<Rect>())));
        // A status row is built from the item and given one face in cluster 1, so the face tables
        // also hold a row for each photo.
        faces(FaceDbAccessor.insertImageMetadataStatus(mResolver,
                FaceDbAccessor.buildContentValuesImageMetadataStatus(mApp, item)), item.imageId, 1);
        // The media store id is returned as text, to compare with column() results.
        return String.valueOf(item.imageId);
    }

    @Test
    public void imageExtraGivesRowsAsStoredAndTheirCleverCrop() throws Exception {
        String left = analysed(Environment.getExternalStorageDirectory(), 20);
        String right = analysed(Environment.getExternalStorageDirectory(), 260);
        // A gallery's row for a photo not analysed yet, without meta.
        ContentValues gallery = new ContentValues();
        // Image id 99 gets only a path, so its row has no meta_data.
        gallery.put("image_id", 99);
        gallery.put("_data", column(Host.addImage(photo(140)), "_data", null, null).get(0));
        mResolver.insert(INFO, gallery);

        // Rows come back ordered by image_id, with both analysed photos before 99.
        assertEquals(List.of(left, right, "99"), column(INFO, "image_id", null, null));
        // The limit query parameter caps the result at two rows.
        assertEquals(List.of(left, right), column(INFO.buildUpon()
                .appendQueryParameter("limit", "2").build(), "image_id", null, null));
        Map<String, byte[]> metas = new HashMap<>();
        try (Cursor c = mResolver.query(INFO, new String[] {"image_id", "meta_data"}, null,
                null, null)) {
            while (c.moveToNext()) {
                metas.put(c.getString(0), c.getBlob(1));
            }
        }
        assertNull(metas.get("99"));

        String[] crop = {"image_id", "x_ratio", "y_ratio", "width_ratio", "height_ratio"};
        for (float aspect : new float[] {1, 2}) {
            // Without a crop_rect_aspect_ratio parameter, the crop columns are expected to match
            // aspect 1; with "2", they match aspect 2.
            Uri uri = aspect == 1 ? INFO : INFO.buildUpon()
                    .appendQueryParameter("crop_rect_aspect_ratio", "2").build();
            CalibParam param = new CalibParam();
            param.aspectRatio = aspect;
            try (Cursor c = mResolver.query(uri, crop, null, null, "image_id")) {
                assertEquals(3, c.getCount());
                while (c.moveToNext()) {
                    byte[] meta = metas.get(c.getString(0));
                    // A row without meta is expected to carry the fields of a fresh FrameRect.
                    FrameRect frame = meta == null ? new FrameRect()
                            : PhotoAnalyzerWrapper.searchFraming(mApp, meta, param);
                    float[] got = {c.getFloat(1), c.getFloat(2), c.getFloat(3), c.getFloat(4)};
                    // A delta of 0 requires the provider to return exactly the floats
                    // searchFraming computes.
                    assertArrayEquals(new float[] {frame.x, frame.y, frame.width, frame.height},
                            got, 0);
                    if (meta != null) {
                        // The photos are 320x240, so the pixel aspect is width * 320 over height *
                        // 240.
                        assertEquals(aspect, got[2] * 320 / (got[3] * 240), 0.01);
                    }
                }
            }
        }
    }

    @Test
    public void ejectedCardRowsLeaveBothProvidersUntilMounted() throws Exception {
        String onPrimary = analysed(Environment.getExternalStorageDirectory(), 20);
        // Host.card() is the removable volume, and the second photo is stored there.
        String onCard = analysed(Host.card(), 260);
        Uri[] uris = {STATUS, FACES, INFO};
        for (Uri uri : uris) {
            assertEquals(List.of(onPrimary, onCard), column(uri, "image_id", null, null));
        }
        // Ejecting the card hides its photo's rows from the status, face and imagesinfo URIs.
        // Mounting it again brings them back under the same image id.
        broadcast(Intent.ACTION_MEDIA_EJECT, Host.card());
        for (Uri uri : uris) {
            assertEquals(List.of(onPrimary), column(uri, "image_id", null, null));
        }
        broadcast(Intent.ACTION_MEDIA_MOUNTED, Host.card());
        for (Uri uri : uris) {
            assertEquals(List.of(onPrimary, onCard), column(uri, "image_id", null, null));
        }
    }
}
