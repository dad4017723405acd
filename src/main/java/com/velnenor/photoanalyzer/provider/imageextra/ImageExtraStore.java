package com.velnenor.photoanalyzer.provider.imageextra;

import android.net.Uri;

/**
 * Public contract of the image extra provider.
 */
public final class ImageExtraStore {

    private ImageExtraStore() {
    }

    /**
     * The analysis information of each image.
     */
    public static final class ImagesInfo {
        public static final Uri EXTERNAL_CONTENT_URI =
                Uri.parse("content://" + ImageExtraInternalStore.AUTHORITY + "/external/imagesinfo");
    }
}
