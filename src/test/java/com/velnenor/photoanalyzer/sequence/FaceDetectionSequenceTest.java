/*
 * Checks that adjustClustering, a private step of FaceDetectionSequence, gives a detected face the
 * best-scoring cluster within its original cluster. The sequence is built normally. Reflection
 * then replaces its private fields with a scoring FaceAnalysis, a registered-face map and one
 * detected face before the private method is invoked.
 */
package com.velnenor.photoanalyzer.sequence;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.SparseIntArray;

import com.velnenor.android.hardware.FaceDetectPicture.VerifyData;
import com.velnenor.photoanalyzer.analysis.FaceAnalysis;
import com.velnenor.photoanalyzer.util.ThreadSafeSparseArray;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cluster a recognised face joins within its original cluster. */
@RunWith(RobolectricTestRunner.class)
public class FaceDetectionSequenceTest {

    private static Field field(String name) throws Exception {
        // getDeclaredField finds only fields declared by FaceDetectionSequence itself, not
        // inherited ones.
        Field field = FaceDetectionSequence.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void faceJoinsTheClusterThatScoredHighestNotTheHighestClusterId() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FaceDetectionSequence sequence = new FaceDetectionSequence(context);
        // Clusters 12 and 5 of original cluster 7 score 10 and 40.
        field("mFaceAnalysis").set(sequence, new FaceAnalysis(context, null) {
            @Override
            public SparseIntArray getClusterIdScores(VerifyData face, ArrayList<VerifyData> list) {
                SparseIntArray scores = new SparseIntArray();
                // SparseIntArray keeps its keys sorted, so 5 sits before 12. Taking the last entry
                // would give 12 with score 10, while the highest score is 40, for 5.
                scores.put(12, 10);
                scores.put(5, 40);
                return scores;
            }
        });
        ThreadSafeSparseArray registered = new ThreadSafeSparseArray();
        // Original cluster 7 is registered with an empty list, which the overridden scorer
        // ignores.
        registered.put(7, new ArrayList<VerifyData>());
        field("mVerifyDataSparseArray").set(sequence, registered);
        FaceDetectionSequence.FaceDataEx face = new FaceDetectionSequence.FaceDataEx();
        face.originalClusteringId = 7;
        ((List<Object>) field("mDetectedFaces").get(sequence)).add(face);

        Method adjust = FaceDetectionSequence.class.getDeclaredMethod("adjustClustering");
        adjust.setAccessible(true);
        adjust.invoke(sequence);
        assertEquals(5, face.clusteringId);
        assertEquals(40, face.similarityScore);
    }
}
