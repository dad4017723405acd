/*
 * The README's start command, standing in for a device that boots with the photo analyzer
 * installed and a gallery that asks it to analyse: run with
 *   mvn -q test -Dtest=HostStart -Dphotos=DIR -Dsurefire.failIfNoSpecifiedTests=false
 * (optionally -Dphoto_analysis_enable=1, stored through the setting provider first). It puts the
 * JPEG files of DIR into the media store under DCIM/, starts PhotoAnalyzerService with
 * REQUEST_PHOTO_ANALYSIS, waits on the service's progress observer (BIND_PHOTO_ANALYZER) until
 * every image is analysed and has its imagesinfo row, and prints the app's three providers.
 */
package com.velnenor.photoanalyzer.host;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.IBinder;

import com.velnenor.photoanalyzer.provider.face.FaceRecognitionStore;
import com.velnenor.photoanalyzer.provider.imageextra.ImageExtraStore;
import com.velnenor.photoanalyzer.provider.setting.SettingStore;
import com.velnenor.photoanalyzer.service.IRemoteAnalysisProgressObserver;
import com.velnenor.photoanalyzer.service.IRemotePhotoAnalyzer;
import com.velnenor.photoanalyzer.service.PhotoAnalyzerService;
import com.velnenor.photoanalyzer.service.RemoteAnalysisProgress;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class HostStart {

    private static final String[] SETTING = {"photo_analysis_enable", "photo_analysis_first_time"};

    private volatile RemoteAnalysisProgress mProgress;

    @Test
    public void start() throws Exception {
        Host.boot(100);
        ContentResolver resolver = Host.app().getContentResolver();
        String enable = System.getProperty(SETTING[0]);
        if (enable != null) {
            ContentValues values = new ContentValues();
            values.put(SETTING[0], Integer.parseInt(enable));
            resolver.update(SettingStore.Setting.CONTENT_URI, values, null, null);
        }
        File[] photos = new File(System.getProperty("photos", ".")).listFiles(
                (dir, name) -> name.toLowerCase().matches(".*\\.jpe?g"));
        Arrays.sort(photos);
        for (File photo : photos) {
            Host.addImage(photo);
        }

        ServiceController<PhotoAnalyzerService> service =
                Host.startService("REQUEST_PHOTO_ANALYSIS");
        IBinder binder = service.get().onBind(Host.intent("BIND_PHOTO_ANALYZER"));
        IRemotePhotoAnalyzer.Stub.asInterface(binder).registerObserver(
                new IRemoteAnalysisProgressObserver.Stub() {
                    @Override
                    public void onChange(RemoteAnalysisProgress progress) {
                        mProgress = progress;
                    }
                });
        Host.await("the analysis to settle", () -> mProgress.getImageCount() == photos.length
                && mProgress.getAnalyzedImageCount() == photos.length
                && Host.count(ImageExtraStore.ImagesInfo.EXTERNAL_CONTENT_URI, null)
                        == photos.length);
        service.destroy();

        try (Cursor c = resolver.query(SettingStore.Setting.CONTENT_URI, SETTING, null, null,
                null)) {
            c.moveToFirst();
            System.out.println("setting: " + SETTING[0] + "=" + c.getInt(0) + " " + SETTING[1] + "="
                    + c.getInt(1));
        }
        try (Cursor images = resolver.query(FaceRecognitionStore.Images.MetadataStatus.CONTENT_URI,
                new String[] {"image_id", "_data", "status"}, null, null, "image_id")) {
            while (images.moveToNext()) {
                System.out.println("image" + row(images));
                try (Cursor faces = resolver.query(
                        FaceRecognitionStore.Images.FaceMetadata.CONTENT_URI,
                        new String[] {"_id", "clustering_id", "pos_x", "pos_y", "width", "height"},
                        "image_id = ?", new String[] {images.getString(0)}, "_id")) {
                    while (faces.moveToNext()) {
                        System.out.println("  face" + row(faces));
                    }
                }
            }
        }
        try (Cursor info = resolver.query(ImageExtraStore.ImagesInfo.EXTERNAL_CONTENT_URI,
                new String[] {"image_id", "_data", "x_ratio", "y_ratio", "width_ratio",
                    "height_ratio"}, null, null, "image_id")) {
            while (info.moveToNext()) {
                System.out.println("imagesinfo" + row(info));
            }
        }
    }

    private static String row(Cursor c) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < c.getColumnCount(); i++) {
            line.append(' ').append(c.getColumnName(i)).append('=').append(
                    c.getType(i) == Cursor.FIELD_TYPE_FLOAT
                            ? String.format("%.3f", c.getFloat(i)) : c.getString(i));
        }
        return line.toString();
    }
}
