package com.brilario.android.ext;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * A SimpleCursorAdapter for the app's tables, whose rows are identified by a column of their own
 * (for example "documentId") instead of Android's "_id". getItemId returns that column's value.
 */
public class SimpleCursorAdapter extends android.widget.SimpleCursorAdapter {

	private final String idColumn;

	public SimpleCursorAdapter(Context context, int layout, Cursor c, String idColumn, String[] from, int[] to) {
		super(context, layout, wrap(c, idColumn), from, to, 0);
		this.idColumn = idColumn;
	}

	/**
	 * A new cursor (changeCursor comes here too) is read through the same id column. The cursor
	 * already shown is kept as it is, so changeCursor does not close it.
	 */
	@Override
	public Cursor swapCursor(Cursor c) {
		if (getCursor() != null && ((CursorWrapper) getCursor()).getWrappedCursor() == c) {
			return null;
		}
		return super.swapCursor(wrap(c, idColumn));
	}

	/**
	 * Android's adapter finds the row id as the "_id" column; the wrapper answers with the index of
	 * the id column.
	 */
	private static Cursor wrap(Cursor c, final String idColumn) {
		if (c == null) {
			return null;
		}
		return new CursorWrapper(c) {
			@Override
			public int getColumnIndex(String columnName) {
				return super.getColumnIndex("_id".equals(columnName) ? idColumn : columnName);
			}

			@Override
			public int getColumnIndexOrThrow(String columnName) {
				return super.getColumnIndexOrThrow("_id".equals(columnName) ? idColumn : columnName);
			}
		};
	}
}
