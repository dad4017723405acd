/*
 * Each call returns a new StorageManagerImpl bound to the given context.
 */
package com.velnenor.photoanalyzer.storage;

import android.content.Context;

public class StorageManagerFactory {

    private StorageManagerFactory() {
    }

    public static StorageManager create(Context context) {
        return new StorageManagerImpl(context);
    }

}
