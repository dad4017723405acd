package com.velnenor.photoanalyzer.provider.imageextra;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.velnenor.photoanalyzer.database.MediaDbAccessor;
import com.velnenor.photoanalyzer.provider.imageextra.ImageExtraInternalStore.StorageMapColumns;
import com.velnenor.photoanalyzer.storage.StorageManager;
import com.velnenor.photoanalyzer.storage.StorageManagerFactory;
import com.velnenor.photoanalyzer.storage.StorageType;
import com.velnenor.photoanalyzer.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Provider for the image extra contents.
 */
public class ImageExtraProvider extends ContentProvider {

    private static final boolean DEBUG = false;

    private static final String TAG = "[Photo Analyzer]ImageExtraProvider";

    /**
     * Match code for the only registered pattern, so every other URI matches as
     * UriMatcher.NO_MATCH and falls into the default branches.
     */
    private static final int IMAGESINFO = 0;

    private static final String TABLE_IMAGES_INFO = "imagesinfo";
    private static final String TABLE_STORAGE_MAP = "storage_map";

    /**
     * The two volume names are the keys of mDatabases and the expected first path segment of every
     * URI handled here.
     */
    static final String INTERNAL_VOLUME = "internal";
    static final String EXTERNAL_VOLUME = "external";

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * These ratio columns are not in the imagesinfo schema. query strips them from the projection
     * and CleverCropCursor supplies them from the metadata columns it asks for instead.
     */
    private static final String[] CLEVER_CROP_COLUMNS = new String[] { "x_ratio", "y_ratio",
            "width_ratio", "height_ratio" };

    static {
        // "*" accepts any single volume segment. For example, "external/imagesinfo" matches
        // IMAGESINFO, and the "external" segment then selects the database.
        URI_MATCHER.addURI("com.velnenor.photoanalyzer.provider.imageextra",
                "*/" + TABLE_IMAGES_INFO, IMAGESINFO);
    }

    /**
     * Holds the two results of getTableAndWhere, since a Java method cannot return both values
     * directly.
     */
    private static final class GetTableAndWhereOutParameter {
        // Output parameter for getTableAndWhere()
        public String table;
        public String where;
    }

    /**
     * Sixty days in milliseconds (5,184,000,000). This exceeds Integer.MAX_VALUE, so the leading
     * long literal keeps the product from overflowing.
     */
    private static final long OBSOLETE_DATABASE_DB = 60L * 24 * 3600 * 1000;
    private static final String INTERNAL_DATABASE_NAME = "photo-analyzer-internal.db";
    private static final String EXTERNAL_DATABASE_NAME = "photo-analyzer-external.db";
    /**
     * Per-volume database names on removable primary storage are this prefix plus the FAT volume
     * id in hex plus ".db".
     */
    private static final String REMOVABLE_DATABASE_NAME_PREFIX = "external-";
    /**
     * updateDatabase applies steps for old versions up to 16, 17 and 18, so a database at 19 needs
     * no changes on open.
     */
    private static final int DATABASE_VERSION = 19;
    /**
     * Used only by getImageExtraDatabaseName, so the internal and external databases are listed
     * along with the removable ones.
     */
    private static final String DATABASE_NAME_PREFIX = "photo-analyzer-";
    /**
     * Needs at least two path segments. "external/imagesinfo" gives ["external", "imagesinfo"] and
     * returns the "external" helper. A URI carrying only the volume segment, or a volume that is
     * not attached, yields null. Callers decide whether null means an exception or an empty
     * result.
     */
    private DatabaseHelper getDatabaseForUri(Uri uri) {
        synchronized (mDatabases) {
            if (uri.getPathSegments().size() > 1) {
                return mDatabases.get(uri.getPathSegments().get(0));
            }
        }
        return null;
    }

    /**
     * Upper bound on databases kept during pruning in onOpen, counting the one currently open.
     */
    private static final int MAX_EXTERNAL_DATABASES = 3;

    /**
     * Maps a volume name to its helper. It is created in onCreate and read or changed only while
     * synchronized on the map itself, because the broadcast receiver attaches and detaches volumes
     * while provider calls may run on other threads.
     */
    private HashMap<String, DatabaseHelper> mDatabases;

    /**
     * Shared by all calls. A caller must hold its lock from the call to getTableAndWhere until it
     * has finished reading table and where, or another thread could overwrite them.
     */
    final static GetTableAndWhereOutParameter sGetTableAndWhereParam =
            new GetTableAndWhereOutParameter();

    /**
     * Sets out.table from the match and merges the caller's selection with a built-in clause. The
     * built-in clause is null for the only supported match, so out.where ends up as userWhere, or
     * null when that is empty. Any other match throws before out is touched.
     */
    private void getTableAndWhere(final Uri uri,
            final int match,
            final String userWhere,
            final GetTableAndWhereOutParameter out) {
        String where = null;
        switch (match) {
            case IMAGESINFO:
                out.table = TABLE_IMAGES_INFO;
                break;
            default:
                throw new UnsupportedOperationException(
                        "Unknown or unsupported URL: " + uri.toString());
        }

        // Without a built-in clause, the caller's clause is used alone. With one, the caller's
        // clause is parenthesised so an OR inside it cannot escape the AND.
        if (TextUtils.isEmpty(userWhere)) {
            out.where = where;
        } else if (!TextUtils.isEmpty(where)) {
            out.where = where + " AND (" + userWhere + ")";
        } else {
            out.where = userWhere;
        }
    }

    @Override
    public int delete(final Uri uri, final String userWhere,
            final String[] whereArgs) {
        int count = 0;
        final int match = URI_MATCHER.match(uri);
        // An unknown or detached volume is an error here, whereas query returns null in the same
        // case.
        final DatabaseHelper database = getDatabaseForUri(uri);
        if (database == null)
            throw new UnsupportedOperationException("Unknown URI: " + uri);

        final SQLiteDatabase db = database.getWritableDatabase();
        // The delete runs while the lock is still held because it reads the shared out parameter.
        synchronized (sGetTableAndWhereParam) {
            getTableAndWhere(uri, match, userWhere, sGetTableAndWhereParam);
            switch (match) {
                case IMAGESINFO: {
                    count = db.delete(sGetTableAndWhereParam.table,
                            sGetTableAndWhereParam.where, whereArgs);
                }
                    break;
                default: {
                    break;
                }
            }
            // Observers are notified even when no row was deleted.
            getContext().getContentResolver().notifyChange(uri, null);
            return count;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        int uriType = URI_MATCHER.match(uri);
        long rowId = 0;
        Uri newUri = null;
        DatabaseHelper database = getDatabaseForUri(uri);
        if (database == null)
            throw new UnsupportedOperationException("Unknown URI: " + uri);

        SQLiteDatabase db = database.getWritableDatabase();
        // A null value set is treated as empty so the copy and the insert below still work.
        if (initialValues == null) {
            initialValues = new ContentValues();
        }
        switch (uriType) {
            case IMAGESINFO: {
                String nullColumnHack = "name";
                // Works on a copy so that adding storage_id does not change the caller's
                // ContentValues.
                ContentValues values = new ContentValues(initialValues);
                // storage_id is derived from the file path only when a path is supplied. Otherwise
                // the column is left to the insert's default.
                if (values.containsKey("_data")) {
                    values.put("storage_id",
                            MediaDbAccessor.getStorageId(getContext().getContentResolver(),
                                    values.getAsString("_data")));
                }
                rowId = db.insert(TABLE_IMAGES_INFO, nullColumnHack, values);
                // SQLiteDatabase.insert returns -1 on failure. newUri then stays null, so no
                // change is announced and null is returned. The URI is built on
                // EXTERNAL_CONTENT_URI whatever volume the request named.
                if (rowId > 0) {
                    newUri = ContentUris.withAppendedId(
                            ImageExtraStore.ImagesInfo.EXTERNAL_CONTENT_URI, rowId);
                }
            }
                break;
            default:
                throw new UnsupportedOperationException("Invalid URI " + uri);
        }

        if (newUri != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return newUri;
    }

    @Override
    public boolean onCreate() {
        // The map must exist before the receiver is registered and attachVolume runs, since both
        // use it.
        mDatabases = new HashMap<String, DatabaseHelper>();
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media broadcasts carry a file: URI as data, and a filter with no data scheme would not
        // match them.
        iFilter.addDataScheme("file");
        getContext().registerReceiver(mUnmountReceiver, iFilter);
        // Read-only mounted storage is also attached, so queries can still be served from it.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            attachVolume(EXTERNAL_VOLUME);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projectionIn, String selection,
            String[] selectionArgs, String sortOrder) {
        int uriType = URI_MATCHER.match(uri);
        String groupBy = null;
        DatabaseHelper helper = getDatabaseForUri(uri);
        // Returns no cursor, rather than throwing, for an unknown or detached volume.
        if (helper == null)
            return null;
        SQLiteDatabase db = helper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        Cursor c = null;
        // Optional "limit" query parameter passed to SQL as the LIMIT clause. For example,
        // "?limit=20" returns at most 20 rows. It is null when absent.
        String limit = uri.getQueryParameter("limit");
        switch (uriType) {
            case IMAGESINFO: {
                VolumeFilter vf = new VolumeFilter();
                // An empty filter means every storage is available and no row is hidden.
                String volumeFilter = vf.getVolumeFilter(getContext());
                if (volumeFilter.length() > 0) {
                    qb.appendWhere(volumeFilter);
                }
                qb.setTables(TABLE_IMAGES_INFO);
                // Taken only when the caller asked for crop-ratio columns, which must be computed
                // rather than read from the table.
                if (projectionIn != null
                        && Utils.contains(projectionIn, CLEVER_CROP_COLUMNS)) {
                    // For example, projection {"_id", "x_ratio"} becomes {"_id"} plus whatever
                    // metadata columns CleverCropUtils adds. The wrapper is given the original
                    // projection so it can expose columns in the order requested.
                    String[] newProjection = CleverCropUtils.addMetadataColumns(Utils.delete(
                            projectionIn, CLEVER_CROP_COLUMNS));
                    c = qb.query(db, newProjection, selection, selectionArgs, groupBy, null,
                            sortOrder, limit);
                    if (c != null) {
                        c = new CleverCropCursor(getContext(), c, CLEVER_CROP_COLUMNS,
                                projectionIn, uri);
                    }
                    // Leaves the case block so the plain query below does not run and overwrite
                    // the wrapped cursor.
                    break;
                }
                c = qb.query(db, projectionIn, selection, selectionArgs, groupBy, null, sortOrder,
                        limit);
            }
                break;
            // An unmatched URI returns a null cursor instead of throwing.
            default:
                break;
        }
        if (c != null) {
            // Ties the cursor to the request URI so insert and delete notifications on that URI
            // can refresh it.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        // Unlike delete, the selection is passed straight through and observers are not notified.
        String table;
        int uriType = URI_MATCHER.match(uri);
        DatabaseHelper database = getDatabaseForUri(uri);
        if (database == null) {
            throw new UnsupportedOperationException("Unknown URI: " + uri);
        }
        SQLiteDatabase db = database.getWritableDatabase();
        int count;
        switch (uriType) {
            case IMAGESINFO: {
                table = TABLE_IMAGES_INFO;
                count = db.update(table, values, selection, selectionArgs);
            }
                break;
            default:
                throw new UnsupportedOperationException("unsupported operation");
        }
        return count;
    }

    /**
     * Reacts only to broadcasts whose data path equals the primary external storage directory.
     * Other volumes are ignored.
     */
    private BroadcastReceiver mUnmountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String path = null;
                if (intent.getData() != null) {
                    path = intent.getData().getPath();
                }
                // Compared exactly, so a path differing only by a trailing slash does not match.
                String primaryPath = Environment.getExternalStorageDirectory().getPath();
                if (primaryPath.equals(path) && (intent != null)) {
                    if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) {
                        // Uri.parse("external") yields a relative URI whose single path segment is
                        // "external", which detachVolume reads as the volume name.
                        detachVolume(Uri.parse(EXTERNAL_VOLUME));
                    } else if (intent.getAction()
                            .equals(Intent.ACTION_MEDIA_MOUNTED)) {
                        attachVolume(EXTERNAL_VOLUME);
                    }
                }
            }
        }
    };

    /**
     * Attaches a volume to the image extra database.
     * <p>
     * Does nothing if the volume is already attached, otherwise
     * sets up the corresponding database.
     *
     * @param volume to attach, either "internal" or "external".
     * @return the URI of the attached volume.
     */
    private Uri attachVolume(final String volume) {
        // Attaching only creates the helper. The database file is opened lazily on the first
        // getReadableDatabase or getWritableDatabase call.
        synchronized (mDatabases) {
            // A volume already attached keeps its existing helper and is not reopened.
            if (mDatabases.get(volume) != null) { // database already exists
                return Uri.parse("com.velnenor.photoanalyzer.provider.imageextra" + volume);
            }
            final Context context = getContext();
            DatabaseHelper db = null;
            if (INTERNAL_VOLUME.equals(volume)) {
                db = new DatabaseHelper(context, INTERNAL_DATABASE_NAME, true);
            } else if (EXTERNAL_VOLUME.equals(volume)) {
                // On removable primary storage each card gets its own database. For example,
                // volume id 6699 gives "external-1a2b.db", so swapping cards switches databases.
                if (Environment.isExternalStorageRemovable()) {
                    int volumeID = Utils.getPrimaryStorageFatVolumeId(getContext());
                    String dbName = REMOVABLE_DATABASE_NAME_PREFIX + Integer.toHexString(volumeID)
                            + ".db";
                    db = new DatabaseHelper(context, dbName, false);
                } else {
                    // public external database should be named to EXTERNAL_DATABASE_NAME
                    File dbFile = context.getDatabasePath(EXTERNAL_DATABASE_NAME);
                    if (!dbFile.exists()) {
                        // we need to rename the old database
                        File fileToRename = null;
                        // Keeps only the most recently modified "external-" database and deletes
                        // the rest. When two files have the same time, the later-listed one is
                        // deleted.
                        for (String database : context.databaseList()) {
                            if (database.startsWith(REMOVABLE_DATABASE_NAME_PREFIX)) {
                                File file = context.getDatabasePath(database);
                                if (fileToRename == null) {
                                    fileToRename = file;
                                } else if (file.lastModified() > fileToRename.lastModified()) {
                                    fileToRename.delete(); // deleting older database
                                    fileToRename = file;
                                } else {
                                    file.delete(); // deleting older database
                                }
                            }
                        }
                        if (fileToRename != null) {
                            // If the rename fails, the old file is opened under its own name
                            // instead, so no data is lost.
                            if (fileToRename.renameTo(dbFile)) {
                                Log.d(TAG, "renamed database " + fileToRename.getName() + " to " +
                                        EXTERNAL_DATABASE_NAME);
                            } else {
                                Log.e(TAG, "Failed to rename database " + fileToRename.getName() +
                                        " to " + EXTERNAL_DATABASE_NAME);
                                dbFile = fileToRename;
                            }
                        }
                    }
                    // SQLiteOpenHelper takes a name, not a path, so the name alone is passed and
                    // resolved again in the app's database directory.
                    db = new DatabaseHelper(context, dbFile.getName(), false);
                }
            } else {
                // Only "internal" and "external" are accepted, and nothing is added to the map for
                // any other name.
                throw new IllegalArgumentException("There is no volume named " + volume);
            }
            mDatabases.put(volume, db);
        }
        String uri = "com.velnenor.photoanalyzer.provider.imageextra" + volume;
        return Uri.parse(uri);
    }

    private void detachVolume(final Uri uri) {
        String volume = uri.getPathSegments().get(0);
        if (INTERNAL_VOLUME.equals(volume)) {
            throw new UnsupportedOperationException(
                    "Deleting the internal volume is not allowed");
        } else if (!EXTERNAL_VOLUME.equals(volume)) {
            throw new IllegalArgumentException("There is no volume named " + volume);
        }
        synchronized (mDatabases) {
            DatabaseHelper database = mDatabases.get(volume);
            if (database == null) {
                return;
            }
            // Touching the file marks this database as recently used, so the least-recently-used
            // pruning in onOpen keeps it longer.
            try {
                File file = new File(
                        database.getReadableDatabase().getPath());
                boolean result = file.setLastModified(System.currentTimeMillis());
                if (!result) {
                    Log.w(TAG, "file setLastModified result = " + result);
                }
            } catch (SQLException e) {
                Log.e(TAG, "Can't touch database file", e);
            }
            // The helper is removed from the map before it is closed, so getDatabaseForUri, which
            // runs under the same lock, never hands out a closed helper.
            mDatabases.remove(volume);
            database.close();
        }
        // Notified after the lock is released, so observers re-querying do not wait on it.
        getContext().getContentResolver().notifyChange(uri, null);
    }

    private static final class DatabaseHelper extends SQLiteOpenHelper {
        final Context mContext;
        /**
         * Pruning in onOpen applies only when this is false.
         */
        final boolean mInternal; // true if this is the internal database

        public DatabaseHelper(final Context context, final String name, final boolean internal) {
            super(context, name, null, DATABASE_VERSION);
            mContext = context;
            mInternal = internal;
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            // A new file is built by running every upgrade step from version 0.
            updateDatabase(db, 0, DATABASE_VERSION);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            // Runs on every open. For each storage type whose current root differs from the one
            // stored in storage_map, it rewrites the stored file paths and the map row.
            String externalStorage = Environment.getExternalStorageDirectory().toString();
            StorageManager storage =
                    StorageManagerFactory.create(mContext);
            // A null path means that storage is absent, and checkAndUpdatePath then skips it.
            String usbPath = storage.getPath(StorageType.EXTERNAL_USB);
            String cardPath = storage.getPath(StorageType.EXTERNAL_CARD);
            // storage types: 0 internal, 1 SD card, 2 USB
            checkAndUpdatePath(db, StorageMapColumns.STORAGE_TYPE_USBDISK,
                    storage.getStorageId(StorageType.EXTERNAL_USB),
                    usbPath == null ? null : usbPath + "/");
            checkAndUpdatePath(db, StorageMapColumns.STORAGE_TYPE_SDCARD,
                    storage.getStorageId(StorageType.EXTERNAL_CARD),
                    cardPath == null ? null : cardPath + "/");
            // The "internal" type is mapped to the primary external storage directory.
            checkAndUpdatePath(db, StorageMapColumns.STORAGE_TYPE_INTERNAL,
                    storage.getStorageId(StorageType.INTERNAL), externalStorage + "/");
            // On removable primary storage, touch this database and clean up the others
            if (!mInternal && Environment.isExternalStorageRemovable()) {
                File file = new File(db.getPath());
                long now = System.currentTimeMillis();
                boolean result = file.setLastModified(now);
                if (!result) {
                    Log.w(TAG, "database file setLastModified = " + result);
                }
                // delete obsolete databases
                String[] databaseList = getImageExtraDatabaseName();
                int numDatabases = databaseList.length;
                // Reduced by one below if the current database is in the list, so the total kept,
                // counting the current one, stays at MAX_EXTERNAL_DATABASES.
                int numToKeep = MAX_EXTERNAL_DATABASES;
                long twoMonthsAgo = now - OBSOLETE_DATABASE_DB;
                // skip the internal database and the one for the current volume
                for (int i = 0; i < databaseList.length; i++) {
                    File other = mContext.getDatabasePath(databaseList[i]);
                    if (INTERNAL_DATABASE_NAME.equals(databaseList[i]) || file.equals(other)) {
                        databaseList[i] = null;
                        numDatabases--;
                        if (file.equals(other)) {
                            numToKeep--;
                        }
                    } else {
                        long time = other.lastModified();
                        if (time < twoMonthsAgo) {
                            mContext.deleteDatabase(databaseList[i]);
                            databaseList[i] = null;
                            numDatabases--;
                        }
                    }
                }
                // delete least recently used databases if we are still over the limit
                while (numDatabases > numToKeep) {
                    int lruIndex = -1;
                    long lruTime = 0;

                    for (int i = 0; i < databaseList.length; i++) {
                        if (databaseList[i] != null) {
                            File other = mContext.getDatabasePath(databaseList[i]);
                            long time = other.lastModified();
                            if (lruTime == 0 || time < lruTime) {
                                lruIndex = i;
                                lruTime = time;
                            }
                        }
                    }

                    // delete least recently used database
                    if (lruIndex != -1) {
                        mContext.deleteDatabase(databaseList[lruIndex]);
                        databaseList[lruIndex] = null;
                        numDatabases--;
                    }
                }
            }
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldV, final int newV) {
            updateDatabase(db, oldV, newV);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, final int oldV, final int newV) {
            // A database from a newer version is rebuilt as if new. The images table is dropped
            // and recreated, storage_map is created only if missing, and all rows are cleared.
            updateDatabase(db, 0, DATABASE_VERSION);
        }

        /**
         * A null new root skips the check. For example, stored "/mnt/sdcard2/" and new
         * "/storage/sdcard1/" pass "/storage/sdcard1" to updatePath, so "/mnt/sdcard2/DCIM/a.jpg"
         * becomes "/storage/sdcard1/DCIM/a.jpg".
         */
        private void checkAndUpdatePath(final SQLiteDatabase db, final int storageSubtypeId,
                final int storageId, final String newRootPath) {
            if (null == newRootPath) {
                return;
            }

            String dbRootPath = getStorageRootPath(db, storageSubtypeId);
            if (!newRootPath.equals(dbRootPath)) {
                String[] paths = new String[]{ dbRootPath };
                // The trailing slash is dropped because SUBSTR in updatePath keeps the old root's
                // final slash.
                updatePath(db, paths, newRootPath.substring(0, newRootPath.length() - 1));
                updateStorageMap(db, storageSubtypeId, storageId, newRootPath);
            }
        }

        /**
         * Lists the databases this provider owns: the internal and external databases plus every
         * removable one. Journal files with the same prefixes are excluded.
         */
        private String[] getImageExtraDatabaseName() {
            List<String> databases = new ArrayList<String>();
            String[] databaseList = mContext.databaseList();
            for (String databaseName : databaseList) {
                if ((databaseName.startsWith(ImageExtraProvider.REMOVABLE_DATABASE_NAME_PREFIX) ||
                        databaseName
                        .startsWith(ImageExtraProvider.DATABASE_NAME_PREFIX)) &&
                        !databaseName.endsWith("journal")) {
                    databases.add(databaseName);
                }
            }
            return databases.toArray(new String[0]);
        }

        /**
         * Returns the stored root of the first row of that storage type, or null when there is no
         * such row.
         */
        private String getStorageRootPath(final SQLiteDatabase db, final int storageSubtypeId) {
            String path = null;
            String whereClause = "storage_type = " + storageSubtypeId;
            Cursor cursor = db.query(ImageExtraProvider.TABLE_STORAGE_MAP, new String[] {
                "storage_root_path"
            },
                    whereClause, null, null, null, null);
            if (null != cursor) {
                try {
                    if (cursor.moveToFirst()) {
                        path = cursor.getString(cursor
                                .getColumnIndex("storage_root_path"));
                    }
                } finally {
                    cursor.close();
                }
            }
            return path;
        }

        /**
         * Updates every row of that storage type with the new id and root, keeping the trailing
         * slash.
         */
        private void updateStorageMap(final SQLiteDatabase db, final int storageSubtypeId,
                final int newId,
                final String newRootPath) {
            ContentValues values = new ContentValues();
            values.put("storage_id", newId);
            values.put("storage_root_path", newRootPath);
            String whereClause = "storage_type = " + storageSubtypeId;
            db.update(ImageExtraProvider.TABLE_STORAGE_MAP, values, whereClause, null);
        }

        /**
         * For each old root, replaces that prefix of _data in every matching row. SUBSTR is
         * 1-based, so starting at the old root's length keeps its last character, the slash, and
         * the new root is given without one.
         */
        private void updatePath(final SQLiteDatabase db, final String[] paths,
                final String newPath) {
            for (String path : paths) {
                db.execSQL("UPDATE " + ImageExtraProvider.TABLE_IMAGES_INFO + " SET "
                        + "_data" + "=?||SUBSTR("
                        + "_data" + ",?) WHERE "
                        + "_data" + " LIKE ?;",
                        new Object[] { newPath, path.length(), path + "%" });
            }
        }

        /**
         * Steps are cumulative by old version. A new database (0) runs all three, version 17
         * creates storage_map and clears image rows, and version 18 only clears image rows.
         */
        private void updateDatabase(final SQLiteDatabase db, final int oldV, final int newV) {
            if (oldV <= 16) {
                db.execSQL("DROP TABLE IF EXISTS " + ImageExtraProvider.TABLE_IMAGES_INFO);
                db.execSQL("CREATE TABLE " + ImageExtraProvider.TABLE_IMAGES_INFO + " ("
                        + "_id" + " integer primary key"
                        + ", " + "image_id" + " INTEGER"
                        + ", " + "_data" + " TEXT"
                        + ", " + "datetaken" + " INTERGER"
                        + ", " + "latitude" + " DOUBLE"
                        + ", " + "longitude" + " DOUBLE"
                        + ", " + "date_modified" + " INTERGER"
                        + ", " + "storage_id" + " INTERGER"
                        + ", " + "orientation" + " INTERGER"
                        + ", " + "meta_data" + " BLOB"
                        + " ) ");
            }
            if (oldV <= 17) {
                createStorageMapTable(db);
            }
            if (oldV <= 18) {
                db.execSQL("DELETE FROM " + TABLE_IMAGES_INFO);
            }
        }

        /**
         * Created with IF NOT EXISTS and then seeded with one row each for the internal, SD card
         * and USB storage types. Absent storage is stored as the text "null/", since a null path
         * is concatenated before the slash.
         */
        private void createStorageMapTable(final SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + ImageExtraProvider.TABLE_STORAGE_MAP
                    + " (" + "_id" + " INTEGER PRIMARY KEY"
                    + ", " + "storage_id" + " INTEGER"
                    + "," + "storage_type" + " INTEGER"
                    + ", " + "storage_root_path" + " TEXT "
                    + " );");
            String externalStorage = Environment.getExternalStorageDirectory().toString();
            StorageManager storage =
                StorageManagerFactory.create(mContext);
            insertValuesIntoStorageMapTable(db, StorageMapColumns.STORAGE_TYPE_INTERNAL,
                    storage.getStorageId(StorageType.INTERNAL), externalStorage + "/");
            insertValuesIntoStorageMapTable(db, StorageMapColumns.STORAGE_TYPE_SDCARD,
                    storage.getStorageId(StorageType.EXTERNAL_CARD),
                    storage.getPath(StorageType.EXTERNAL_CARD) + "/");
            insertValuesIntoStorageMapTable(db, StorageMapColumns.STORAGE_TYPE_USBDISK,
                    storage.getStorageId(StorageType.EXTERNAL_USB),
                    storage.getPath(StorageType.EXTERNAL_USB) + "/");
        }

        /**
         * An SQLiteException is swallowed so a failed seed row does not stop the other inserts or
         * the schema upgrade.
         */
        private void insertValuesIntoStorageMapTable(final SQLiteDatabase db,
                final int subtypeId, final int storageId, final String rootPath) {
            try {
                db.execSQL("INSERT INTO " + TABLE_STORAGE_MAP + " (" + "storage_id"
                        + ", " + "storage_type"
                        + ", " + "storage_root_path" + ") VALUES (?, ?, ? );",
                        new Object[] { storageId, subtypeId, rootPath });
            } catch (SQLiteException e) {
            }
        }
    } // class DatabaseHelper

    /**
     * Builds a SQL condition that hides rows on storage that is not currently available.
     */
    private static class VolumeFilter {

        public String getVolumeFilter(Context context) {
            StorageManager storageUtility = StorageManagerFactory.create(context);
            boolean isSdCardNotAvailable = false;
            String volumeFilter = "";
            // The SD card is filtered only when the device supports one and it is unavailable,
            // while USB is filtered whenever it is unavailable.
            if (storageUtility.isSupport(StorageType.EXTERNAL_CARD) &&
                    !storageUtility.isAvailable(StorageType.EXTERNAL_CARD)) {
                volumeFilter = "storage_id" + " != "
                        + storageUtility.getStorageId(StorageType.EXTERNAL_CARD);
                isSdCardNotAvailable = true;
            }

            if (!storageUtility.isAvailable(StorageType.EXTERNAL_USB)) {
                // Joins both conditions. For example, with SD card id 2 and USB id 3 both
                // unavailable, the filter is "storage_id != 2 AND storage_id != 3".
                if (isSdCardNotAvailable && volumeFilter.length() > 0) {
                    volumeFilter += " AND ";
                }
                volumeFilter += "storage_id" + " != "
                        + storageUtility.getStorageId(StorageType.EXTERNAL_USB);
            }
            return volumeFilter;
        }
    }
}
