/*
 * Tracks, for the whole process, volume paths reported as ejected, so that
 * StorageManagerImpl.isAvailable can treat them as unavailable.
 */
package com.velnenor.photoanalyzer.storage;

import java.util.ArrayList;
import java.util.List;

class EjectStoragePath {
    private static ArrayList<String> sEjectPathList = new ArrayList<String>();

    public static synchronized void addEjectPath(String path) {
        sEjectPathList.add(path);
    }

    public static synchronized void removeEjectPath(String path) {
        sEjectPathList.remove(path);
    }

    /**
     * Returns a copy, so callers can read the list without holding the class lock.
     */
    public static synchronized List<String> getEjectList() {
        return new ArrayList<String>(sEjectPathList);
    }

}
