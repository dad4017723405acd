/*
 * Stand-in for the platform's media store (authority "media"), which Robolectric lacks: one SQLite
 * table of the device's files, served under the plain MediaStore images URI, the vendor URIs of
 * SemcMediaStore (extended images and files, with somctype and somccategory) and
 * content://media/external/object (storage_id). Like the media scanner it fills a new row's size,
 * dates, image size, orientation (from the EXIF orientation tag) and storage id from the file, and deletes a deleted row's file; insert,
 * update and delete notify observers of the images URI. Only what the photo analyzer reads is kept.
 */
package com.velnenor.photoanalyzer.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

public class MediaStoreStandIn extends ContentProvider {

    private static final int IMAGES = 1;
    private static final int FILES = 2;
    private static final int SCANNER = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (String path : new String[] {"external/images/media",
                "external/extended/images/media"}) {
            MATCHER.addURI(MediaStore.AUTHORITY, path, IMAGES);
            MATCHER.addURI(MediaStore.AUTHORITY, path + "/#", IMAGES);
        }
        for (String path : new String[] {"external/extended/file", "external/object"}) {
            MATCHER.addURI(MediaStore.AUTHORITY, path, FILES);
            MATCHER.addURI(MediaStore.AUTHORITY, path + "/#", FILES);
        }
        MATCHER.addURI(MediaStore.AUTHORITY, "none/media_scanner", SCANNER);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " _size INTEGER, datetaken INTEGER, date_modified INTEGER,"
                        + " latitude REAL, longitude REAL, orientation INTEGER DEFAULT 0,"
                        + " width INTEGER, height INTEGER, media_type INTEGER DEFAULT 1,"
                        + " somctype INTEGER DEFAULT 0, somccategory INTEGER DEFAULT 0,"
                        + " storage_id INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = match(uri);
        if (match == SCANNER) {
            // No scan is ever running here.
            return new MatrixCursor(new String[] {"volume"});
        }
        Cursor cursor = mHelper.getReadableDatabase().query("files", projection,
                where(uri, match, selection), args(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        match(uri);
        ContentValues row = new ContentValues(values);
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        putIfAbsent(row, MediaStore.MediaColumns.SIZE, file.length());
        putIfAbsent(row, MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        putIfAbsent(row, MediaStore.MediaColumns.DATE_TAKEN, file.lastModified());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        putIfAbsent(row, MediaStore.MediaColumns.WIDTH, options.outWidth);
        putIfAbsent(row, MediaStore.MediaColumns.HEIGHT, options.outHeight);
        putIfAbsent(row, MediaStore.Images.ImageColumns.ORIENTATION, orientation(file));
        putIfAbsent(row, "storage_id", storageId(file));
        long id = mHelper.getWritableDatabase().insert("files", null, row);
        notifyImages(id);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update("files", values,
                where(uri, match(uri), selection), args(uri, selectionArgs));
        if (count > 0) {
            notifyImages(-1);
        }
        return count;
    }

    /** Deletes the files too, as the media store does. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String where = where(uri, match(uri), selection);
        try (Cursor cursor = mHelper.getReadableDatabase().query("files",
                new String[] {MediaStore.MediaColumns.DATA}, where, args(uri, selectionArgs),
                null, null, null)) {
            while (cursor.moveToNext()) {
                new File(cursor.getString(0)).delete();
            }
        }
        int count = mHelper.getWritableDatabase().delete("files", where,
                args(uri, selectionArgs));
        if (count > 0) {
            notifyImages(-1);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new UnsupportedOperationException("Unknown URI " + uri);
        }
        return match;
    }

    /** The images URIs see image rows only; a URI ending in an id sees that row only. */
    private static String where(Uri uri, int match, String selection) {
        StringBuilder where = new StringBuilder(match == IMAGES ? "media_type = 1" : "1");
        if (hasId(uri)) {
            where.append(" AND _id = ?");
        }
        if (selection != null && selection.trim().length() > 0) {
            where.append(" AND (").append(selection).append(")");
        }
        return where.toString();
    }

    private static boolean hasId(Uri uri) {
        return uri.getLastPathSegment().matches("\\d+");
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        return hasId(uri) ? idFirst(uri, selectionArgs) : selectionArgs;
    }

    /** The id of a row URI goes first, before the caller's own arguments; the contacts too. */
    static String[] idFirst(Uri uri, String[] selectionArgs) {
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = uri.getLastPathSegment();
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    private static void putIfAbsent(ContentValues row, String column, long value) {
        if (!row.containsKey(column)) {
            row.put(column, value);
        }
    }

    /** The clockwise turn, in degrees, that the file's EXIF orientation tag asks for; else 0. */
    private static int orientation(File file) {
        try {
            switch (new ExifInterface(file).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Android 15 keeps the MTP storage id to itself; this uses the rule of the app's
     * storage/StorageManagerWrapper: 0x00010001 for the primary volume, else one derived from the
     * volume's path. 0 when no volume holds the file.
     */
    private int storageId(File file) {
        StorageManager storageManager =
                (StorageManager) getContext().getSystemService(Context.STORAGE_SERVICE);
        StorageVolume volume = storageManager.getStorageVolume(file);
        if (volume == null) {
            return 0;
        }
        return volume.isPrimary() ? 0x00010001
                : (((volume.getPath().hashCode() & 0x7fff) + 2) << 16) | 1;
    }

    /** Tells observers of the images URI, as the media store does, about one row or all. */
    private void notifyImages(long id) {
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        getContext().getContentResolver().notifyChange(
                id < 0 ? uri : ContentUris.withAppendedId(uri, id), null);
    }
}
