/*
 * Presents a wrapped cursor through a caller-supplied column list in which some named columns are
 * computed rather than read. Each getter looks up the requested column's name and maps it to the
 * wrapped cursor's index by that name. For crop columns, it instead returns a field of a
 * FrameRect, which PhotoAnalyzerWrapper.searchFraming finds from the current row's "meta_data"
 * blob and a CalibParam built once from the query Uri. The rect is cached per row position, so
 * reading several crop columns of one row runs the search once.
 */
package com.velnenor.photoanalyzer.provider.imageextra;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.velnenor.photoanalyzer.lib.CalibParam;
import com.velnenor.photoanalyzer.lib.FrameRect;
import com.velnenor.photoanalyzer.lib.PhotoAnalyzerWrapper;

public class CleverCropCursor extends CursorWrapper {
    private final Context mContext;
    /**
     * Column names shown to callers; every columnIndex passed to the getters indexes this array,
     * not the wrapped cursor.
     */
    private final String[] mProjectionIn;
    /**
     * Names in the projection whose values come from the frame rect instead of the wrapped cursor.
     */
    private final String[] mCropColumns;
    private final CalibParam mParam;

    // cache
    private int mPosition = -1;
    /**
     * Holds the last rect found, for row mPosition; it is set only when the search returns
     * non-null, so a failed search runs again on the next read of that row.
     */
    private FrameRect mFrameRect = null;

    public CleverCropCursor(Context context, Cursor cursor, String[] cropColumns,
            String[] projectionIn, Uri uri) {
        super(cursor);
        mContext = context;

        // Both arrays are copied, so later changes to the caller's arrays do not change the
        // columns this cursor reports.
        mCropColumns = new String[cropColumns.length];
        System.arraycopy(cropColumns, 0, mCropColumns, 0, cropColumns.length);

        mProjectionIn = new String[projectionIn.length];
        System.arraycopy(projectionIn, 0, mProjectionIn, 0, projectionIn.length);

        // An absent or unparsable aspect ratio leaves the CalibParam at its defaults.
        mParam = CleverCropUtils.buildCalibParam(uri);
    }

    @Override
    public int getColumnCount() {
        // Counts only the projection, so wrapped columns outside it, such as "meta_data", stay
        // hidden from callers.
        return mProjectionIn.length;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return mProjectionIn[columnIndex];
    }

    @Override
    public String[] getColumnNames() {
        String[] newProjectionIn = new String[mProjectionIn.length];
        System.arraycopy(mProjectionIn, 0, newProjectionIn, 0, mProjectionIn.length);

        return newProjectionIn;
    }

    @Override
    public int getColumnIndex(String columnName) {
        int columnCount = getColumnCount();

        // Linear scan by exact name; with duplicate names the first index wins, and an unknown
        // name gives -1.
        for (int i = 0; i < columnCount; i++) {
            if (getColumnName(i).equals(columnName)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
        int index = getColumnIndex(columnName);

        if (index < 0) {
            throw new IllegalArgumentException("column '" + columnName + "' does not exist");
        }
        return index;
    }

    @Override
    public int getType(int columnIndex) {
        // Crop columns always report FLOAT; other columns report the wrapped cursor's type for the
        // same name.
        if (isCropColumn(columnIndex)) {
            return Cursor.FIELD_TYPE_FLOAT;
        } else {
            return super.getType(getColumnIndexOfWrappedCursor(columnIndex));
        }
    }

    @Override
    public int getInt(int columnIndex) {
        if (isCropColumn(columnIndex)) {
            // The float is truncated toward zero, so a ratio of 0.75 reads as 0.
            return (int) getFloat(columnIndex);
        } else {
            return super.getInt(getColumnIndexOfWrappedCursor(columnIndex));
        }
    }

    @Override
    public long getLong(int columnIndex) {
        if (isCropColumn(columnIndex)) {
            return (long) getFloat(columnIndex);
        } else {
            return super.getLong(getColumnIndexOfWrappedCursor(columnIndex));
        }
    }

    @Override
    public short getShort(int columnIndex) {
        if (isCropColumn(columnIndex)) {
            return (short) getFloat(columnIndex);
        } else {
            return super.getShort(getColumnIndexOfWrappedCursor(columnIndex));
        }
    }

    @Override
    public double getDouble(int columnIndex) {
        if (isCropColumn(columnIndex)) {
            return getFloat(columnIndex);
        } else {
            return super.getDouble(getColumnIndexOfWrappedCursor(columnIndex));
        }
    }

    @Override
    public float getFloat(int columnIndex) {
        if (isCropColumn(columnIndex)) {
            return getFloatOfCrop(columnIndex);
        } else {
            return super.getFloat(getColumnIndexOfWrappedCursor(columnIndex));
        }
    }

    @Override
    public String getString(int columnIndex) {
        if (isCropColumn(columnIndex)) {
            // The float is widened to double before formatting, so 0.5f gives "0.5" but 0.1f gives
            // "0.10000000149011612".
            return String.valueOf(getDouble(columnIndex));
        } else {
            return super.getString(getColumnIndexOfWrappedCursor(columnIndex));
        }
    }

    @Override
    public boolean isNull(int columnIndex) {
        if (isCropColumn(columnIndex)) {
            // A crop column is never null, even when no rect is found; it then reads as 0.
            return false;
        } else {
            return super.isNull(getColumnIndexOfWrappedCursor(columnIndex));
        }
    }

    @Override
    public byte[] getBlob(int columnIndex) {
        if (isCropColumn(columnIndex)) {
            // Blob reads of a crop column are refused, matching a real FLOAT column.
            throw new SQLiteException("FLOAT data in nativeGetBlob");
        } else {
            return super.getBlob(getColumnIndexOfWrappedCursor(columnIndex));
        }
    }

    /**
     * Matches by name, so an index outside the projection throws from the array access in
     * getColumnName.
     */
    private boolean isCropColumn(int columnIndex) {
        String columnName = getColumnName(columnIndex);

        for (String cropColumn : mCropColumns) {
            if (cropColumn.equals(columnName)) {
                return true;
            }
        }
        return false;
    }

    private int getColumnIndexOfWrappedCursor(int columnIndex) {
        String columnName = getColumnName(columnIndex);

        // Returns -1 when the wrapped cursor has no column of that name.
        return super.getColumnIndex(columnName);
    }

    private FrameRect getFrameRect() {
        final int position = getPosition();
        FrameRect frameRect = null;

        // The cache is used only on a real row, never at position -1, and only for the row it was
        // filled on.
        if (position != -1 && position == mPosition) {
            // use cache
            frameRect = mFrameRect;
        }

        if (frameRect == null) {
            // Reads "meta_data" straight from the wrapped cursor, bypassing the projection.
            byte[] meta = getWrappedCursor().getBlob(
                    getWrappedCursor().getColumnIndex("meta_data"));
            frameRect = PhotoAnalyzerWrapper.searchFraming(mContext, meta, mParam);
            if (frameRect != null) {
                mFrameRect = frameRect;
                mPosition = position;
            }
        }

        return frameRect;
    }

    private float getFloatOfCrop(int columnIndex) {
        float value = 0.0f;
        FrameRect frameRect = getFrameRect();

        // With no rect, or a name other than the four ratios, the value stays 0.0f.
        if (frameRect != null) {
            String columnName = getColumnName(columnIndex);
            if ("x_ratio".equals(columnName)) {
                value = frameRect.x;
            } else if ("y_ratio".equals(columnName)) {
                value = frameRect.y;
            } else if ("width_ratio".equals(columnName)) {
                value = frameRect.width;
            } else if ("height_ratio".equals(columnName)) {
                value = frameRect.height;
            }
        }

        return value;
    }
}
