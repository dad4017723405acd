/*
 * Exercises face detection, face clustering and crop framing on synthetic JPEGs painted with
 * java.awt. jpeg() paints cartoon faces, stored upright or sideways, into a new file under the
 * per-test temporary folder. The tests hand those paths to FaceAnalysis and PhotoAnalysis and
 * check the boxes, cluster ids and frames they return against the painted geometry. Box checks
 * allow a few pixels of slack through assertBox. Clustering checks build the known-cluster map
 * from one photo's feature vectors before matching another photo's faces against it.
 */
package com.velnenor.photoanalyzer.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.SparseArray;

import com.velnenor.android.hardware.FaceDetect;
import com.velnenor.android.hardware.FaceDetectPicture;
import com.velnenor.android.hardware.FaceDetectPicture.FacialMetadataResults;
import com.velnenor.android.hardware.FaceDetectPicture.VerifyData;
import com.velnenor.android.hardware.FaceDetectPictureFacade;
import com.velnenor.photoanalyzer.lib.CalibParam;
import com.velnenor.photoanalyzer.lib.FrameRect;
import com.velnenor.photoanalyzer.lib.PhotoAnalyzerWrapper;
import com.velnenor.photoanalyzer.util.ImageUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** Face detection, clustering and clever-crop framing through the stand-ins of the natives. */
@RunWith(RobolectricTestRunner.class)
public class FaceAndPhotoAnalysisTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private final Context mContext = RuntimeEnvironment.getApplication();

    /** Draws person 0 or 1 in the box: a skin-toned ellipse with that person's eyes and mouth. */
    private static void face(Graphics2D g, int person, int x, int y, int w, int h) {
        // One row per person, each value a percent of the face box: first eye x and y offset, eye
        // width and height shared by both eyes, second eye offset, then mouth offset and size. For
        // person 0 in a 120x160 box at (80, 100), the first eye lands at (106, 148) sized 21x22,
        // because 120 * 22 / 100 truncates to 26.
        int[][] features = {{22, 30, 18, 14, 60, 30, 30, 70, 40, 10},
                {28, 50, 14, 16, 58, 50, 42, 80, 16, 8}};
        // Per person, the eye colour and then the mouth colour, so the two people differ in colour
        // as well as in feature placement.
        Color[][] colours = {{new Color(30, 60, 200), new Color(200, 30, 40)},
                {new Color(20, 140, 40), new Color(60, 40, 30)}};
        int[] f = features[person];
        g.setColor(new Color(224, 172, 140));
        g.fillOval(x, y, w, h);
        g.setColor(colours[person][0]);
        g.fillOval(x + w * f[0] / 100, y + h * f[1] / 100, w * f[2] / 100, h * f[3] / 100);
        g.fillOval(x + w * f[4] / 100, y + h * f[5] / 100, w * f[2] / 100, h * f[3] / 100);
        g.setColor(colours[person][1]);
        g.fillRect(x + w * f[6] / 100, y + h * f[7] / 100, w * f[8] / 100, h * f[9] / 100);
    }

    /**
     * Writes a 640x480 scene of faces {person, x, y, w, h} as a JPEG; turned a quarter turn
     * counter-clockwise when stored sideways, as a photo with orientation 90 is.
     */
    private String jpeg(boolean sideways, int[]... faces) throws Exception {
        BufferedImage img = sideways ? new BufferedImage(480, 640, BufferedImage.TYPE_INT_RGB)
                : new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(150, 190, 230));
        // A 640x640 fill covers the canvas in either orientation.
        g.fillRect(0, 0, 640, 640);
        if (sideways) {
            // Translating by 640 and turning -90 degrees maps a drawn point (x, y) to stored (y,
            // 640 - x). A box (x, y, w, h) is therefore stored at (y, 640 - x - w) with width and
            // height swapped, so (380, 140, 140, 180) becomes (140, 120, 180, 140).
            g.translate(0, 640);
            g.rotate(-Math.PI / 2);
        }
        for (int[] f : faces) {
            face(g, f[0], f[1], f[2], f[3], f[4]);
        }
        g.dispose();
        File file = mTmp.newFile();
        ImageIO.write(img, "jpg", file);
        return file.getPath();
    }

    private static void assertBox(int x, int y, int w, int h, FaceDetect.Rect box) {
        String got = box.x + "," + box.y + " " + box.width + "x" + box.height;
        // Position may be off by up to 3 pixels and size by up to 4; the failure message shows the
        // box that was found.
        assertTrue(got, Math.abs(box.x - x) <= 3 && Math.abs(box.y - y) <= 3
                && Math.abs(box.width - w) <= 4 && Math.abs(box.height - h) <= 4);
    }

    private static ArrayList<VerifyData> verifyData(FacialMetadataResults results, int index) {
        VerifyData data = new VerifyData();
        // Only the feature vector is set, in a one-entry list, the shape getOriginalClusterId
        // takes for each known cluster.
        data.featureVector = results.faceData[index].featureVectore;
        return new ArrayList<VerifyData>(Arrays.asList(data));
    }

    private FaceAnalysis faceAnalysis() {
        FaceDetectPicture faceDetect = new FaceDetectPicture();
        // The detector must report 0 from start before FaceAnalysis is given it.
        assertEquals(0, faceDetect.start());
        return new FaceAnalysis(mContext, faceDetect);
    }

    @Test
    public void detectFaceFindsTheDrawnFacesInSourcePixels() throws Exception {
        FaceAnalysis analysis = faceAnalysis();
        String path =
                jpeg(false, new int[] {0, 80, 100, 120, 160}, new int[] {1, 380, 140, 140, 180});
        FacialMetadataResults upright = analysis.detectFace(0, path);
        assertEquals(2, upright.faceNum);
        assertBox(80, 100, 120, 160, upright.faceData[0].position);
        assertBox(380, 140, 140, 180, upright.faceData[1].position);
        assertEquals(FaceDetect.FEATURE_VECTOR_SIZE, upright.faceData[0].featureVectore.length);

        // Stored sideways, orientation 90: the boxes are in the stored pixels, (y, 640 - x - w).
        FacialMetadataResults sideways = analysis.detectFace(90,
                jpeg(true, new int[] {0, 80, 100, 120, 160}, new int[] {1, 380, 140, 140, 180}));
        // Traced through the rotation, person 1 is stored at y 120 and person 0 at (100, 440), so
        // in the stored pixels person 1 now comes first.
        assertEquals(2, sideways.faceNum);
        assertBox(140, 120, 180, 140, sideways.faceData[0].position);
        assertBox(100, 440, 160, 120, sideways.faceData[1].position);

        // The same picture as the RGB buffer the program makes of a decoded bitmap.
        FaceDetectPictureFacade.InputRgbBinaryInfo rgb =
                new FaceDetectPictureFacade.InputRgbBinaryInfo();
        rgb.data = ImageUtil.pixelsToBuffer(BitmapFactory.decodeFile(path));
        // Width and height describe the upright decoded file, 640 by 480.
        rgb.width = 640;
        rgb.height = 480;
        FacialMetadataResults fromRgb = analysis.detectFace(rgb);
        assertEquals(2, fromRgb.faceNum);
        assertBox(380, 140, 140, 180, fromRgb.faceData[1].position);

        // No skin-toned area: no face.
        assertNull(analysis.detectFace(0, jpeg(false)));
        // An empty temporary file, with nothing to decode, also gives null.
        assertNull(analysis.detectFace(0, mTmp.newFile().getPath()));
    }

    @Test
    public void samePersonDrawnTwiceIsClusteredTogetherAndAnotherApart() throws Exception {
        FaceAnalysis analysis = faceAnalysis();
        FacialMetadataResults first = analysis.detectFace(0,
                jpeg(false, new int[] {0, 60, 80, 150, 200}, new int[] {1, 400, 120, 120, 150}));
        // A second photo, stored sideways: person 1 now left and bigger, person 0 right.
        FacialMetadataResults second = analysis.detectFace(90,
                jpeg(true, new int[] {1, 40, 150, 180, 220}, new int[] {0, 420, 200, 110, 140}));
        // The first photo is upright, so its index 0 is person 0 at y 80, keyed as cluster 5, and
        // index 1 is person 1, keyed as cluster 7.
        SparseArray<ArrayList<VerifyData>> known = new SparseArray<ArrayList<VerifyData>>();
        known.put(5, verifyData(first, 0));
        known.put(7, verifyData(first, 1));

        // Faces come top first in the stored pixels: person 0 (stored y 110) before person 1.
        assertEquals(5, analysis.getOriginalClusterId(verifyData(second, 0), known));
        // Person 1 (40, 150, 180, 220) is stored at (150, 420, 220, 180) and person 0 (420, 200,
        // 110, 140) at (200, 110, 140, 110), so the second photo's index 1 is person 1.
        assertEquals(7, analysis.getOriginalClusterId(verifyData(second, 1), known));

        // Alone with person 0's cluster, person 1 is not put in it (the program then asks the
        // face provider for a new id).
        known.remove(7);
        // With only cluster 5 known, any result other than 5 passes.
        assertNotEquals(5, analysis.getOriginalClusterId(verifyData(second, 1), known));
    }

    @Test
    public void analyzeThenSearchFramingGivesTheAskedAspectOverTheFace() throws Exception {
        PhotoAnalysis analysis = new PhotoAnalysis(mContext);
        String path = jpeg(false, new int[] {0, 480, 40, 120, 160});
        // Rect takes left, top, right and bottom, so this is the drawn face box at 480,40 sized
        // 120x160.
        ArrayList<Rect> faces = new ArrayList<Rect>(Arrays.asList(new Rect(480, 40, 600, 200)));
        byte[] meta = analysis.analyze(analysis.createInputParam(path, 0, faces));
        assertNotNull(meta);

        CalibParam param = new CalibParam();
        param.aspectRatio = 0.5f;
        FrameRect frame = PhotoAnalyzerWrapper.searchFraming(mContext, meta, param);
        // Frame values are fractions of the picture, so the pixel aspect is width * 640 over
        // height * 480.
        assertEquals(0.5, frame.width * 640 / (frame.height * 480), 0.01);
        assertEquals(1f, frame.height, 0.001);
        // As wide as fits over the face (x 480 to 600), pushed back inside the picture.
        assertEquals(400 / 640f, frame.x, 0.001);
        // Full height is 480 pixels, so aspect 0.5 gives 240 pixels, 0.375 of the width. Starting
        // at 400, the frame ends at the right edge, 640, and spans the face from 480 to 600.
        assertTrue(frame.x <= 480 / 640f && frame.x + frame.width >= 600 / 640f);

        // No faces: the frame goes over the cell with the most detail (a striped patch).
        BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        // Ten stripes 2 pixels wide every 4 pixels from x 20, each 80 high from y 380, near the
        // bottom left corner.
        for (int x = 20; x < 80; x += 4) {
            img.getGraphics().fillRect(x, 380, 2, 80);
        }
        File file = mTmp.newFile();
        ImageIO.write(img, "jpg", file);
        meta = analysis.analyze(
                analysis.createInputParam(file.getPath(), 0, new ArrayList<Rect>()));
        param.aspectRatio = 2f;
        frame = PhotoAnalyzerWrapper.searchFraming(mContext, meta, param);
        assertEquals(2.0, frame.width * 640 / (frame.height * 480), 0.01);
        // Aspect 2 at full width gives 640 by 320 pixels, a height of 2/3. With y + height = 1, y
        // is 1/3, the bottom band that holds the stripes.
        assertEquals(1f, frame.width, 0.001);
        assertEquals(1f, frame.y + frame.height, 0.001);

        // Three bytes that analyze never produced give no frame.
        assertNull(PhotoAnalyzerWrapper.searchFraming(mContext, new byte[] {1, 2, 3}, param));
    }
}
