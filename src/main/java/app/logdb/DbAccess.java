/*
 * Thin wrappers over an SQLiteDatabase that subclasses use for updates, deletes, inserts and
 * queries, each passing the database's result straight back.
 */
package app.logdb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public abstract class DbAccess {
	public SQLiteDatabase database;

	public DbAccess(SQLiteDatabase database) {
		this.database = database;
	}


	public int update(String tableName, ContentValues values, String whereClause, String[] whereArgs) {
		return database.update(tableName, values, whereClause, whereArgs);
	}

	public int delete(String tableName, String whereClause, String[] whereArgs) {
		return database.delete(tableName, whereClause, whereArgs);
	}

	/**
	 * No null-column hack is passed, so inserting empty values fails; the result is the new row
	 * id, or -1 on error.
	 */
	public long insert(String tableName, ContentValues values) {
		return database.insert(tableName, null, values);
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return database.rawQuery(sql, selectionArgs);
	}

	/**
	 * No grouping or having filter is applied.
	 */
	public Cursor query(String tableName, String[] columns, String selection, String[] selectionArgs, String orderBy) {
		return database.query(tableName, columns, selection, selectionArgs, null, null, orderBy);
	}

}
