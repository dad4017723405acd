/*
 * Updates EjectStoragePath from media broadcasts: an eject adds the volume's path and a mount
 * removes it.
 */
package com.velnenor.photoanalyzer.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

public class StorageIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            String primaryPath = Environment.getExternalStorageDirectory().getPath();
            // The path of the intent's data URI is the volume's mount point, and it is compared
            // directly with the stored paths.
            String path = intent.getData().getPath();
            // The primary external storage path is never recorded, so an eject broadcast never
            // marks it unavailable.
            if (!(primaryPath.equals(path))) {
                if (Intent.ACTION_MEDIA_EJECT.equals(action)) {
                    EjectStoragePath.addEjectPath(path);
                } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                    EjectStoragePath.removeEjectPath(path);
                }
            }
        }
    }

}
