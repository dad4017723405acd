/*
 * Reads and writes single integer settings in the one-row setting table at
 * SettingStore.Setting.CONTENT_URI through a ContentResolver. Both methods reject a null argument
 * with IllegalArgumentException before the provider is touched.
 */
package com.velnenor.photoanalyzer.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.velnenor.photoanalyzer.provider.setting.SettingStore;

/**
 * Helper class for the Setting table.
 * 
 * Setting table consists of only one row.
 */
public class SettingHelper {

    // Package-private constructor.
    SettingHelper() {
    }

    /**
     * Query to setting table.
     * 
     * @param resolver The instance of ContextResolver.
     * @param column The column associated with the setting.
     * @return The value of the column passed in as an argument.
     *
     * @throws IllegalArgumentException if resolver is null.
     * @throws IllegalArgumentException if column is null.
     */
    public static int query(ContentResolver resolver, String column) {
        if (resolver == null) {
            throw new IllegalArgumentException("resolver is null");
        }

        if (column == null) {
            throw new IllegalArgumentException("projection is null");
        }

        // Queries only the requested column.
        String[] projection = new String[] {
                column
        };

        // 0 is returned for a null cursor, no row, or a column missing from the cursor, so callers
        // cannot tell a stored 0 from an absent value.
        int result = 0;
        Cursor cursor = resolver.query(SettingStore.Setting.CONTENT_URI, projection, null, null,
                null);
        try {
            // Only the first row is read, which matches the table's single row.
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                if (index != -1) {
                    result = cursor.getInt(index);
                }
            }
        } finally {
            // The finally block closes the cursor even if getInt throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Updates setting table with the given values.
     * 
     * @param resolver The instance of ContextResolver.
     * @param values The values to update.
     * @return The number of data updated.
     *
     * @throws IllegalArgumentException if resolver is null.
     * @throws IllegalArgumentException if values is null.
     */
    public static int update(ContentResolver resolver, ContentValues values) {
        if (resolver == null) {
            throw new IllegalArgumentException("resolver is null");
        }

        if (values == null) {
            throw new IllegalArgumentException("values is null");
        }

        // A null where clause and null arguments update every row, which here is the single
        // setting row. The provider's count of changed rows is returned.
        return resolver.update(SettingStore.Setting.CONTENT_URI, values, null, null);
    }
}
