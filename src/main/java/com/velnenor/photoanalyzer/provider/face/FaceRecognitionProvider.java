/*
 * Serves face-recognition data through a content provider backed by one SQLite database, in which
 * most tables and views are created once per storage volume and named with the primary storage's
 * FAT volume id in hex. URIs are mapped to integer ids by the static matcher, and getTableName
 * combines such an id with the volume id held by the database helper to get the table or view to
 * use. delete, insert, query and update each take mFrDatabaseLock first and refuse per-volume URIs
 * while no helper or volume id is set. A broadcast receiver clears the volume id on eject and sets
 * it again on mount through openFrDatabase. The nested helper builds and migrates the schema,
 * keeps stored storage root paths in step with the device, installs triggers that call back into
 * Java to delete thumbnail files, and drops the tables of volumes beyond the three most recently
 * mounted.
 */
package com.velnenor.photoanalyzer.provider.face;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.velnenor.photoanalyzer.database.FaceDbAccessor;
import com.velnenor.photoanalyzer.database.MediaDbAccessor;
import com.velnenor.photoanalyzer.database.MediaImageItem;
import com.velnenor.photoanalyzer.provider.face.FaceRecognitionInternalStore.StorageMapColumns;
import com.velnenor.photoanalyzer.storage.StorageManager;
import com.velnenor.photoanalyzer.storage.StorageManagerFactory;
import com.velnenor.photoanalyzer.storage.StorageType;
import com.velnenor.photoanalyzer.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lifecycle: onCreate registers the mount receiver and creates the helper only when external
 * storage is already mounted, so mFrOpenHelper can stay null until a mount broadcast arrives. The
 * data entry points handle that: query returns null, while delete, insert, update and applyBatch
 * throw UnsupportedOperationException.
 */
public class FaceRecognitionProvider extends ContentProvider {

    /**
     * Prefix added to messages logged under the shared "[Photo Analyzer]" tag.
     */
    private static final String SUB_TAG = "[Photo Analyzer][FaceRecognitionProvider]: ";
    private static final boolean DEBUG = false;
    /**
     * Name of the single database file that holds the global tables and every volume's per-volume
     * tables.
     */
    public static final String FR_DATABASE_NAME = "facerecognition.db";
    /**
     * SQLiteOpenHelper compares this with the stored version: a higher value runs onUpgrade, where
     * each migration block whose threshold is at or above the stored version runs, and a lower
     * value runs onDowngrade, which reruns every step from version 0.
     */
    private static final int FR_DATABASE_VERSION = 27;
    /**
     * Base name of the face/clustering join view; getTableName appends "_" and the volume id.
     */
    private static final String FACE_META_CLUSTERING_VIEW_NAME = "images_face_meta_clustering";
    /**
     * Guards mFrOpenHelper and the volume id inside it; taken by every data method, by applyBatch,
     * and by the open and close paths that the mount receiver triggers, so a volume switch cannot
     * happen halfway through a query or write.
     */
    private final Object mFrDatabaseLock = new Object();
    /**
     * Created lazily by openFrDatabase; building it does not open the database, which happens on
     * the first getReadableDatabase or getWritableDatabase call.
     */
    FacerecognitionDatabaseHelper mFrOpenHelper = null;
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Acts only when the broadcast's data path equals the primary external storage directory;
     * events for any other volume are ignored.
     */
    private BroadcastReceiver mUnmountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent or its data may be absent, in which case path stays null and the equals
            // check below fails, so nothing happens.
            String path = null;
            if (intent != null && intent.getData() != null) {
                path = intent.getData().getPath();
            }
            String primaryPath = Environment.getExternalStorageDirectory().getPath();
            if (primaryPath.equals(path) && intent != null) {
                // Eject clears the volume id so per-volume URIs are refused; mount recomputes the
                // volume id, which may differ if another card was inserted, and points the helper
                // at that volume's tables.
                if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) {
                    closeExternalImageTable();
                } else if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
                    openFrDatabase();
                }
            }
        }
    };

    /**
     * Installed by the helper's onOpen as the SQL function _OBJECT_REMOVED; the thumbnail triggers
     * call it with OLD.face_thumbnail_data, so removing or identifying a face row also deletes its
     * thumbnail file. Null or empty arguments are skipped and the result of File.delete is not
     * checked.
     */
    private final SQLiteDatabase.CustomFunction mObjectRemovedCallback =
            new SQLiteDatabase.CustomFunction() {
                @Override
                public synchronized void callback(String[] args) {
                    if (args != null && args.length > 0
                            && args[0] != null && args[0].length() > 0) {
                        File file = new File(args[0]);
                        file.delete();
                    }
                }
            };

    /**
     * The ids are not contiguous. EXTERNAL_VOLUMEID_MAP and STORAGE_MAP are never registered with
     * the matcher; they only let the helper resolve its two global tables through getTableName.
     * OPEN_DATABASE is a control URI, not a table.
     */
    interface UriIds {
        int EXTERNAL_VOLUMEID_MAP = 1;
        int STORAGE_MAP = 15;
        int IMAGES_META_STATUS = 3;
        int IMAGES_META_STATUS_ID = 4;
        int IMAGES_META_STATUS_SPECIFIED_IMAGE_ID = 5;
        int IMAGES_FACE_METADATA = 6;
        int IMAGES_FACE_METADATA_ID = 7;
        int IMAGES_FACE_METADATA_ALL = 8;
        int IMAGES_CLUSTERING = 9;
        int IMAGES_CLUSTERING_ID = 10;
        /**
         * Inserting to this URI opens or re-targets the database; deleting from it clears the
         * volume id.
         */
        int OPEN_DATABASE = 100;
        int IMAGES_FACE_META_CLUSTER = 11;
        int IMAGES_FACE_META_OPTIMIZE_CLUSTERING = 12;
        int IMAGES_FACE_META_PREFERRED_DETECTION = 13;
    }

    static {
        // Every URI shares one authority. A "#" segment matches only digits, so the id-suffixed
        // forms always carry a numeric row or clustering id, which the data methods read back with
        // getLastPathSegment.
        sUriMatcher.addURI(
                "com.velnenor.photoanalyzer.provider.face",
                "images/meta_status",
                UriIds.IMAGES_META_STATUS);
        sUriMatcher.addURI(
                "com.velnenor.photoanalyzer.provider.face",
                "images/meta_status/#",
                UriIds.IMAGES_META_STATUS_ID);
        sUriMatcher.addURI(
                "com.velnenor.photoanalyzer.provider.face",
                "images/meta_status_specified_image",
                UriIds.IMAGES_META_STATUS_SPECIFIED_IMAGE_ID);
        sUriMatcher.addURI(
                "com.velnenor.photoanalyzer.provider.face",
                "images/facemetadata",
                UriIds.IMAGES_FACE_METADATA);
        sUriMatcher.addURI(
                "com.velnenor.photoanalyzer.provider.face",
                "images/facemetadata/#",
                UriIds.IMAGES_FACE_METADATA_ID);
        sUriMatcher.addURI(
                "com.velnenor.photoanalyzer.provider.face",
                "images/all_facemetadata",
                UriIds.IMAGES_FACE_METADATA_ALL);
        sUriMatcher.addURI(
                "com.velnenor.photoanalyzer.provider.face",
                "images/clustering",
                UriIds.IMAGES_CLUSTERING);
        sUriMatcher.addURI(
                "com.velnenor.photoanalyzer.provider.face",
                "images/clustering/#",
                UriIds.IMAGES_CLUSTERING_ID);
        sUriMatcher.addURI(
                "com.velnenor.photoanalyzer.provider.face",
                "open_database",
                UriIds.OPEN_DATABASE);

        // Resolves to the per-volume join view, so it can be queried but not written.
        sUriMatcher.addURI(
                "com.velnenor.photoanalyzer.provider.face",
                "images/face_meta_clustering",
                UriIds.IMAGES_FACE_META_CLUSTER);
        sUriMatcher.addURI(
                "com.velnenor.photoanalyzer.provider.face",
                "images/facemetadata_optimize_clustering",
                UriIds.IMAGES_FACE_META_OPTIMIZE_CLUSTERING);
        // Despite its path, this id resolves to the preferred-detection view in getTableName.
        sUriMatcher.addURI(
                "com.velnenor.photoanalyzer.provider.face",
                "images/all_facemetadata_register",
                UriIds.IMAGES_FACE_META_PREFERRED_DETECTION);
    }

    /**
     * True for every registered data URI id, since all of them name tables or views suffixed with
     * a volume id. The two global-table ids, OPEN_DATABASE and UriMatcher.NO_MATCH give false.
     * Callers use this to refuse per-volume URIs while no volume is mounted.
     */
    private static boolean isExternalImagesTable(int table) {
        boolean isExternal = false;
        switch (table) {
            case UriIds.IMAGES_META_STATUS:
            case UriIds.IMAGES_META_STATUS_ID:
            case UriIds.IMAGES_META_STATUS_SPECIFIED_IMAGE_ID:
            case UriIds.IMAGES_FACE_METADATA:
            case UriIds.IMAGES_FACE_METADATA_ID:
            case UriIds.IMAGES_FACE_METADATA_ALL:
            case UriIds.IMAGES_CLUSTERING:
            case UriIds.IMAGES_CLUSTERING_ID:
            case UriIds.IMAGES_FACE_META_CLUSTER:
            case UriIds.IMAGES_FACE_META_OPTIMIZE_CLUSTERING:
            case UriIds.IMAGES_FACE_META_PREFERRED_DETECTION:
                isExternal = true;
                break;
            default:
                break;
        }
        return isExternal;
    }

    /**
     * Static so the helper can resolve tables of volumes other than the current one during
     * migration and cleanup. Returns null for a per-volume id when volumeID is null, and for any
     * id with no table, such as OPEN_DATABASE or NO_MATCH. Example: IMAGES_CLUSTERING_ID with
     * volume "1a2b" gives "images_clustering_1a2b".
     */
    static String getTableName(int table, String volumeID) {
        String tableName = null;
        // Without this check the suffix would become the literal text "null".
        if (isExternalImagesTable(table) && volumeID == null) {
            return tableName;
        }

        switch (table) {
            case UriIds.EXTERNAL_VOLUMEID_MAP:
                tableName = "external_volumeid_map";
                break;

            case UriIds.STORAGE_MAP:
                tableName = "storage_map";
                break;

            case UriIds.IMAGES_META_STATUS:
            case UriIds.IMAGES_META_STATUS_ID:
            case UriIds.IMAGES_META_STATUS_SPECIFIED_IMAGE_ID:
                tableName = "images_meta_status_" + volumeID;
                break;

            case UriIds.IMAGES_FACE_METADATA:
            case UriIds.IMAGES_FACE_METADATA_ID:
            case UriIds.IMAGES_FACE_METADATA_ALL:
            // The optimize-clustering URI reads the face metadata table directly through a raw
            // query in query().
            case UriIds.IMAGES_FACE_META_OPTIMIZE_CLUSTERING:
                tableName = "images_face_metadata_" + volumeID;
                break;

            case UriIds.IMAGES_CLUSTERING:
            case UriIds.IMAGES_CLUSTERING_ID:
                tableName = "images_clustering_" + volumeID;
                break;

            case UriIds.IMAGES_FACE_META_CLUSTER:
                tableName = FACE_META_CLUSTERING_VIEW_NAME + "_"
                        + volumeID;
                break;

            // Maps the "all_facemetadata_register" URI to the view created by
            // createImageFaceMetadataPreferredDetectionView.
            case UriIds.IMAGES_FACE_META_PREFERRED_DETECTION:
                tableName = "images_face_metadata_preferred_detection_" + volumeID;
                break;

            default:
                break;
        }
        return tableName;
    }

    /**
     * Plain table URIs pass the caller's selection through unchanged. Row-id URIs narrow it to
     * "_id=<id>", and clustering-id URIs narrow it to "clustering_id=<id>" instead of the row id.
     * The specified-image URI, the two views and the optimize-clustering URI reach the default
     * branch and throw.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int table = sUriMatcher.match(uri);
        int count = 0;
        synchronized (mFrDatabaseLock) {
            // Checked under the lock, so the helper and its volume id cannot change between this
            // check and the table lookup below.
            if (mFrOpenHelper == null
                    || (mFrOpenHelper.getUsingVolumeID() == null && isExternalImagesTable(table))) {
                throw new UnsupportedOperationException("URI " + uri);
            }
            String deleteSelection;

            switch (table) {
                case UriIds.IMAGES_META_STATUS:
                case UriIds.IMAGES_FACE_METADATA:
                case UriIds.IMAGES_FACE_METADATA_ALL:
                case UriIds.IMAGES_CLUSTERING:
                    deleteSelection = selection;
                    break;
                case UriIds.IMAGES_META_STATUS_ID:
                case UriIds.IMAGES_FACE_METADATA_ID: {
                    String id = uri.getLastPathSegment();
                    // The caller's selection is wrapped in parentheses so an OR inside it cannot
                    // escape the id restriction. Example: ".../meta_status/5" with selection
                    // "status=1 OR status=2" gives "_id=5 AND (status=1 OR status=2)".
                    deleteSelection = "_id=" + id
                            + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                    break;
                }
                case UriIds.IMAGES_CLUSTERING_ID: {
                    String id = uri.getLastPathSegment();
                    deleteSelection = "clustering_id=" + id
                            + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                    break;
                }
                // Acts as "close": the per-volume tables become unreachable, but the helper and
                // the database stay open. Returns 0, so no change is notified.
                case UriIds.OPEN_DATABASE: {
                    closeExternalImageTable();
                    return 0;
                }
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
            // For the ids handled above, the volume check at the top keeps this non-null; the null
            // check only guards the lookup.
            String tableName = mFrOpenHelper.getTableName(table);
            if (tableName != null) {
                final SQLiteDatabase db = mFrOpenHelper.getWritableDatabase();
                count = db.delete(tableName, deleteSelection, selectionArgs);
            }
        }
        // Notifies outside the lock and only when rows were actually removed, so observers are not
        // woken for no-op deletes.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * Only the six plain and id-suffixed table URIs have types. The specified-image URI shares the
     * metadata-status directory type, and all_facemetadata shares the face-metadata directory
     * type. The views, the optimize-clustering URI and OPEN_DATABASE throw.
     */
    @Override
    public String getType(Uri uri) {
        String mimeType;
        switch (sUriMatcher.match(uri)) {
            case UriIds.IMAGES_META_STATUS:
            case UriIds.IMAGES_META_STATUS_SPECIFIED_IMAGE_ID:
                mimeType = "vnd.android.cursor.dir/vnd.sonymobile.facerecognition.Images.MetadataStatus";
                break;

            case UriIds.IMAGES_META_STATUS_ID:
                mimeType = "vnd.android.cursor.item/vnd.sonymobile.facerecognition.Images.MetadataStatus";
                break;

            case UriIds.IMAGES_FACE_METADATA:
            case UriIds.IMAGES_FACE_METADATA_ALL:
                mimeType = "vnd.android.cursor.dir/vnd.sonymobile.facerecognition.Images.FaceMetadata";
                break;

            case UriIds.IMAGES_FACE_METADATA_ID:
                mimeType = "vnd.android.cursor.item/vnd.sonymobile.facerecognition.Images.FaceMetadata";
                break;

            case UriIds.IMAGES_CLUSTERING:
                mimeType = "vnd.android.cursor.dir/vnd.sonymobile.facerecognition.Images.Clustering";
                break;

            case UriIds.IMAGES_CLUSTERING_ID:
                mimeType = "vnd.android.cursor.item/vnd.sonymobile.facerecognition.Images.Clustering";
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return mimeType;
    }

    /**
     * Accepts meta status, the specified-image form, face metadata and clustering rows; any other
     * URI except OPEN_DATABASE throws. The returned URI is built from the store's CONTENT_URI for
     * that table rather than from the request URI.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int table = sUriMatcher.match(uri);
        Uri returnUri = null;

        synchronized (mFrDatabaseLock) {
            if (mFrOpenHelper == null
                    || (mFrOpenHelper.getUsingVolumeID() == null && isExternalImagesTable(table))) {
                throw new UnsupportedOperationException("URI " + uri);
            }
            Uri baseUri;

            switch (table) {
                case UriIds.IMAGES_META_STATUS: {
                    baseUri = FaceRecognitionInternalStore.Images.MetadataStatus.CONTENT_URI;
                    break;
                }
                // Every caller value except image_id is discarded: the row is rebuilt from the
                // media database entry for that image. If the id cannot be parsed or no image
                // matches, null is returned and nothing is inserted.
                case UriIds.IMAGES_META_STATUS_SPECIFIED_IMAGE_ID: {
                    baseUri = FaceRecognitionInternalStore.Images.MetadataStatus.CONTENT_URI;
                    String imageId = values.getAsString("image_id");
                    values = getContentValueForImageMetaStatusBySpecifiedImage(imageId);
                    if (values == null) {
                        return returnUri;
                    }
                    break;
                }
                case UriIds.IMAGES_FACE_METADATA: {
                    baseUri = FaceRecognitionInternalStore.Images.FaceMetadata.CONTENT_URI;
                    break;
                }
                case UriIds.IMAGES_CLUSTERING: {
                    baseUri = FaceRecognitionInternalStore.Images.Clustering.CONTENT_URI;
                    break;
                }
                // Acts as "open": recomputes the volume id and creates the helper or switches it
                // to that volume. No row is inserted and null is returned.
                case UriIds.OPEN_DATABASE: {
                    openFrDatabase();
                    return returnUri;
                }
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
            String tableName = mFrOpenHelper.getTableName(table);
            if (tableName != null) {
                final SQLiteDatabase db = mFrOpenHelper.getWritableDatabase();
                // SQLiteDatabase.insert returns -1 on failure, so the rowId > 0 checks below leave
                // returnUri null and skip the notification.
                final long rowId = db.insert(tableName, null, values);
                // Example: a clustering row stored as _id 7 with clustering_id 42 returns
                // ".../42". That matches how id-suffixed clustering URIs are resolved, because
                // query, update and delete select them by clustering_id.
                if (rowId > 0 && table == UriIds.IMAGES_CLUSTERING
                        && values.getAsLong("clustering_id") != null) {
                    // Clustering rows are addressed by their clustering id, not the row id
                    final long clusteringId = values.getAsLong("clustering_id");
                    returnUri = ContentUris.withAppendedId(baseUri, clusteringId);
                } else if (rowId > 0) {
                    returnUri = ContentUris.withAppendedId(baseUri, rowId);
                }
            }
        }
        // Notifies on the new item's URI, outside the lock, and only after a successful insert.
        if (returnUri != null) {
            getContext().getContentResolver().notifyChange(returnUri, null);
        }
        return returnUri;
    }

    /**
     * Parses imageId as a long before putting it in the media selection, then reads the first
     * matching row through MediaDbAccessor, indexes its columns and converts them with
     * FaceDbAccessor. Returns null for a null or non-numeric id (Long.parseLong throws
     * NumberFormatException for both), a null cursor, or an image that does not exist.
     */
    private ContentValues getContentValueForImageMetaStatusBySpecifiedImage(String imageId) {
        ContentValues values = null;
        long id;
        try {
            id = Long.parseLong(imageId);
        } catch (NumberFormatException e) {
            return values;
        }
        String selection = "_id = " + id;
        Cursor cursor = MediaDbAccessor.getImagesCursor(getContext(), selection);
        if (cursor != null) {
            // An empty result closes the cursor and leaves values null, which makes insert return
            // null.
            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                // Only the first row is used; the selection is on _id, so at most one image is
                // expected.
                cursor.moveToFirst();
                HashMap<String, Integer> columnIndexMap = MediaDbAccessor
                        .getImageMediaColumnsIndex(cursor);
                MediaImageItem imageColumns = MediaDbAccessor.getImageMediaColumnsValue(
                        cursor, columnIndexMap);
                values = FaceDbAccessor.
                        buildContentValuesImageMetadataStatus(getContext(), imageColumns);
                cursor.close();
            }
        }
        return values;
    }

    /**
     * Registers for eject and mount broadcasts with the "file" data scheme, which these storage
     * broadcasts use for the mount-point URI. It then opens the database only if external storage
     * is mounted, read-only included. Returns true even when nothing was opened.
     */
    @Override
    public boolean onCreate() {
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        iFilter.addDataScheme("file");
        getContext().registerReceiver(mUnmountReceiver, iFilter);

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            openFrDatabase();
        }
        return true;
    }

    /**
     * Unlike the write methods, a missing helper or volume returns null instead of throwing. Most
     * cases add WHERE fragments to an SQLiteQueryBuilder over the resolved table. The
     * optimize-clustering case builds a complete raw SQL string instead and ignores the
     * projection. Cursors are registered on the request URI so that the notifications from insert,
     * update and delete reach them.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int table = sUriMatcher.match(uri);
        Cursor cursor = null;
        String rawQuery = null;

        synchronized (mFrDatabaseLock) {
            if (mFrOpenHelper == null
                    || (mFrOpenHelper.getUsingVolumeID() == null && isExternalImagesTable(table))) {
                return null;
            }

            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            switch (table) {
                case UriIds.IMAGES_META_STATUS:
                    // The volume filter hides rows stored on an SD card or USB disk that is not
                    // available right now. An empty string means nothing needs hiding, and no
                    // WHERE is added.
                    VolumeFilter volumeFilter = new VolumeFilter();
                    String strVolumeFilter = volumeFilter.getVolumeFilter(getContext());
                    if (strVolumeFilter.length() > 0) {
                        qb.appendWhere(strVolumeFilter);
                    }
                    break;

                case UriIds.IMAGES_META_STATUS_ID:
                    volumeFilter = new VolumeFilter();
                    strVolumeFilter = volumeFilter.getVolumeFilter(getContext());
                    if (strVolumeFilter.length() > 0) {
                        qb.appendWhere(strVolumeFilter);
                        // appendWhere joins fragments as raw text, so the AND is added only when a
                        // filter is present. Example: filter "storage_id != 3" and URI id 9 give
                        // "storage_id != 3 AND _id=9".
                        qb.appendWhere(" AND ");
                    }

                    qb.appendWhere("_id=" + uri.getLastPathSegment());
                    break;

                case UriIds.IMAGES_FACE_METADATA:
                    volumeFilter = new VolumeFilter();
                    strVolumeFilter = volumeFilter.getVolumeFilter(getContext());

                    if (strVolumeFilter.length() > 0) {
                        // Face metadata rows have no storage_id, so they are filtered through the
                        // same volume's meta status table: only faces whose image_id belongs to a
                        // visible image are kept.
                        qb.appendWhere("image_id IN "
                                + "(SELECT image_id"
                                + " FROM " + mFrOpenHelper.getTableName(
                                        UriIds.IMAGES_META_STATUS)
                                + " WHERE " + strVolumeFilter + ")");
                    }
                    break;

                case UriIds.IMAGES_FACE_METADATA_ID:
                    volumeFilter = new VolumeFilter();
                    strVolumeFilter = volumeFilter.getVolumeFilter(getContext());

                    if (strVolumeFilter.length() > 0) {
                        qb.appendWhere("image_id IN "
                                + "(SELECT image_id"
                                + " FROM " + mFrOpenHelper.getTableName(
                                        UriIds.IMAGES_META_STATUS)
                                + " WHERE " + strVolumeFilter + ")");
                        qb.appendWhere(" AND ");
                    }
                    qb.appendWhere("_id=" + uri.getLastPathSegment());
                    break;

                // For each face with a nonzero clustering_id, the correlated subquery selects
                // faces sharing the outer row's original_clustering_id. The caller's selection is
                // appended inside that subquery, after any volume-filter condition.
                case UriIds.IMAGES_FACE_META_OPTIMIZE_CLUSTERING: {
                    volumeFilter = new VolumeFilter();
                    strVolumeFilter = volumeFilter.getVolumeFilter(getContext());
                    String tempWhere = "";
                    if (strVolumeFilter.length() > 0) {
                        tempWhere = "image_id IN "
                                + "(SELECT image_id"
                                + " FROM " + mFrOpenHelper
                                        .getTableName(UriIds.IMAGES_META_STATUS)
                                + " WHERE " + strVolumeFilter + ") AND ";
                    }
                    String sourceTable = mFrOpenHelper
                            .getTableName(UriIds.IMAGES_FACE_METADATA);
                    // The column list is fixed, and the table is read under the alias "alias" so
                    // the inner query can compare against the outer row's original_clustering_id.
                    rawQuery = "SELECT _id , pos_x , pos_y , width , height  , image_id  , "
                            + "face_thumbnail_data  , clustering_id , original_clustering_id , "
                            + "yaw , ffv"
                            + " FROM " + sourceTable
                            + " AS alias WHERE _id IN (SELECT _id FROM " + sourceTable
                            + " WHERE clustering_id != 0 AND " + tempWhere
                            + "original_clustering_id = alias.original_clustering_id"
                            + (selection == null ? "" : " AND "
                            + selection);
                    // With exactly one selection argument, that argument binds to the LIMIT
                    // placeholder, so at most that many faces per original_clustering_id pass; the
                    // selection must then contain no "?". With any other count, all arguments bind
                    // to placeholders in the selection.
                    if (selectionArgs != null && selectionArgs.length == 1) {
                        rawQuery = rawQuery + " LIMIT ? ) ";
                    } else {
                        rawQuery = rawQuery + " ) ";
                    }
                    // The raw path applies only an explicit sort order; the "_id" default computed
                    // below is used by the builder path alone.
                    if (sortOrder != null) {
                        rawQuery = rawQuery + " ORDER BY " + sortOrder;
                    }
                    break;
                }

                // These URIs return the whole table or view with no volume filter and no implicit
                // row restriction.
                case UriIds.IMAGES_FACE_METADATA_ALL:
                case UriIds.IMAGES_CLUSTERING:
                case UriIds.IMAGES_FACE_META_CLUSTER:
                case UriIds.IMAGES_FACE_META_PREFERRED_DETECTION:
                    break;

                // Clustering ids are matched on clustering_id, not _id, and no volume filter is
                // applied because clustering rows carry no storage information.
                case UriIds.IMAGES_CLUSTERING_ID:
                    qb.appendWhere("clustering_id="
                            + uri.getLastPathSegment());
                    break;

                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
            // Falls back to "_id" so builder queries return rows in a stable order when the caller
            // gives none.
            final String orderBy;
            if (TextUtils.isEmpty(sortOrder)) {
                orderBy = "_id";
            } else {
                orderBy = sortOrder;
            }
            if (rawQuery != null) {
                final SQLiteDatabase db = mFrOpenHelper.getReadableDatabase();
                cursor = db.rawQuery(rawQuery, selectionArgs);
            } else {
                String tableName = mFrOpenHelper.getTableName(table);
                if (tableName != null) {
                    qb.setTables(tableName);
                    final SQLiteDatabase db = mFrOpenHelper.getReadableDatabase();
                    cursor = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
                }
            }
        }
        // The notification URI is set outside the lock; a null cursor, from an unresolved table
        // name, is returned as-is.
        if (cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    /**
     * Uses the same selection rules as delete: plain URIs pass the selection through, row-id URIs
     * add "_id=<id> AND (...)", and clustering-id URIs add "clustering_id=<id> AND (...)".
     * OPEN_DATABASE, the specified-image URI, the views and the optimize-clustering URI all throw.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int table = sUriMatcher.match(uri);
        int count = 0;

        synchronized (mFrDatabaseLock) {
            if (mFrOpenHelper == null
                    || (mFrOpenHelper.getUsingVolumeID() == null && isExternalImagesTable(table))) {
                throw new UnsupportedOperationException("URI " + uri);
            }
            String updateSelection;

            switch (table) {
                case UriIds.IMAGES_META_STATUS:
                case UriIds.IMAGES_FACE_METADATA:
                case UriIds.IMAGES_FACE_METADATA_ALL:
                case UriIds.IMAGES_CLUSTERING:
                    updateSelection = selection;
                    break;

                case UriIds.IMAGES_META_STATUS_ID:
                case UriIds.IMAGES_FACE_METADATA_ID: {
                    String id = uri.getLastPathSegment();
                    updateSelection = "_id=" + id
                            + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                    break;
                }

                case UriIds.IMAGES_CLUSTERING_ID: {
                    String id = uri.getLastPathSegment();
                    updateSelection = "clustering_id=" + id
                            + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                    break;
                }

                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
            String tableName = mFrOpenHelper.getTableName(table);
            if (tableName != null) {
                final SQLiteDatabase db = mFrOpenHelper.getWritableDatabase();
                count = db.update(tableName, values, updateSelection, selectionArgs);
            }
        }
        // As with delete, observers are notified only when at least one row changed.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * Runs the whole batch in one transaction on the helper's cached writable database, so an
     * exception from any operation rolls back all of them. super.applyBatch calls this provider's
     * insert, update and delete on the same thread; they re-enter mFrDatabaseLock, since Java
     * monitors are reentrant, and join the open transaction. Only the helper is checked here; the
     * volume check happens inside each operation.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        ContentProviderResult[] results;
        synchronized (mFrDatabaseLock) {
            if (mFrOpenHelper == null) {
                throw new UnsupportedOperationException("applyBatch");
            }
            final SQLiteDatabase db = mFrOpenHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                results = super.applyBatch(operations);
                // Marked successful only after every operation returned; endTransaction in finally
                // then commits, or rolls back if an exception skipped this line.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        return results;
    }

    /**
     * Clearing the volume id makes per-volume URIs fail while the database file stays open. Doing
     * nothing when there is no helper means an eject before any mount has no effect.
     */
    private void closeExternalImageTable() {
        synchronized (mFrDatabaseLock) {
            if (mFrOpenHelper != null) {
                mFrOpenHelper.setUseVolumeID(null);
            }
        }
    }

    /**
     * Renders the primary storage's FAT volume id as unpadded lowercase hex, for example 0x1A2B
     * becomes "1a2b", and that string becomes the per-volume table suffix. The first call builds
     * the helper with it; later calls switch the existing helper, which also creates tables for a
     * volume not seen before.
     */
    private void openFrDatabase() {
        synchronized (mFrDatabaseLock) {
            int volumeID = Utils.getPrimaryStorageFatVolumeId(getContext());
            String volumeIDStr = Integer.toHexString(volumeID);
            if (mFrOpenHelper == null) {
                mFrOpenHelper = new FacerecognitionDatabaseHelper(getContext(), volumeIDStr,
                        mObjectRemovedCallback);
            } else {
                mFrOpenHelper.setUseVolumeID(volumeIDStr);
            }
        }
    }

    /**
     * Builds a WHERE fragment on storage_id for the meta status table. The SD card is excluded
     * only when the device supports one and it is unavailable; the USB disk is excluded whenever
     * it is unavailable. Example: both unavailable gives "storage_id != <card id> AND storage_id
     * != <usb id>"; both available gives an empty string.
     */
    private static class VolumeFilter {

        public String getVolumeFilter(Context context) {
            StorageManager storageUtility = StorageManagerFactory.create(context);

            String volumeFilter = "";
            boolean isSdCardNotAvailable = false;

            if (storageUtility.isSupport(StorageType.EXTERNAL_CARD)
                    && !storageUtility.isAvailable(StorageType.EXTERNAL_CARD)) {
                volumeFilter = "storage_id != "
                        + storageUtility.getStorageId(StorageType.EXTERNAL_CARD);

                isSdCardNotAvailable = true;
            }

            if (!storageUtility.isAvailable(StorageType.EXTERNAL_USB)) {
                // The joiner is needed only when the card clause was already written; otherwise
                // the USB clause starts the string.
                if (isSdCardNotAvailable) {
                    volumeFilter += " AND ";
                }

                volumeFilter += "storage_id != "
                        + storageUtility.getStorageId(StorageType.EXTERNAL_USB);
            }

            return volumeFilter;
        }
    }

    /**
     * Holds the volume id whose tables the provider addresses. onCreate, onUpgrade and onDowngrade
     * all go through updateDatabase, and onOpen reconciles storage root paths and volume retention
     * on every open. All access comes from the provider under mFrDatabaseLock.
     */
    static class FacerecognitionDatabaseHelper extends SQLiteOpenHelper {
        /**
         * Number of volumes whose tables dropOldTable keeps; volumes mounted less recently lose
         * their tables.
         */
        private static final int MAX_TABLE_SIZE = 3;
        private Context mContext = null;
        private String mUsingVolumeID = null;

        /**
         * Old fixed mount-point prefixes, each ending in "/". The migration step for version 9 and
         * below rewrites _data values that start with them to the current storage roots through
         * updatePaths.
         */
        @SuppressLint("SdCardPath")
        private static final String[] sOldInternal = {"/mnt/sdcard/", "/storage/sdcard0/"};

        @SuppressLint("SdCardPath")
        private static final String[] sOldExtCardPaths = {"/mnt/sdcard/external_sd/", "/mnt/ext_card/",
            "/mnt/extSdCard/", "/storage/sdcard1/"};

        private static final String[] sOldUsbPaths = {"/mnt/usbdisk/", "/storage/usbdisk/"};

        /**
         * The prefix is only used to find the old internal directory in stored paths; the two
         * arrays below are rewritten by the migration step for version 12 and below.
         */
        private static final String sOldInternalPrefixJbmr1 = "/storage/emulated/";
        private static final String[] sOldExtCardPathsJbmr1 = {"/storage/removable/sdcard1/"};
        private static final String[] sOldUsbPathsJbmr1 = {"/storage/removable/usbdisk/"};

        /**
         * Adapted to a SQL scalar function in onOpen; may be null, in which case no
         * _OBJECT_REMOVED function is registered.
         */
        final SQLiteDatabase.CustomFunction mObjectRemovedCallback;

        /**
         * Only records its arguments; the database file is opened, created or upgraded on the
         * first getReadableDatabase or getWritableDatabase call.
         */
        FacerecognitionDatabaseHelper(Context context, String volumeID,
                SQLiteDatabase.CustomFunction objectRemovedCallback) {
            super(context, FR_DATABASE_NAME, null, FR_DATABASE_VERSION);
            mContext = context;
            mUsingVolumeID = volumeID;
            mObjectRemovedCallback = objectRemovedCallback;
        }

        /**
         * Resolves names against the current volume, so it returns null for per-volume ids after
         * the volume id has been cleared.
         */
        public String getTableName(int table) {
            return FaceRecognitionProvider.getTableName(table, mUsingVolumeID);
        }

        public String getUsingVolumeID() {
            return mUsingVolumeID;
        }

        /**
         * On a new database, updateDatabase from version 0 creates the volume map and the current
         * volume's tables, then runs every later migration block over them.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            updateDatabase(db, mUsingVolumeID, 0, FR_DATABASE_VERSION);
        }

        /**
         * Runs on every open, after any create or upgrade. It registers _OBJECT_REMOVED first so
         * that triggers firing later in this method and afterwards can resolve it. It then stamps
         * and trims volumes and reconciles each storage type's stored root with its current path.
         */
        @Override
        public void onOpen(SQLiteDatabase db) {
            if (mObjectRemovedCallback != null) {
                // The lambda adapts the framework's scalar-function interface to the provider's
                // callback and returns SQL NULL as the function result.
                db.setCustomScalarFunction("_OBJECT_REMOVED", path -> {
                    mObjectRemovedCallback.callback(new String[] {path});
                    return null;
                });
            }
            // Stamping before trimming gives the current volume the newest timestamp, so
            // dropOldTable never removes the tables in use.
            refreshMountTimestamp(db);
            dropOldTable(db);
            String externalStorage = Environment.getExternalStorageDirectory().toString();
            StorageManager storage = StorageManagerFactory.create(mContext);
            // Roots are stored with a trailing "/", as createStorageMapTable writes them. A null
            // USB or card path, meaning that storage is absent, makes checkAndUpdatePath skip the
            // check for that type.
            String usbPath = storage.getPath(StorageType.EXTERNAL_USB);
            String cardPath = storage.getPath(StorageType.EXTERNAL_CARD);
            // storage_type values in storage_map: 0 internal, 1 sd card, 2 usb
            checkAndUpdatePath(db, StorageMapColumns.STORAGE_TYPE_USBDISK,
                    storage.getStorageId(StorageType.EXTERNAL_USB),
                    usbPath == null ? null : usbPath + "/");
            checkAndUpdatePath(db, StorageMapColumns.STORAGE_TYPE_SDCARD,
                    storage.getStorageId(StorageType.EXTERNAL_CARD),
                    cardPath == null ? null : cardPath + "/");
            checkAndUpdatePath(db, StorageMapColumns.STORAGE_TYPE_INTERNAL,
                    storage.getStorageId(StorageType.INTERNAL),
                    externalStorage + "/");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            updateDatabase(db, mUsingVolumeID, oldVersion, newVersion);
        }

        /**
         * A downgrade is handled as a rebuild from version 0: every create and migration step runs
         * again over the existing tables, and the framework then records FR_DATABASE_VERSION.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            updateDatabase(db, mUsingVolumeID, 0, FR_DATABASE_VERSION);
        }

        /**
         * Rewrites the current volume's _data prefixes and the storage_map row only when the
         * stored root for this storage type differs from newPath. A null newPath, meaning that
         * storage is absent, leaves everything unchanged.
         */
        private void checkAndUpdatePath(SQLiteDatabase db, int storageType, int storageId,
                String newPath) {
            if (newPath == null) {
                return;
            }

            String oldPath = getStorageRootPath(db, storageType);
            if (newPath.equals(oldPath)) {
                return;
            }

            String[] oldPaths = new String[1];
            oldPaths[0] = oldPath;
            // The trailing "/" is stripped because updatePath's SUBSTR starts at oldPath.length()
            // (SQL is 1-based) and so keeps the old root's final "/". Example: old "/a/b/" and new
            // "/c/" turn "/a/b/x.jpg" into "/c" + "/x.jpg" = "/c/x.jpg".
            updatePath(db, mUsingVolumeID, oldPaths, newPath.substring(0, newPath.length() - 1));
            // Updates the existing row for this storage type; no row is inserted here.
            updateStorageMap(db, storageType, storageId, newPath);
        }

        /**
         * Returns storage_root_path from the first storage_map row of the given type, or null when
         * there is none.
         */
        private String getStorageRootPath(SQLiteDatabase db, int storageType) {
            String storageDir = null;
            String selection = "storage_type = " + storageType;
            String[] columns = {
                    "storage_root_path"
            };
            Cursor cursor = db.query(getTableName(UriIds.STORAGE_MAP), columns, selection, null,
                    null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        storageDir = cursor
                                .getString(cursor
                                        .getColumnIndex("storage_root_path"));
                    }
                } finally {
                    cursor.close();
                }
            }

            return storageDir;
        }

        private void updateStorageMap(SQLiteDatabase db, int storageType, int storageId,
                String storageRootPath) {
            ContentValues values = new ContentValues();
            values.put("storage_id", storageId);
            values.put("storage_root_path", storageRootPath);
            String whereClause = "storage_type = " + storageType;
            db.update(getTableName(UriIds.STORAGE_MAP), values,
                    whereClause, null);
        }

        /**
         * Volume ids are read from the map before anything changes. On a new database the map
         * table does not exist yet, the query throws inside getVolumeIdList, and the list is
         * empty. Below version 8, every listed volume's tables and the map are dropped, then the
         * map and the current volume's tables are recreated.
         */
        private void updateDatabase(SQLiteDatabase db, String usingVolumeId, int fromVersion,
                int toVersion) {
            List<String> volumeIds = getVolumeIdList(db);

            if (fromVersion < 8) {
                for (String volumeId : volumeIds) {
                    db.execSQL("DROP TABLE IF EXISTS "
                            + FaceRecognitionProvider.getTableName(UriIds.IMAGES_META_STATUS, volumeId));
                    db.execSQL("DROP TABLE IF EXISTS "
                            + FaceRecognitionProvider.getTableName(UriIds.IMAGES_FACE_METADATA, volumeId));
                    db.execSQL("DROP TABLE IF EXISTS "
                            + FaceRecognitionProvider.getTableName(UriIds.IMAGES_CLUSTERING, volumeId));
                }
                db.execSQL("DROP TABLE IF EXISTS " + getTableName(UriIds.EXTERNAL_VOLUMEID_MAP));
                createExternalVolumeIDMapTable(db);
                createImagesTablesIfNotExists(db);
            }

            // The current volume always goes through the 8-to-13 blocks at the real starting
            // version.
            updateDatabaseFrom8To13(db, usingVolumeId, fromVersion, toVersion);

            // When upgrading from 14 or lower with several known volumes, each other volume reruns
            // the same blocks from version 8, so its triggers, columns and views match the current
            // volume's.
            if (fromVersion <= 14 && volumeIds.size() > 1) {
                for (String volumeId : volumeIds) {
                    // The volume in use was upgraded just above.
                    if (!volumeId.equals(usingVolumeId)) {
                        updateDatabaseFrom8To13(db, volumeId, 8, toVersion);
                    }
                }
            }

            // The current volume may not be in the map yet, for example on a new database, so it
            // is added to make sure the version 15+ steps cover it too.
            if (!volumeIds.contains(usingVolumeId)) {
                volumeIds.add(usingVolumeId);
            }
            updateDatabaseFrom15(db, volumeIds, fromVersion, toVersion);
        }

        /**
         * Each block runs when fromVersion is at or below its threshold, so an old database passes
         * through every later block in ascending order. Callers pass 8 to apply the full set to a
         * volume whose tables were just created.
         */
        private void updateDatabaseFrom8To13(SQLiteDatabase db, String usingVolumeId,
                int fromVersion, int toVersion) {

            if (fromVersion <= 8) {
                createImageFaceMetadataTriggerForDeleteClustering(db, usingVolumeId);
            }

            // Rewrites paths under the old fixed mount prefixes to the current USB, card and
            // internal roots.
            if (fromVersion <= 9) {
                updatePaths(db, usingVolumeId);
            }

            // Adds the preferred-detection flag and thumbnail column to the clustering table. If
            // ALTER TABLE fails, for example because a column already exists, the volume's tables
            // and join view are dropped and rebuilt with the new schema, which discards their
            // rows.
            if (fromVersion <= 10) {
                String tableName = FaceRecognitionProvider.getTableName(
                        UriIds.IMAGES_CLUSTERING, usingVolumeId);
                try {
                    db.execSQL("ALTER TABLE " + tableName +
                            " ADD COLUMN is_preferred_detection"
                            + " INTEGER default " + 0 + ";");

                    db.execSQL("ALTER TABLE " + tableName +
                            " ADD COLUMN face_thumbnail_data"
                            + " TEXT ;");
                } catch (SQLiteException e) {
                    recreateTableForVersion10(db, usingVolumeId);
                }
                // Created whichever way the columns were obtained, because the view reads
                // cluster.is_preferred_detection.
                createImageFaceMetadataPreferredDetectionView(db, usingVolumeId);
            }

            // The thumbnail files of clustering rows with clustering_id 0 are deleted before the
            // rows themselves, because the rows hold the paths. The installed trigger then reruns
            // the same delete after any clustering_id update.
            if (fromVersion <= 11) {
                String clustering = FaceRecognitionProvider.getTableName(
                        UriIds.IMAGES_CLUSTERING, usingVolumeId);
                db.execSQL("DROP TRIGGER IF EXISTS " + clustering + "_delete_thumbnail ;");

                deleteInvalidClusteringThumbnail(db, usingVolumeId);
                String deleteClusteringSql = getInvalidClusteringDeleteSql(usingVolumeId);
                db.execSQL(deleteClusteringSql);
                createImageClusteringTrigger(db, usingVolumeId, deleteClusteringSql);
            }

            // Creates storage_map with current roots and rewrites paths under the old prefixes.
            // The old internal directory is not a fixed path, so it is taken from the stored data.
            if (fromVersion <= 12) {
                createStorageMapTable(db);

                String externalStorage = Environment.getExternalStorageDirectory().toString();
                StorageManager storage = StorageManagerFactory.create(mContext);
                updatePath(db, usingVolumeId, sOldUsbPathsJbmr1,
                        storage.getPath(StorageType.EXTERNAL_USB));
                updatePath(db, usingVolumeId, sOldExtCardPathsJbmr1,
                        storage.getPath(StorageType.EXTERNAL_CARD));

                String oldInternalStorage = getInternalStorageDir(db, usingVolumeId,
                        sOldInternalPrefixJbmr1);
                if (oldInternalStorage != null) {
                    updatePath(db, usingVolumeId, new String[] {
                        oldInternalStorage
                    }, externalStorage);
                }

                // Failures while dropping the legacy similarity table or trigger are ignored, so
                // they cannot stop the upgrade.
                try {
                    String similarTableName = "images_similarity_score_" + usingVolumeId;
                    db.execSQL("DROP TABLE IF EXISTS " + similarTableName);

                    String faceMetaTableName = FaceRecognitionProvider.getTableName(
                            UriIds.IMAGES_FACE_METADATA, usingVolumeId);
                    db.execSQL("DROP TRIGGER IF EXISTS " + faceMetaTableName + "_delete2 ;");
                } catch (SQLiteException e) {
                }
            }

            // Reinstalls the thumbnail triggers without a WHERE filter and the meta status
            // triggers; the version 15 step later replaces the thumbnail triggers with filtered
            // ones.
            if (fromVersion <= 13) {
                createImageClusteringDeleteFaceThumbnailTrigger(db, usingVolumeId, null);
                createImageFaceMetadataDeleteFaceThumbnailTrigger(db, usingVolumeId, null);
                createImageMetadataStatusTrigger(db, usingVolumeId);
            }
        }

        /**
         * Applies the three old fixed prefix lists to one volume's meta status paths.
         */
        private void updatePaths(SQLiteDatabase db, String volumeId) {
            String externalStorage = Environment.getExternalStorageDirectory().toString();
            StorageManager storage = StorageManagerFactory.create(mContext);
            updatePath(db, volumeId, sOldUsbPaths, storage.getPath(StorageType.EXTERNAL_USB));
            updatePath(db, volumeId, sOldExtCardPaths, storage.getPath(StorageType.EXTERNAL_CARD));
            updatePath(db, volumeId, sOldInternal, externalStorage);
        }

        /**
         * Drops the three per-volume tables and the join view; the preferred-detection view is not
         * touched here.
         */
        private void dropAllTableAndView(SQLiteDatabase db, String volumeId) {
            db.execSQL("DROP TABLE IF EXISTS "
                    + FaceRecognitionProvider.getTableName(UriIds.IMAGES_META_STATUS, volumeId));
            db.execSQL("DROP TABLE IF EXISTS "
                    + FaceRecognitionProvider.getTableName(UriIds.IMAGES_FACE_METADATA, volumeId));
            db.execSQL("DROP TABLE IF EXISTS "
                    + FaceRecognitionProvider.getTableName(UriIds.IMAGES_CLUSTERING, volumeId));
            db.execSQL("DROP VIEW IF EXISTS "
                    + FaceRecognitionProvider.getTableName(UriIds.IMAGES_FACE_META_CLUSTER, volumeId));
        }

        /**
         * The clustering table is created inline because createImageClusteringTable lacks the two
         * columns added for version 10 and only targets the current volume. The view and the
         * triggers that the drops removed are then installed again.
         */
        private void recreateTableForVersion10(SQLiteDatabase db, String volumeId) {
            dropAllTableAndView(db, volumeId);
            createImageMetadataStatusTable(db, volumeId);
            createImageFaceMetadataTable(db, volumeId);
            db.execSQL("CREATE TABLE IF NOT EXISTS " + FaceRecognitionProvider.getTableName(UriIds.IMAGES_CLUSTERING, volumeId) + " ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "clustering_id INTEGER NOT NULL, "
                    + "contact_id INTEGER, "
                    + "photo_id INTEGER, "
                    + "face_name TEXT, "
                    + "face_phonetic_name TEXT, "
                    + "is_preferred_detection INTEGER default " + 0 + ", "
                    + "face_thumbnail_data TEXT "
                    + ");");
            createImageFaceMetadataClusteringView(db, volumeId);
            createImageClusteringTrigger(db, volumeId, getInvalidClusteringDeleteSql(volumeId));
            createImageMetadataStatusTrigger(db, volumeId);
            createImageFaceMetadataTrigger(db, volumeId);
            createImageFaceMetadataTriggerForDeleteClustering(db, volumeId);
        }

        /**
         * Replaces both thumbnail triggers so that _OBJECT_REMOVED is called only when the old
         * thumbnail value is neither NULL nor empty, which skips rows that never had a file.
         */
        private void updateDatabaseFrom15(SQLiteDatabase db, List<String> volumeIds,
                int fromVersion, int toVersion) {
            if (fromVersion <= 15) {
                for (String volumeId : volumeIds) {
                    StringBuilder whereForClustering = new StringBuilder();
                    whereForClustering.append(" WHERE");
                    whereForClustering.append(
                            " OLD.").append("face_thumbnail_data")
                            .append(" IS NOT NULL");
                    whereForClustering.append(" AND ");
                    whereForClustering
                            .append(" OLD.")
                            .append("face_thumbnail_data")
                            .append(" != \"\" ");
                    createImageClusteringDeleteFaceThumbnailTrigger(db, volumeId,
                            whereForClustering.toString());

                    StringBuilder whereForFaceMetadata = new StringBuilder();
                    whereForFaceMetadata.append(" WHERE");
                    whereForFaceMetadata
                            .append(" OLD.")
                            .append("face_thumbnail_data")
                            .append(" IS NOT NULL");
                    whereForFaceMetadata.append(" AND");
                    whereForFaceMetadata
                            .append(" OLD.")
                            .append("face_thumbnail_data")
                            .append(" != \"\" ");
                    createImageFaceMetadataDeleteFaceThumbnailTrigger(db, volumeId,
                            whereForFaceMetadata.toString());
                }
            }

            // Adds the trigger that deletes a clustering row once an update moves the last face
            // out of that cluster.
            if (fromVersion <= 25) {
                for (String volumeId : volumeIds) {
                    createImageFaceMetadataTriggerForDeleteClusteringWhenUpdateClustering(db,
                            volumeId);
                }
            }
            // The global "setting" table is dropped from version 26 on.
            if (fromVersion <= 26) {
                dropSettingTable(db);
            }
        }

        /**
         * Takes the newest stored path (highest _id) that starts with the prefix and contains a
         * further "/", and returns the prefix plus the next path segment and its "/". Example:
         * prefix "/storage/emulated/" (18 characters) and "/storage/emulated/0/DCIM/a.jpg" give
         * substring(18) "0/DCIM/a.jpg", an index of 1 + 1 = 2, and the result
         * "/storage/emulated/0/". Returns null when no path matches.
         */
        private String getInternalStorageDir(SQLiteDatabase db, String volumeId,
                String internalPrefixJbmr1) {
            String internalStorage = null;
            String imageStatusTable = FaceRecognitionProvider.getTableName(UriIds.IMAGES_META_STATUS, volumeId);
            // The "%/%" part of the pattern guarantees a "/" after the prefix, so the indexOf
            // below finds one.
            String selection = "_data LIKE '" + internalPrefixJbmr1 + "%/%'";
            String[] columns = {
                "_data"
            };

            Cursor cursor = db.query(imageStatusTable, columns, selection, null, null, null,
                    "_id DESC LIMIT 1 ");
            if (cursor != null) {
                try {
                    int indexData = cursor.getColumnIndex("_data");
                    if (cursor.moveToFirst()) {
                        String path = cursor.getString(indexData);
                        int index = path.substring(internalPrefixJbmr1.length()).indexOf("/") + 1;
                        internalStorage = path.substring(0, internalPrefixJbmr1.length() + index);
                    }
                } finally {
                    cursor.close();
                }
            }

            return internalStorage;
        }

        /**
         * The statement removes clustering rows with clustering_id 0. It is executed directly
         * during migration and also used as the body of the clustering update trigger, which is
         * why it ends with ";".
         */
        private String getInvalidClusteringDeleteSql(String volumeId) {
            String clustering = FaceRecognitionProvider.getTableName(
                    UriIds.IMAGES_CLUSTERING, volumeId);
            String deleteClusteringSql = " DELETE "
                    + " FROM " + clustering
                    + " WHERE " + clustering + '.'
                    + "clustering_id"
                    + " = 0 ;";
            return deleteClusteringSql;
        }

        /**
         * Deletes the thumbnail file of each clustering row with clustering_id 0 before those rows
         * are removed; Utils.deleteFile receives the raw column value, which may be null.
         */
        private void deleteInvalidClusteringThumbnail(SQLiteDatabase db, String volumeId) {
            String clustering = FaceRecognitionProvider.getTableName(
                    UriIds.IMAGES_CLUSTERING, volumeId);
            String[] columns = {
                "face_thumbnail_data"
            };
            String selection = "clustering_id = 0 ";
            Cursor cursor = db.query(clustering, columns, selection, null, null, null,
                    null);
            if (cursor != null) {
                try {
                    int indexFaceThumbnail = cursor.getColumnIndex("face_thumbnail_data");
                    while (cursor.moveToNext()) {
                        Utils.deleteFile(cursor.getString(indexFaceThumbnail));
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        /**
         * Replaces each old prefix with newPath using SQL SUBSTR from position oldPath.length(),
         * which keeps the final "/" of the old prefix. This is why newPath is given without its
         * trailing slash. Example: old "/mnt/usbdisk/" (13 characters) and new "/u" turn
         * "/mnt/usbdisk/p.jpg" into "/u/p.jpg".
         */
        private void updatePath(SQLiteDatabase db, String volumeId, String[] oldPaths,
                String newPath) {
            for (String oldPath : oldPaths) {
                db.execSQL("UPDATE "
                        + FaceRecognitionProvider.getTableName(
                                UriIds.IMAGES_META_STATUS, volumeId)
                        + " SET _data='"
                        + newPath + "'||SUBSTR(_data,"
                        + oldPath.length() + ") WHERE _data"
                        + " LIKE '" + oldPath + "%';");
            }
        }

        /**
         * Returns a modifiable list that callers append to. If the query throws, for example
         * because the map table does not exist yet, the ids collected so far, usually none, are
         * returned.
         */
        private ArrayList<String> getVolumeIdList(SQLiteDatabase db) {
            ArrayList<String> volumeIds = new ArrayList<String>();
            String tableName = getTableName(UriIds.EXTERNAL_VOLUMEID_MAP);
            String[] columns = {
                "volume_id"
            };
            Cursor cursor = null;
            try {
                cursor = db.query(tableName, columns, null, null, null, null,
                        null);
                if (cursor != null && cursor.moveToFirst()) {
                    int indexVolumeID = cursor.getColumnIndexOrThrow("volume_id");
                    do {
                        String volumeID = cursor.getString(indexVolumeID);
                        volumeIds.add(volumeID);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                return volumeIds;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return volumeIds;
        }

        /**
         * A null-to-null call does nothing. Otherwise the database is opened, which may first run
         * onCreate, onUpgrade or onOpen. On a real change the id is switched and tables are
         * created for a volume missing from the map; the volume is then stamped and old volumes
         * are trimmed, even when the id was unchanged.
         */
        public void setUseVolumeID(String volumeID) {
            if (volumeID != null || mUsingVolumeID != null) {
                final SQLiteDatabase db = getWritableDatabase();

                if (mUsingVolumeID == null || !mUsingVolumeID.equals(volumeID)) {
                    mUsingVolumeID = volumeID;
                    createImagesTablesIfNotExists(db);
                    // A volume new to the map gets every step from version 8 at the current
                    // version. For example, the clustering table just created without
                    // is_preferred_detection and face_thumbnail_data gains them in the step for
                    // version 10, and its triggers and views match the other volumes'.
                    if (mUsingVolumeID != null && !getVolumeIdList(db).contains(volumeID)) {
                        updateDatabaseFrom8To13(db, mUsingVolumeID, 8,
                                db.getVersion());
                        List<String> volumeIds = new ArrayList<String>();
                        volumeIds.add(mUsingVolumeID);
                        updateDatabaseFrom15(db, volumeIds, 8,
                                db.getVersion());
                    }
                }
                // For a new volume this insert is what adds it to the map, so later calls find its
                // tables already present.
                refreshMountTimestamp(db);
                dropOldTable(db);
            }
        }

        /**
         * Creates the table and one row per storage type with its id and root path plus "/". This
         * table has no uniqueness constraint on storage_type.
         */
        private void createStorageMapTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + getTableName(UriIds.STORAGE_MAP) + " ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "storage_id INTEGER, "
                    + "storage_type INTEGER, "
                    + "storage_root_path TEXT "
                    + " );");

            String externalStorage = Environment.getExternalStorageDirectory().toString();
            StorageManager storage = StorageManagerFactory.create(mContext);
            insertValuesIntoStorageMapTable(db, StorageMapColumns.STORAGE_TYPE_INTERNAL,
                    storage.getStorageId(StorageType.INTERNAL),
                    externalStorage + "/");
            insertValuesIntoStorageMapTable(db, StorageMapColumns.STORAGE_TYPE_SDCARD,
                    storage.getStorageId(StorageType.EXTERNAL_CARD),
                    storage.getPath(StorageType.EXTERNAL_CARD) + "/");
            insertValuesIntoStorageMapTable(db, StorageMapColumns.STORAGE_TYPE_USBDISK,
                    storage.getStorageId(StorageType.EXTERNAL_USB),
                    storage.getPath(StorageType.EXTERNAL_USB) + "/");
        }

        /**
         * SQL errors are swallowed, so a failed row does not abort the migration that calls this.
         */
        private void insertValuesIntoStorageMapTable(SQLiteDatabase db, int storageType,
                int storageId, String storageRootPath) {
            try {
                String sql = "INSERT INTO " + getTableName(UriIds.STORAGE_MAP)
                        + " (storage_id, storage_type, storage_root_path"
                        + ") " + "VALUES ("
                        + storageId + ", "
                        + storageType + ", "
                        + "'" + storageRootPath + "' );";
                db.execSQL(sql);
            } catch (SQLiteException e) {
            }
        }

        /**
         * The UNIQUE constraint on volume_id lets refreshMountTimestamp's replace overwrite an
         * existing volume's timestamp instead of adding a second row.
         */
        private void createExternalVolumeIDMapTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + getTableName(UriIds.EXTERNAL_VOLUMEID_MAP) + " ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "volume_id TEXT NOT NULL, "
                    + "timestamp INTEGER, "
                    + "CONSTRAINT the_uniq UNIQUE (volume_id)"
                    + ");");
        }

        /**
         * Names the table from the helper's current volume rather than a parameter, and omits the
         * columns that the migration step for version 10 adds.
         */
        private void createImageClusteringTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + getTableName(UriIds.IMAGES_CLUSTERING) + " ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "clustering_id INTEGER NOT NULL, "
                    + "contact_id INTEGER, "
                    + "photo_id INTEGER, "
                    + "face_name TEXT, "
                    + "face_phonetic_name TEXT"
                    + ");");
        }

        /**
         * Drops the trigger first so that a changed body replaces the old one. The trigger runs
         * the given SQL after any update to clustering_id.
         */
        private void createImageClusteringTrigger(SQLiteDatabase db, String volumeId, String sql) {
            String clustering = FaceRecognitionProvider.getTableName(
                    UriIds.IMAGES_CLUSTERING, volumeId);
            db.execSQL("DROP TRIGGER IF EXISTS " + clustering + "_update ;");
            db.execSQL("CREATE TRIGGER IF NOT EXISTS "
                    + clustering + "_update AFTER UPDATE OF clustering_id"
                    + " ON " + clustering + " BEGIN " + sql + " END;");
        }

        /**
         * The optional WHERE clause is appended after the SELECT so _OBJECT_REMOVED runs only for
         * matching deleted rows. A null clause calls it for every deleted clustering row.
         */
        private void createImageClusteringDeleteFaceThumbnailTrigger(SQLiteDatabase db,
                String volumeId, String where) {
            String tableName = FaceRecognitionProvider.getTableName(UriIds.IMAGES_CLUSTERING,
                    volumeId);
            db.execSQL("DROP TRIGGER IF EXISTS " + tableName + "_delete_thumbnail ;");
            db.execSQL("CREATE TRIGGER " +
                    tableName +
                    "_delete_thumbnail DELETE ON " +
                    tableName +
                    " BEGIN " +
                    "SELECT _OBJECT_REMOVED(OLD." +
                    "face_thumbnail_data" + ") " +
                    (where == null ? "" : where) + " ;" +
                    "END");
        }

        /**
         * Each row is one detected face in an image. clustering_id links it to a clustering row,
         * and face_thumbnail_data holds a thumbnail file path that the triggers pass to
         * _OBJECT_REMOVED.
         */
        private void createImageFaceMetadataTable(SQLiteDatabase db, String volumeId) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + FaceRecognitionProvider.getTableName(
                    UriIds.IMAGES_FACE_METADATA, volumeId) + " ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "image_id INTEGER, "
                    + "pos_x INTEGER, "
                    + "pos_y INTEGER, "
                    + "yaw DOUBLE, "
                    + "ffv BLOB, "
                    + "smile INTEGER, "
                    + "width INTEGER, "
                    + "height INTEGER, "
                    + "clustering_id INTEGER, "
                    + "original_clustering_id INTEGER, "
                    + "is_dscd INTEGER, "
                    + "is_identified INTEGER, "
                    + "face_thumbnail_data TEXT"
                    + ");");
        }

        /**
         * Joins faces to clustering rows on clustering_id, so only faces whose cluster exists
         * appear. _id and clustering_id are qualified because both tables have those columns.
         */
        private void createImageFaceMetadataClusteringView(SQLiteDatabase db, String volumeId) {
            String faceMetatableName = FaceRecognitionProvider.getTableName(
                    UriIds.IMAGES_FACE_METADATA, volumeId);
            String clusterTableName = FaceRecognitionProvider.getTableName(UriIds.IMAGES_CLUSTERING,
                    volumeId);
            String faceMetaClusterTableName =
                    FaceRecognitionProvider.getTableName(UriIds.IMAGES_FACE_META_CLUSTER, volumeId);
            db.execSQL("CREATE VIEW IF NOT EXISTS "
                    + faceMetaClusterTableName
                    + " AS SELECT "
                    + faceMetatableName
                    + "._id AS _id, "
                    + faceMetatableName
                    + ".clustering_id AS clustering_id, "
                    + "image_id, is_identified, face_name, face_phonetic_name"
                    + " FROM "
                    + faceMetatableName
                    + " JOIN " + clusterTableName + " ON " + faceMetatableName
                    + ".clustering_id = " + clusterTableName
                    + ".clustering_id"
                    );
        }

        /**
         * Yields one row per (clustering_id, original_clustering_id) among identified faces that
         * have a non-null ffv and belong to a cluster marked is_preferred_detection = 1. With
         * MAX(face._id) as the aggregate, SQLite takes the other bare columns from the face with
         * the highest _id in each group.
         */
        private void createImageFaceMetadataPreferredDetectionView(SQLiteDatabase db,
                String volumeId) {
            String faceMetatableName = FaceRecognitionProvider.getTableName(
                    UriIds.IMAGES_FACE_METADATA, volumeId);
            String clusterTableName = FaceRecognitionProvider.getTableName(
                    UriIds.IMAGES_CLUSTERING, volumeId);
            String faceMetaPreferredDetectionViewName = FaceRecognitionProvider.getTableName(
                    UriIds.IMAGES_FACE_META_PREFERRED_DETECTION, volumeId);
            String sql = "CREATE VIEW IF NOT EXISTS "
                    + faceMetaPreferredDetectionViewName + " AS "
                    + "SELECT "
                    + "face._id , "
                    + "face.clustering_id , "
                    + "face.original_clustering_id , "
                    + "face.ffv , "
                    + "face.pos_x , "
                    + "face.pos_y , "
                    + "face.height , "
                    + "face.width , "
                    + "face.yaw , "
                    + "MAX (face._id) FROM "
                    + faceMetatableName + " AS face , "
                    + clusterTableName + " AS cluster WHERE "
                    + "cluster.is_preferred_detection = 1" +
                    " AND face.is_identified = 1 AND "
                    + "face.clustering_id = cluster.clustering_id AND "
                    + "face.ffv NOT NULL "
                    + " GROUP BY "
                    + "face.clustering_id , "
                    + "face.original_clustering_id";
            db.execSQL(sql);
        }

        /**
         * After the last face with a given clustering_id is deleted, that cluster's clustering_id
         * is set to 0. The clustering update trigger then deletes rows with clustering_id 0, so
         * deleting a cluster's last face removes the cluster too.
         */
        private void createImageFaceMetadataTrigger(SQLiteDatabase db, String volumeId) {
            String tableName = FaceRecognitionProvider.getTableName(UriIds.IMAGES_FACE_METADATA,
                    volumeId);
            db.execSQL("CREATE TRIGGER IF NOT EXISTS "
                    + tableName
                    + "_delete AFTER DELETE ON "
                    + tableName
                    + " WHEN NOT EXISTS (SELECT _id FROM "
                    + tableName
                    + " WHERE "
                    + tableName
                    + ".clustering_id=OLD.clustering_id"
                    + ") BEGIN"
                    + " UPDATE "
                    + FaceRecognitionProvider.getTableName(UriIds.IMAGES_CLUSTERING, volumeId)
                    + " SET clustering_id=0" + " WHERE "
                    + FaceRecognitionProvider.getTableName(UriIds.IMAGES_CLUSTERING, volumeId)
                    + ".clustering_id=OLD.clustering_id"
                    + ";"
                    + " END;");
        }

        /**
         * Installs two triggers. Deleting a face calls _OBJECT_REMOVED with its thumbnail path.
         * Setting is_identified to 1 empties face_thumbnail_data and removes the old file. The
         * inner UPDATE touches only face_thumbnail_data, so it does not fire the is_identified
         * trigger again.
         */
        private void createImageFaceMetadataDeleteFaceThumbnailTrigger(SQLiteDatabase db,
                String volumeId, String where) {
            String tableName = FaceRecognitionProvider.getTableName(UriIds.IMAGES_FACE_METADATA,
                    volumeId);
            db.execSQL("DROP TRIGGER IF EXISTS " + tableName + "_cleanup ;");
            db.execSQL("CREATE TRIGGER " +
                    tableName +
                    "_cleanup DELETE ON " +
                    tableName +
                    " BEGIN " +
                    "SELECT _OBJECT_REMOVED(OLD." +
                    "face_thumbnail_data" + ") " +
                    (where == null ? "" : where) + " ;" +
                    "END");

            db.execSQL("DROP TRIGGER IF EXISTS " + tableName + "_delete_face_thumbnail ;");
            db.execSQL("CREATE TRIGGER " +
                    tableName +
                    "_delete_face_thumbnail AFTER UPDATE OF " +
                    "is_identified" +
                    " ON " +
                    tableName +
                    " WHEN NEW." + "is_identified" + " is "
                    + 1 +
                    " BEGIN " +
                    "UPDATE " +
                    tableName + " SET " +
                    "face_thumbnail_data" + " = " + "\"\"" +
                    " WHERE " + "_id" + " = " + "OLD." + "_id" + ";" +
                    " SELECT " +
                    "_OBJECT_REMOVED(OLD." +
                    "face_thumbnail_data" + ") " +
                    (where == null ? "" : where) + " ;" +
                    " END");
        }

        /**
         * Installs a delete trigger whose WHEN clause counts faces still holding OLD.clustering_id
         * and, when that count is zero, deletes the clustering rows with that id.
         */
        private void createImageFaceMetadataTriggerForDeleteClustering(SQLiteDatabase db,
                String volumeId) {
            String faceMetaTableName = FaceRecognitionProvider.getTableName(
                    UriIds.IMAGES_FACE_METADATA, volumeId);
            String clusteringTableName = FaceRecognitionProvider.getTableName(
                    UriIds.IMAGES_CLUSTERING, volumeId);
            StringBuffer sql = new StringBuffer();
            sql.append(" CREATE TRIGGER IF NOT EXISTS " + faceMetaTableName + "_delete_clustering ");
            sql.append("DELETE ON " + faceMetaTableName + " WHEN ( (select COUNT() FROM "
                    + faceMetaTableName
                    + " WHERE clustering_id = OLD.clustering_id"
                    + ") = 0 ) ");
            sql.append("BEGIN ");
            sql.append("  DELETE FROM " + clusteringTableName
                    + " WHERE clustering_id = OLD.clustering_id ; ");
            sql.append("END");
            db.execSQL(sql.toString());
        }

        /**
         * Fires after an update moves faces off a clustering_id; once no face keeps the old id,
         * the clustering rows for it are deleted.
         */
        private void createImageFaceMetadataTriggerForDeleteClusteringWhenUpdateClustering(
                SQLiteDatabase db,
                String volumeId) {
            String faceMetaTableName = FaceRecognitionProvider.getTableName(
                    UriIds.IMAGES_FACE_METADATA, volumeId);
            String clusteringTableName = FaceRecognitionProvider.getTableName(
                    UriIds.IMAGES_CLUSTERING, volumeId);
            StringBuffer sql = new StringBuffer();
            sql.append(" CREATE TRIGGER IF NOT EXISTS " + faceMetaTableName +
                    "_delete_clustering_when_update ");
            sql.append(" AFTER UPDATE OF clustering_id ON "
                    + faceMetaTableName);
            sql.append(" WHEN ( (select COUNT() FROM " + faceMetaTableName
                    + " WHERE clustering_id = OLD.clustering_id"
                    + ") = 0 ) ");
            sql.append("BEGIN ");
            sql.append("  DELETE FROM " + clusteringTableName
                    + " WHERE clustering_id = OLD.clustering_id ; ");
            sql.append("END");
            db.execSQL(sql.toString());
        }

        /**
         * One row per image known for this volume. status defaults to 0, and storage_id is what
         * VolumeFilter matches against.
         */
        private void createImageMetadataStatusTable(SQLiteDatabase db, String volumeId) {
            db.execSQL("CREATE TABLE IF NOT EXISTS "
                    + FaceRecognitionProvider.getTableName(UriIds.IMAGES_META_STATUS, volumeId) + " ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "image_id INTEGER, "
                    + "orientation INTEGER, "
                    + "date_modified INTEGER, "
                    + "_data TEXT, "
                    + "storage_id INTEGER, "
                    + "size INTEGER, "
                    + "status INTEGER DEFAULT 0, "
                    + "datetaken INTEGER"
                    + ");");
        }

        /**
         * Resetting status from non-zero to 0 deletes that image's faces, and deleting a status
         * row does the same. Those face deletions in turn fire the face triggers that remove
         * thumbnail files and empty clusters. A change of image_id is carried over to the image's
         * face rows.
         */
        private void createImageMetadataStatusTrigger(SQLiteDatabase db, String volumeId) {
            String imageStatus = FaceRecognitionProvider.getTableName(UriIds.IMAGES_META_STATUS,
                    volumeId);
            String face = FaceRecognitionProvider.getTableName(UriIds.IMAGES_FACE_METADATA, volumeId);
            db.execSQL("DROP TRIGGER IF EXISTS " + imageStatus + "_update ;");
            db.execSQL("CREATE TRIGGER IF NOT EXISTS "
                    + imageStatus
                    + "_update AFTER UPDATE OF status"
                    + " ON "
                    + imageStatus
                    + " WHEN NEW.status is 0"
                    + " AND OLD.status is not 0"
                    + " "
                    + " BEGIN DELETE FROM "
                    + face
                    + " WHERE "
                    + face
                    + ".image_id=OLD.image_id"
                    + "; END;");
            db.execSQL("CREATE TRIGGER IF NOT EXISTS "
                    + imageStatus
                    + "_delete DELETE ON "
                    + imageStatus
                    + " BEGIN DELETE FROM "
                    + face
                    + " WHERE "
                    + face
                    + ".image_id=OLD.image_id"
                    + "; END;");
            // Removes an earlier unprefixed trigger name before creating the per-volume one, so
            // the same update is not applied twice.
            db.execSQL("DROP TRIGGER IF EXISTS update_image_id_trigger ;");
            db.execSQL("DROP TRIGGER IF EXISTS " + imageStatus + "_update_image_id_trigger ;");
            db.execSQL("CREATE TRIGGER IF NOT EXISTS "
                    + imageStatus
                    + "_update_image_id_trigger AFTER UPDATE OF image_id"
                    + " ON "
                    + imageStatus
                    + " begin update "
                    + face
                    + " set image_id = new.image_id"
                    + " where image_id = old.image_id"
                    + " and image_id != new.image_id"
                    + "; end");
        }

        /**
         * Treats the current volume as already having tables when its id is in the map. If the
         * lookup throws, existTable stays true and nothing is created. Thumbnail triggers and the
         * preferred-detection view are not created here; they come from the migration steps.
         */
        private void createImagesTablesIfNotExists(SQLiteDatabase db) {
            if (mUsingVolumeID != null) {
                boolean existTable = true;
                String[] columns = {
                    "_id"
                };
                // sqlEscapeString quotes the id as an SQL string literal for the comparison with
                // the TEXT column.
                String selection = "volume_id="
                        + DatabaseUtils.sqlEscapeString(mUsingVolumeID);

                Cursor cursor = null;
                try {
                    cursor = db.query(getTableName(UriIds.EXTERNAL_VOLUMEID_MAP),
                            columns, selection,
                            null, null, null, null);
                    if (cursor != null) {
                        existTable = cursor.moveToFirst();
                    }
                } catch (Exception e) {
                    Log.w("[Photo Analyzer]", SUB_TAG + "thrown:" + e.toString());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                if (!existTable) {
                    createImageMetadataStatusTable(db, mUsingVolumeID);
                    createImageFaceMetadataTable(db, mUsingVolumeID);
                    // Takes no volume argument because it uses the helper's current volume, which
                    // is mUsingVolumeID here.
                    createImageClusteringTable(db);
                    createImageFaceMetadataClusteringView(db, mUsingVolumeID);
                    createImageClusteringTrigger(db, mUsingVolumeID,
                            getInvalidClusteringDeleteSql(mUsingVolumeID));
                    createImageMetadataStatusTrigger(db, mUsingVolumeID);
                    createImageFaceMetadataTrigger(db, mUsingVolumeID);
                }
            }
        }

        private void dropSettingTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS setting");
        }

        /**
         * Rows are read newest timestamp first. When more than MAX_TABLE_SIZE volumes are
         * recorded, each row after the first three loses its triggers, views and tables and is
         * removed from the map. Example: five recorded volumes leave the three most recently
         * stamped.
         */
        private void dropOldTable(SQLiteDatabase db) {
            String[] columns = {
                "volume_id"
            };
            String orderBy = "timestamp DESC";
            Cursor cursor = db.query(getTableName(UriIds.EXTERNAL_VOLUMEID_MAP), columns, null,
                    null, null, null, orderBy);
            // The loop runs only when at least one volume exceeds the limit and the cursor has a
            // first row.
            if (cursor != null && cursor.getCount() > MAX_TABLE_SIZE && cursor.moveToFirst()) {
                int indexVolumeID = cursor.getColumnIndexOrThrow("volume_id");
                for (int i = 0;; ++i) {
                    // Keep only the most recently mounted volumes
                    if (i >= MAX_TABLE_SIZE) {
                        String volumeID = cursor.getString(indexVolumeID);
                        String imageStatus = FaceRecognitionProvider.getTableName(
                                UriIds.IMAGES_META_STATUS,
                                volumeID);
                        db.execSQL("DROP TRIGGER IF EXISTS " + imageStatus + "_update ;");
                        db.execSQL("DROP TRIGGER IF EXISTS " + imageStatus + "_delete ;");
                        db.execSQL("DROP TRIGGER IF EXISTS " + imageStatus
                                + "_update_image_id_trigger ;");

                        String face = FaceRecognitionProvider.getTableName(
                                UriIds.IMAGES_FACE_METADATA, volumeID);
                        db.execSQL("DROP TRIGGER IF EXISTS " + face + "_delete ;");
                        db.execSQL("DROP TRIGGER IF EXISTS " + face + "_cleanup ;");
                        db.execSQL("DROP TRIGGER IF EXISTS " + face + "_delete_clustering ");
                        db.execSQL("DROP TRIGGER IF EXISTS " + face + "_delete_face_thumbnail ;");

                        String clustering = FaceRecognitionProvider.getTableName(
                                UriIds.IMAGES_CLUSTERING, volumeID);
                        db.execSQL("DROP TRIGGER IF EXISTS " + clustering + "_delete_thumbnail ;");
                        db.execSQL("DROP TRIGGER IF EXISTS " + clustering + "_update ;");

                        db.execSQL("DROP VIEW IF EXISTS " +
                                FaceRecognitionProvider.getTableName(
                                        UriIds.IMAGES_FACE_META_PREFERRED_DETECTION, volumeID));
                        db.execSQL("DROP VIEW IF EXISTS " +
                                FaceRecognitionProvider.getTableName(UriIds.IMAGES_FACE_META_CLUSTER,
                                volumeID));

                        db.execSQL("DROP TABLE IF EXISTS " + imageStatus);
                        db.execSQL("DROP TABLE IF EXISTS " + face);
                        db.execSQL("DROP TABLE IF EXISTS " + clustering);
                        String where = "volume_id='"
                                        + volumeID + "'";
                        // Removing the map row means a later mount of this volume is treated as
                        // new, and setUseVolumeID creates fresh tables for it.
                        db.delete(getTableName(UriIds.EXTERNAL_VOLUMEID_MAP), where, null);
                    }
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        /**
         * Inserts or replaces the current volume's map row with the current time, keyed by the
         * unique volume_id. Errors are logged and do not stop the caller. Nothing is stamped when
         * no volume is set.
         */
        private void refreshMountTimestamp(SQLiteDatabase db) {
            if (mUsingVolumeID != null) {
                ContentValues values = new ContentValues();
                values.put("volume_id", mUsingVolumeID);
                values.put("timestamp", System.currentTimeMillis());
                try {
                    db.replaceOrThrow(getTableName(UriIds.EXTERNAL_VOLUMEID_MAP), null, values);
                } catch (Exception e) {
                    Log.w("[Photo Analyzer]", SUB_TAG + "thrown:" + e.toString());
                }
            }
        }
    }
}
