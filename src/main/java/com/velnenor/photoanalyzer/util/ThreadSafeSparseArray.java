/*
 * A SparseArray from int keys to lists of VerifyData in which each overridden method is
 * synchronized on the instance, so single calls from different threads do not interleave. A
 * sequence of calls, such as size then valueAt, or get then put, is not atomic; callers need to
 * hold the array's own monitor across it. The lists themselves are not guarded, so changing a list
 * returned by get is outside this lock, and SparseArray methods not overridden here run
 * unsynchronized.
 */
package com.velnenor.photoanalyzer.util;

import android.util.SparseArray;

import com.velnenor.android.hardware.FaceDetectPicture;

import java.util.ArrayList;

public class ThreadSafeSparseArray extends SparseArray<ArrayList<FaceDetectPicture.VerifyData>> {

    @Override
    public synchronized SparseArray<ArrayList<FaceDetectPicture.VerifyData>> clone() {
        // Copying under the lock keeps other threads from changing the array while the copy is
        // made.
        return super.clone();
    }

    @Override
    public synchronized ArrayList<FaceDetectPicture.VerifyData> get(int key) {
        return super.get(key);
    }

    @Override
    public synchronized ArrayList<FaceDetectPicture.VerifyData> get(int key,
            ArrayList<FaceDetectPicture.VerifyData> valueIfKeyNotFound) {
        // The fallback value is returned when the key is absent, just as in the base class.
        return super.get(key, valueIfKeyNotFound);
    }

    @Override
    public synchronized void delete(int key) {
        super.delete(key);
    }

    @Override
    public synchronized void remove(int key) {
        // Java monitors are reentrant, so if the base implementation calls another overridden
        // method, that call takes the same lock again without blocking.
        super.remove(key);
    }

    @Override
    public synchronized void removeAt(int index) {
        // An index read earlier from size or indexOfKey can be stale by now unless the caller held
        // the lock over both calls.
        super.removeAt(index);
    }

    @Override
    public synchronized void put(int key, ArrayList<FaceDetectPicture.VerifyData> value) {
        super.put(key, value);
    }

    @Override
    public synchronized int size() {
        // SparseArray compacts removed entries lazily inside reads such as size, keyAt and
        // valueAt, so these reads can change the internal arrays and need the lock as much as
        // writes do.
        return super.size();
    }

    @Override
    public synchronized int keyAt(int index) {
        return super.keyAt(index);
    }

    @Override
    public synchronized ArrayList<FaceDetectPicture.VerifyData> valueAt(int index) {
        return super.valueAt(index);
    }

    @Override
    public synchronized void setValueAt(int index, ArrayList<FaceDetectPicture.VerifyData> value) {
        super.setValueAt(index, value);
    }

    @Override
    public synchronized int indexOfKey(int key) {
        return super.indexOfKey(key);
    }

    @Override
    public synchronized int indexOfValue(ArrayList<FaceDetectPicture.VerifyData> value) {
        return super.indexOfValue(value);
    }

    @Override
    public synchronized void clear() {
        super.clear();
    }

    @Override
    public synchronized void append(int key, ArrayList<FaceDetectPicture.VerifyData> value) {
        // append is a fast path for a key larger than every existing key and falls back to an
        // ordinary put otherwise.
        super.append(key, value);
    }
}
