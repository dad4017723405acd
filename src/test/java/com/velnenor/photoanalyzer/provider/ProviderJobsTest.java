package com.velnenor.photoanalyzer.provider;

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
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.velnenor.android.hardware.FaceDetect;
import com.velnenor.android.hardware.FaceDetectPicture.FacialMetadataResults;
import com.velnenor.photoanalyzer.analysis.AnalyzedFaceInfoWriter;
import com.velnenor.photoanalyzer.database.FaceDbAccessor;
import com.velnenor.photoanalyzer.database.FaceMetadataItem;
import com.velnenor.photoanalyzer.database.ImageInfoItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Jobs 10, 11 and 12: the face data provider, the image extra provider and removable storage. */
@RunWith(RobolectricTestRunner.class)
public class ProviderJobsTest {

    private static final String FACE = "content://com.velnenor.photoanalyzer.provider.face/";
    private static final Uri STATUS = Uri.parse(FACE + "images/meta_status");
    private static final Uri FACES = Uri.parse(FACE + "images/facemetadata");
    private static final Uri CLUSTERS = Uri.parse(FACE + "images/clustering");
    private static final int PRIMARY_ID = 0x00010001;
    private static final File SD_CARD = new File(System.getProperty("java.io.tmpdir"), "sdcard1");

    private final ContentResolver mResolver =
            RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStorageManager storage = shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(StorageManager.class));
        storage.addStorageVolume(volume(Environment.getExternalStorageDirectory(),
                "storage_internal", true, "1234-ABCD"));
        storage.addStorageVolume(volume(SD_CARD, "storage_sd_card", false, "5678-EF01"));
    }

    private static StorageVolume volume(File path, String label, boolean primary, String uuid) {
        Resources res = Resources.getSystem();
        return new StorageVolume(uuid, path, path,
                res.getString(res.getIdentifier(label, "string", "android")), primary, !primary,
                false, false, false, 0, UserHandle.getUserHandleForUid(0), null, uuid,
                Environment.MEDIA_MOUNTED);
    }

    /**
     * Sends a storage broadcast. The host registers the manifest's receivers without their data
     * scheme, so each receiver the manifest declares for the intent gets it here as Android would
     * deliver it.
     */
    private void broadcast(String action, File path) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action, Uri.fromFile(path));
        app.sendBroadcast(intent);
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        for (ResolveInfo info : receivers) {
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).getConstructor()
                    .newInstance()).onReceive(app, intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> column(Uri uri, String column, String selection, String[] args) {
        List<String> values = new ArrayList<>();
        try (Cursor c = mResolver.query(uri, new String[] {column}, selection, args, column)) {
            while (c.moveToNext()) {
                values.add(c.getString(c.getColumnIndexOrThrow(column)));
            }
        }
        return values;
    }

    private Uri status(long imageId, int storageId) {
        ContentValues values = new ContentValues();
        values.put("image_id", imageId);
        values.put("_data", "/photo" + imageId + ".jpg");
        values.put("storage_id", storageId);
        return mResolver.insert(STATUS, values);
    }

    /** Detects faces of one image as the analysis pass stores them, and files them in clusters. */
    private List<FaceMetadataItem> faces(Uri status, long imageId, int... clusters) {
        FacialMetadataResults results = new FacialMetadataResults();
        results.faceNum = clusters.length;
        results.faceData = new FacialMetadataResults.FaceData[clusters.length];
        for (int i = 0; i < clusters.length; i++) {
            results.faceData[i] = new FacialMetadataResults.FaceData();
            results.faceData[i].position = new FaceDetect.Rect(10 * i, 5, 8, 8);
            results.faceData[i].featureVectore = new byte[] {(byte) clusters[i], 1};
        }
        AnalyzedFaceInfoWriter writer = new AnalyzedFaceInfoWriter(
                RuntimeEnvironment.getApplication());
        long statusId = ContentUris.parseId(status);
        List<FaceMetadataItem> saved = writer.saveFaceMetadata(results, imageId);
        writer.saveDetectDone(statusId);
        for (int i = 0; i < clusters.length; i++) {
            writer.saveOriginalClusterId((int) saved.get(i).id, clusters[i]);
            writer.saveClusterId((int) saved.get(i).id, clusters[i]);
        }
        writer.saveClusteringDone(statusId);
        return saved;
    }

    private File thumbnail(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        assertTrue(file.createNewFile());
        return file;
    }

    private void setThumbnail(Uri uri, File file) {
        ContentValues values = new ContentValues();
        values.put("face_thumbnail_data", file.getPath());
        assertEquals(1, mResolver.update(uri, values, null, null));
    }

    @Test
    public void faceProviderAnswersItsUrisAndCascades() throws Exception {
        Uri status7 = status(7, PRIMARY_ID);
        Uri status8 = status(8, PRIMARY_ID);
        List<FaceMetadataItem> faces7 = faces(status7, 7, 1, 1, 1, 2);
        faces(status8, 8, 2);
        assertEquals(List.of("2", "2"), column(STATUS, "status", null, null));

        // A gallery names the two people and gives each a thumbnail.
        File thumb1 = thumbnail("c1.jpg");
        File thumb2 = thumbnail("c2.jpg");
        for (int id = 1; id <= 2; id++) {
            ContentValues values = new ContentValues();
            values.put("clustering_id", id);
            values.put("face_name", "P" + id);
            values.put("is_preferred_detection", 1);
            assertEquals(ContentUris.withAppendedId(CLUSTERS, id), mResolver.insert(CLUSTERS, values));
        }
        setThumbnail(ContentUris.withAppendedId(CLUSTERS, 1), thumb1);
        setThumbnail(ContentUris.withAppendedId(CLUSTERS, 2), thumb2);

        assertEquals(List.of("P1", "P1", "P1", "P2", "P2"), column(
                Uri.parse(FACE + "images/face_meta_clustering"), "face_name", null, null));
        assertEquals(5, column(Uri.parse(FACE + "images/all_facemetadata"), "_id", null, null)
                .size());
        assertEquals(List.of("1", "1", "2", "2"), column(
                Uri.parse(FACE + "images/facemetadata_optimize_clustering"),
                "original_clustering_id", null, new String[] {"2"}));

        // Identifying a face drops its thumbnail; registered faces show in the register view.
        File faceThumb = thumbnail("f.jpg");
        Uri face0 = ContentUris.withAppendedId(FACES, faces7.get(0).id);
        setThumbnail(face0, faceThumb);
        ContentValues identified = new ContentValues();
        identified.put("is_identified", 1);
        assertEquals(1, mResolver.update(face0, identified, null, null));
        assertFalse(faceThumb.exists());
        assertEquals(List.of("1"), column(Uri.parse(FACE + "images/all_facemetadata_register"),
                "clustering_id", null, null));

        // A deleted face takes its thumbnail file along.
        File faceThumb1 = thumbnail("f1.jpg");
        Uri face1 = ContentUris.withAppendedId(FACES, faces7.get(1).id);
        setThumbnail(face1, faceThumb1);
        assertEquals(1, mResolver.delete(face1, null, null));
        assertFalse(faceThumb1.exists());

        // Resetting image 8 to status 0 deletes its face; cluster 2 keeps image 7's face until
        // that face moves to cluster 1, and then goes with its thumbnail.
        ContentValues reset = new ContentValues();
        reset.put("status", 0);
        assertEquals(1, mResolver.update(status8, reset, null, null));
        Uri face3 = ContentUris.withAppendedId(FACES, faces7.get(3).id);
        assertEquals(List.of("2"), column(face3, "clustering_id", null, null));
        assertEquals(List.of(), column(FACES, "_id", "image_id=?", new String[] {"8"}));
        assertTrue(thumb2.exists());
        new AnalyzedFaceInfoWriter(RuntimeEnvironment.getApplication())
                .saveClusterId((int) faces7.get(3).id, 1);
        assertEquals(List.of("P1"), column(ContentUris.withAppendedId(CLUSTERS, 1), "face_name",
                null, null));
        assertEquals(List.of("1"), column(CLUSTERS, "clustering_id", null, null));
        assertFalse(thumb2.exists());

        // Deleting image 7's status row deletes its faces, and the emptied cluster goes with its
        // thumbnail.
        assertEquals(1, mResolver.delete(status7, null, null));
        assertEquals(List.of(), column(FACES, "_id", null, null));
        assertEquals(List.of(), column(CLUSTERS, "_id", null, null));
        assertFalse(thumb1.exists());

        // open_database: a delete closes the face tables, an insert opens them again.
        Uri open = Uri.parse(FACE + "open_database");
        mResolver.delete(open, null, null);
        assertNull(mResolver.query(STATUS, null, null, null, null));
        mResolver.insert(open, new ContentValues());
        assertEquals(List.of("8"), column(STATUS, "image_id", null, null));
    }

    @Test
    public void ejectedCardRowsLeaveTheProvidersUntilMounted() throws Exception {
        File[] photos = {new File(Environment.getExternalStorageDirectory(), "a.jpg"),
                new File(SD_CARD, "b.jpg")};
        for (int i = 0; i < photos.length; i++) {
            ImageInfoItem item = new ImageInfoItem();
            item.imageId = i + 1;
            item.path = photos[i].getPath();
            Uri status = FaceDbAccessor.insertImageMetadataStatus(mResolver,
                    FaceDbAccessor.buildContentValuesImageMetadataStatus(
                            RuntimeEnvironment.getApplication(), item));
            faces(status, i + 1, i + 1);
        }
        List<String> both = List.of("1", "2");
        assertEquals(both, column(STATUS, "image_id", null, null));
        assertEquals(both, column(FACES, "image_id", null, null));

        broadcast(Intent.ACTION_MEDIA_EJECT, SD_CARD);
        assertEquals(List.of("1"), column(STATUS, "image_id", null, null));
        assertEquals(List.of("1"), column(FACES, "image_id", null, null));

        broadcast(Intent.ACTION_MEDIA_MOUNTED, SD_CARD);
        assertEquals(both, column(STATUS, "image_id", null, null));
        assertEquals(both, column(FACES, "image_id", null, null));
    }
}
