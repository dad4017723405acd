/*
 * Helpers for a crop query: one makes sure the projection sent to the underlying store includes
 * "meta_data", which CleverCropCursor reads, and the other builds a CalibParam from the Uri's
 * aspect-ratio parameter.
 */
package com.velnenor.photoanalyzer.provider.imageextra;

import android.net.Uri;

import com.velnenor.photoanalyzer.lib.CalibParam;

public class CleverCropUtils {
    /**
     * Returns the same array if "meta_data" is present; otherwise it returns a copy one longer, so
     * {"_id","x_ratio"} becomes {"_id","x_ratio","meta_data"}. The input is not modified.
     */
    public static String[] addMetadataColumns(String[] projectionIn) {
        for (String column : projectionIn) {
            if ("meta_data".equals(column)) {
                // already exists
                return projectionIn;
            }
        }

        String[] newPro = new String[projectionIn.length + 1];
        for (int i = 0; i < projectionIn.length; i++) {
            newPro[i] = projectionIn[i];
        }
        newPro[projectionIn.length] = "meta_data";

        return newPro;
    }

    /**
     * For example, "crop_rect_aspect_ratio=1.5" sets aspectRatio to 1.5; a missing or unparsable
     * value keeps the default.
     */
    public static CalibParam buildCalibParam(Uri uri) {
        CalibParam param = new CalibParam();

        try {
            String aspectRatio = uri
                    .getQueryParameter(ImageExtraInternalStore.CleverCropParameter.CROP_RECT_ASPECT_RATIO);
            if (aspectRatio != null) {
                param.aspectRatio = Float.parseFloat(aspectRatio);
            }
        } catch (NumberFormatException e) {
            // ignore
        }

        return param;
    }
}
