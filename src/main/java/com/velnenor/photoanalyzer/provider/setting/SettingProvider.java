/*
 * Serves two integer flags, kept in an app-private SharedPreferences file, through a content
 * provider with one URI path. Only query and update work; insert and delete always throw. Both
 * flags accept only -1 or 1. Any other value is replaced by that flag's default both when written
 * and when read, so a caller never sees anything else. Update writes the values, returns 1 and
 * then notifies observers of the URI.
 */
package com.velnenor.photoanalyzer.provider.setting;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * SettingProvider is ContentProvider subclass for storing setting values.
 *
 */
public class SettingProvider extends ContentProvider {

    private static final String TAG = "[Photo Analyzer][SettingProvider]";

    private static final boolean DEBUG = false;

    private static final String PREFERENCE_NAME = "setting_pref";

    /**
     * Fallbacks used whenever a flag is missing or holds a value other than -1 or 1: the
     * first-time flag falls back to 1 and the enabled flag to -1.
     */
    private static final int DEFAULT_PHOTO_ANALYSIS_FIRST_TIME = 1;
    private static final int DEFAULT_PHOTO_ANALYSIS_ENABLED = -1;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    private static final int URI_OF_SETTING = 0;

    static {
        URI_MATCHER.addURI("com.velnenor.photoanalyzer.provider.setting",
                           "setting", URI_OF_SETTING);
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up here, because the preferences file is opened afresh on each query and
        // update.
        return true;
    }

    @Override
    public int delete(Uri uri, String where, String[] selectionArgs) {
        //unsupported operation
        throw new UnsupportedOperationException("delete is unsupported operation");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        //unsupported operation
        throw new UnsupportedOperationException("insert is unsupported operation");
    }

@Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String orderBy) {

        // A null projection is rejected here because verifyProjection would fail when iterating
        // it. The projection is checked before the URI, so a bad projection on an unknown URI
        // throws IllegalArgumentException rather than UnsupportedOperationException.
        if(projection == null){
            throw new IllegalArgumentException("projection is contained");
        }

        /**
         * if the projection contains a column other than the supported ones,
         * throw IllegalArgumentException
         **/
        if(verifyProjection(projection) == false){
            throw new IllegalArgumentException("Unsupported projection is contained");
        }

        // Cursor columns follow the projection exactly, duplicates included. An empty projection
        // passes verification and gives a cursor with no columns and one empty row.
        MatrixCursor mc = new MatrixCursor(projection);
        int uriType = URI_MATCHER.match(uri);

        switch(uriType){
        case URI_OF_SETTING:
            // The result always holds exactly one row. Because every column has already passed
            // verifyProjection, each column adds exactly one value, so the row width always equals
            // the column count.
            MatrixCursor.RowBuilder row = mc.newRow();
            SharedPreferences pref = getPreference(getContext());
            for(String column : projection){
                if("photo_analysis_first_time".equals(column)){
                    row.add(getPhotoAnalysisFirstTime(pref));
                }else if("photo_analysis_enable".equals(column)){
                    row.add(getPhotoAnalysisEnable(pref));
                }
            }
            break;
        default:
            throw new UnsupportedOperationException("unsupported operation");
        }
        return mc;

    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The result is 1 for any matched URI, even when values holds neither key; observers are
        // still notified in that case.
        int ret = 0;
        int uriType = URI_MATCHER.match(uri);

        switch(uriType) {
        case URI_OF_SETTING:
            SharedPreferences pref = getPreference(getContext());
            if(values.containsKey("photo_analysis_first_time")){
                updatePhotoAnalysisFirstTime(pref,values.getAsInteger("photo_analysis_first_time"));
            }
            if(values.containsKey("photo_analysis_enable")){
                updatePhotoAnalysisEnable(pref,values.getAsInteger("photo_analysis_enable"));
            }
            ret=1;
            Context context = getContext();
            // Each commit has already returned by this point, so an observer that re-queries on
            // this notification reads the new values.
            context.getContentResolver().notifyChange(uri, null);
            break;
        default:
            throw new UnsupportedOperationException("unsupported operation");
        }
        return ret;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    private int getPhotoAnalysisEnable(SharedPreferences pref){
        int ret = pref.getInt("photo_analysis_enable",
                              DEFAULT_PHOTO_ANALYSIS_ENABLED);
        // Read-side guard: a stored 0 is reported as -1, the default for this flag.
        if(ret != -1 && ret != 1){
            ret = DEFAULT_PHOTO_ANALYSIS_ENABLED;
        }
        return ret;
    }

    private int getPhotoAnalysisFirstTime(SharedPreferences pref){
        int ret = pref.getInt("photo_analysis_first_time",
                              DEFAULT_PHOTO_ANALYSIS_FIRST_TIME);
        // Same guard as for the enabled flag, but the fallback is 1, so a stored 0 reads back as
        // 1.
        if(ret != -1 && ret != 1){
            ret = DEFAULT_PHOTO_ANALYSIS_FIRST_TIME;
        }
        return ret;
    }

    private SharedPreferences getPreference(Context context){
        // Reads and writes all go through this one private file, named by PREFERENCE_NAME.
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Out-of-range, null or non-numeric input is normalised before it is stored, so 5 is saved as
     * -1.
     */
    private void updatePhotoAnalysisEnable(SharedPreferences pref,Integer enable){
        if(enable == null || (enable != -1 && enable != 1)){
            enable = DEFAULT_PHOTO_ANALYSIS_ENABLED;
        }
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("photo_analysis_enable", enable);
        // commit() writes synchronously, so the value is stored before update() notifies
        // observers.
        editor.commit();
    }

    /**
     * Out-of-range, null or non-numeric input is normalised before it is stored, so 5 is saved as
     * 1.
     */
    private void updatePhotoAnalysisFirstTime(SharedPreferences pref, Integer firstTime){
        if(firstTime == null || (firstTime != -1 && firstTime != 1)){
            firstTime = DEFAULT_PHOTO_ANALYSIS_FIRST_TIME;
        }
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("photo_analysis_first_time",firstTime);
        editor.commit();
    }

    /**
     * Checks the projection. The supported projections are 'photo_analysis_first_time' and/or
     * 'photo_analysis_enable'.
     *
     * @param projections The projections to be contained.
     * @return if the projections is contained only supported projections, return true,
     * otherwise return false.
     */
    private boolean verifyProjection(String[] projections){
        // A column is rejected only if it matches neither supported name, and the first such
        // column ends the check. A null element matches neither name and is rejected.
        for(String projection :projections) {
            if(!"photo_analysis_first_time".equals(projection)){
                if(!"photo_analysis_enable".equals(projection)){
                    return false;
                }
            }
        }
        return true;
    }
}
