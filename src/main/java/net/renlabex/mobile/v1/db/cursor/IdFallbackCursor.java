/*
 * Wraps a cursor so that a lookup of the _id column falls back to a given column index when the
 * result has no column named _id.
 */
package net.renlabex.mobile.v1.db.cursor;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.provider.BaseColumns;

public class IdFallbackCursor extends CursorWrapper {

    private int idColumnIndex;

    public IdFallbackCursor(Cursor cursor, int idColumnIndex) {
        super(cursor);
        this.idColumnIndex = idColumnIndex;
    }

    @Override
    public int getColumnIndex(String columnName) {
        int index = super.getColumnIndex(columnName);
        // If idColumnIndex is itself negative, the result stays negative.
        if (index < 0 && BaseColumns._ID.equals(columnName)) {
            index = idColumnIndex;
        }
        return index;
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
        int index = getColumnIndex(columnName);
        // Reached only when both lookups failed; the wrapped cursor's method then throws for the
        // unknown name.
        if (index < 0) {
            index = super.getColumnIndexOrThrow(columnName);
        }
        return index;
    }
}
