/*
 * A plain mutable holder for the inputs a caller passes to PaSequence.start and end. Any field a
 * caller leaves unset stays zero or null, and each sequence reads whichever fields it needs.
 */
package com.velnenor.photoanalyzer.lib;

import android.net.Uri;

/**
 * Information on controlling library processing
 */
public class PaRequestParameter {
    public long clustering_id = 0L;
    public long contact_id = 0L;
    public String face_metadata_ids = null;
    public String face_name = null;
    public String face_phonetic_name = null;
    public long facemetadata_id = 0L;
    public long[] facemetadata_id_list = null;
    public long height = 0L;
    public long image_id = 0L;
    public int isIdentified = 0;
    public Uri uri = null;
    public long width = 0L;
    public long x_position = 0L;
    public long y_position = 0L;
}
