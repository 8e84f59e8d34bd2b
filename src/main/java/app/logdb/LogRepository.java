package app.logdb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.LogEntry;

import java.util.ArrayList;
import java.util.List;

public class LogRepository extends DbAccess implements LogStore, LogColumns {

    private ContentValues pendingValues;

	public LogRepository(SQLiteDatabase database) {
		super(database);
	}

	/**
	 * Columns map onto the LogEntry fields of the same name; the id is not kept. Any missing
	 * column leaves that field at its default.
	 */
	private LogEntry readEntry(Cursor cursor) {
		LogEntry log = new LogEntry();
		
		if (cursor != null) {
			if (cursor.getColumnIndex(ID) != -1) {
				log.setId(cursor.getInt(cursor.getColumnIndexOrThrow(ID)));
			}
			if (cursor.getColumnIndex(LOG_MESSAGE) != -1) {
				log.setMessage(cursor.getString(cursor.getColumnIndexOrThrow(LOG_MESSAGE)));
			}
			if (cursor.getColumnIndex(FIELD_EXTRA) != -1) {
				log.setExtra(cursor.getString(cursor.getColumnIndexOrThrow(FIELD_EXTRA)));
			}
		}
		
		return log;
	}

    /**
     * Once the log holds at least trimThreshold rows, deletes all but the newest
     * retained rows.
     *
     * @return true if any rows were deleted
     */
    public synchronized boolean trimLog( int retained, int trimThreshold ) {
        final String orderBy = ID;
        // Only the row count of this query is used.
        String sql = "SELECT * FROM " + TABLE_NAME + " ORDER BY " + orderBy + " DESC";
        boolean failed = false;
        Cursor cursor = rawQuery(sql, null);

        try {
            if( cursor !=null ) {
                // Below the threshold this returns false; the finally block still closes the
                // cursor.
                if( cursor.getCount() < trimThreshold ) return( false );
                cursor.close();

                // delete rows until the log is the desired length
                String whereClause = ID + " NOT IN " +"( SELECT "+ID+" FROM "+TABLE_NAME+" ORDER BY "+ID+" DESC LIMIT "+retained+" )";
                int deleted = delete(TABLE_NAME, whereClause, null);
                if( deleted > 0 ) {
                    // true here means rows were deleted.
                    failed = true;
                }

            } else {
                failed = false;
            }
        } catch(Exception eq) {
            // Errors are printed and reported as false.
            failed = false;
            eq.printStackTrace();
        } finally {
            if( cursor != null && !cursor.isClosed() ) {
                cursor.close();
            }
        }

        return( failed );
    }

	/**
	 * The id is not written; the table assigns it.
	 */
	private void preparePendingValues(LogEntry log) {
		pendingValues = new ContentValues();
		pendingValues.put(LOG_MESSAGE, log.getMessage());
		pendingValues.put(FIELD_EXTRA, log.getExtra());
	}

	private ContentValues getPendingValues() {
		return pendingValues;
	}

	public String readAllMessages() {
		StringBuffer output = new StringBuffer();
		
		List<LogEntry> logEntries = getAll();
		
		// Returns "" when there are no entries. Lines come newest first, and entries without a
		// message are skipped.
		if( logEntries == null || logEntries.size() == 0 ) return( "" );

        for(LogEntry logEntry : logEntries) {

			if( logEntry == null || logEntry.getMessage() == null ) continue;
			
			output.append(logEntry.getMessage());
			output.append("\n");
		}
		
		return( output.toString() );
	}
	
	public boolean save(LogEntry log) {
		try {
			database.beginTransaction();
			preparePendingValues(log);
			// insert returns -1 on failure, so greater than 0 means a row was added.
			return insert(TABLE_NAME, getPendingValues()) > 0l;
		} finally { 
			database.setTransactionSuccessful();
			database.endTransaction();
		}
	}

	public synchronized List<LogEntry> getAll() {
		List<LogEntry> results = new ArrayList<>();
		
		Cursor cursor = query(TABLE_NAME, null, null, null, ORDER_BY_ID_DESC);
		if( cursor != null ) {
			// On an empty cursor, isAfterLast is already true, so the loop is skipped and an empty
			// list is returned.
			cursor.moveToFirst();
			while( ! cursor.isAfterLast() ) {
				results.add(readEntry(cursor));
				cursor.moveToNext();
			}
			cursor.close();
		}
		return results;
	}
}
