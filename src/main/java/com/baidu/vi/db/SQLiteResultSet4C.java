/*
 * Wraps an Android Cursor so callers step through rows with next() and read typed column values by
 * index; each method passes straight to the cursor, and close() releases it.
 */
package com.baidu.vi.db;

import android.database.Cursor;

public class SQLiteResultSet4C {
	private Cursor cursor;

	public SQLiteResultSet4C(Cursor cursor) {
		this.cursor = cursor;
	}

	public void close() {
		this.cursor.close();
	}

	public int getCount() {
		return this.cursor.getCount();
	}

	public int getColumnCount() {
		return this.cursor.getColumnCount();
	}

	public String getStringValue(int column) {
		return this.cursor.getString(column);
	}

	public int getIntValue(int column) {
		return this.cursor.getInt(column);
	}

	public double getDoubleValue(int column) {
		return this.cursor.getDouble(column);
	}

	public byte[] getBlobValue(int column) {
		return this.cursor.getBlob(column);
	}

	/**
	 * A fresh query cursor sits before the first row, so the first call moves to row 0; it returns
	 * false once past the last row.
	 */
	public boolean next() {
		return this.cursor.moveToNext();
	}
}
