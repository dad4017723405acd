package com.velnenor.photoanalyzer.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.velnenor.photoanalyzer.provider.setting.SettingStore;

/**
 * Provide the implementations of database request to the Setting provider.
 */
public class SettingDbAccessor {

    /**
     * Disable the default constructor.
     */
    SettingDbAccessor() {
    }

    /**
     * Query option column data from Setting provider
     * @param resolver
     * @param option
     * @return value
     */
    public static int query(ContentResolver resolver, String option) {
        if (resolver == null) {
            throw new IllegalArgumentException("resolver is null");
        }
        if (option == null) {
            throw new IllegalArgumentException("projection is null");
        }
        String[] projection = new String[] {option};
        Cursor cursor = null;
        // Stays 0 when the cursor is null, has no rows, or lacks the column. Only the first row is
        // read.
        int value = 0; // The default value
        try {
            cursor = resolver.query(SettingStore.Setting.CONTENT_URI,
                    projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(option);
                if (index != -1) {
                    value = cursor.getInt(index);
                }
            }
        } finally {
            if  (cursor != null) {
                cursor.close();
            }
        }
        return value;
    }

    /**
     * Update option
     * @param resolver
     * @param values
     * @return updateCount
     */
    public static int update(ContentResolver resolver, ContentValues values) {
        if (resolver == null) {
            throw new IllegalArgumentException("resolver is null");
        }
        if (values == null) {
            throw new IllegalArgumentException("values is null");
        }

        // With a null selection, every row of the Setting table is updated. Returns the provider's
        // row count.
        return resolver.update(SettingStore.Setting.CONTENT_URI,
                values, null, null);
    }
}
