/*
 * Stand-in for the device vendor's media-store contract class, which this machine can't have.
 * It holds only the members the photo analyzer reads, directly or by reflection; the URIs are
 * served by the media-store stand-in of the Robolectric host (stubs/host).
 */
package com.sonyericsson.provider;

import android.net.Uri;
import android.provider.MediaStore;

public final class SemcMediaStore {

    private SemcMediaStore() {
    }

    /** The media store's images with the vendor columns. */
    public static final class ExtendedImages {
        public interface ExtendedImageColumns {
            String SOMC_FOLDER_CATEGORY = "somccategory";
        }

        public static final class Media {
            public static final Uri EXTERNAL_CONTENT_URI =
                    Uri.parse("content://" + MediaStore.AUTHORITY + "/external/extended/images/media");
        }
    }

    /** The media store's files with the vendor columns. */
    public static final class ExtendedFiles {
        public interface ExtendedFileColumns {
            String SOMC_FILE_TYPE = "somctype";
        }

        public static Uri getContentUri(String volumeName) {
            return Uri.parse("content://" + MediaStore.AUTHORITY + "/" + volumeName
                    + "/extended/file");
        }
    }
}
