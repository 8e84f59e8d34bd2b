/*
 * Keeps a login token per server in the settings table. saveToken looks the server up, then
 * updates its row or inserts a new one; getToken reads the token back, and deleteAll clears the
 * table. The values field is rebuilt by buildValues and read by saveToken, both inside the
 * synchronized saveToken, so concurrent saves on one instance cannot mix their values.
 */
package app.message.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.logdb.DbAccess;

public class SettingsStore extends DbAccess implements SettingsColumns
{
	private ContentValues values;

	public SettingsStore(SQLiteDatabase database)
	{
		super(database);
	}

	private ContentValues getValues()
	{
		return values;
	}
	
	private synchronized String findServer(String server) 
	{
		String found = null;
		String sql = "SELECT DISTINCT server FROM settings WHERE server=?";
		
		// String.valueOf turns a null server into the text "null", which is then matched as a
		// literal value.
		Cursor cursor = super.rawQuery(sql, new String[] {String.valueOf(server)} );
		
		if (cursor != null)
		{
			while ( cursor.moveToNext() ) 
			{
				if (cursor.getColumnIndex("server") != -1)
					found =  cursor.getString(cursor.getColumnIndexOrThrow("server"));
			}

			cursor.close();
		}
		
		return found;
	}		
	
	
		
	private void buildValues(String server, String token)
	{
		values = new ContentValues();
		values.put("server", server);
		values.put("token", token);
	}
	
	private boolean hasServer(String server)
	{
		return (findServer(server) != null);
	}
	
	public synchronized String getToken(String server)
	{
		String token = null;
		
		String sql = "SELECT DISTINCT * FROM settings WHERE server=?";
		
		Cursor c = super.rawQuery(sql, new String[] {String.valueOf(server)} );
		
		if (c != null)
		{
			// If several rows match, the token from the last row read wins; with no match the
			// result stays null.
			while ( c.moveToNext() ) 
			{
				if (c.getColumnIndex("token")  != -1)
					token = c.getString(c.getColumnIndexOrThrow("token"));
			}

			c.close();
		}
		
		return token;
	}
	
	// Clears the settings table; true if any row was removed.
	public boolean deleteAll()
	{
		return super.delete("settings", null, null) > 0;
	}
	
	public synchronized boolean saveToken(String server, String token)
	{
		boolean flag = false;
		
		buildValues(server, token);
		
		// Lookup then write; returns true only when the update changed a row or the insert
		// returned a positive result.
		if ( hasServer( server ) )
		{
			flag = super.update("settings", 
					getValues(), "server = ? ", new String[] {String.valueOf ( server)} ) > 0;
		}
		else 
		{
			flag = super.insert("settings", getValues() ) > 0;
		}		

		return flag;
	}
}
