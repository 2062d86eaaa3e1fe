/*
 * Stores one row per date in a local SQLite table and converts rows to and from SchoolDayItem
 * objects. The constructor builds the open helper and opens one writable handle. findAll, findDate
 * and updateDate all share that handle, and close releases it, so close must be the last call.
 * Both read methods swallow any exception and return a fallback: an empty map, or a blank item for
 * the date.
 */
package ca.norrivan.agendacore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

public class SchoolDayProvider {

	/**
	 * The database file and its only table share this name. The create statement in onCreate
	 * spells the table name out literally.
	 */
	private static final String DB_NAME = "schooldays";
	private static final int DB_VERSION = 1;
	private static final String TABLE_NAME = DB_NAME;
	private String className;
	private SQLiteOpenHelper helper;
	private SQLiteDatabase storage;

	public SchoolDayProvider(Context ctx) {

		// onUpgrade is empty, so raising DB_VERSION leaves an existing table exactly as it was.
		this.helper = new SQLiteOpenHelper(ctx, DB_NAME, null, DB_VERSION) {
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}

			@Override
			public void onCreate(SQLiteDatabase db) {
				// dateindex is the primary key, so each date has at most one row. Every other
				// column is required text, so none can hold null.
				String DB_CREATE_QUERY = "CREATE TABLE schooldays (" +
						"dateindex text primary key not null, " +
						"daytype text not null, " +
						"eventstring text not null, " +
						"extrastring1 text not null, " +
						"extrastring2 text not null);";

				db.execSQL(DB_CREATE_QUERY);
			}
		};
		// If opening fails, storage stays null. The two read methods catch the resulting exception
		// and return their fallback values.
		try {
			this.storage =
					this.helper.getWritableDatabase();
		} catch (Exception e) {
			this.storage = null;
		}
	}

	public void close(){
		storage.close();
	}

	public HashMap<String,SchoolDayItem> findAll() {
		HashMap<String,SchoolDayItem> days = new HashMap<String,SchoolDayItem>();
		try {
			Cursor c =
					this.storage.query(
							TABLE_NAME, new String[]{"dateindex", "daytype", "eventstring", "extrastring1", "extrastring2"},
							null, null, null, null, null);
			if (c != null)
			{
				// On an empty result, moveToFirst fails and isAfterLast is already true, so the
				// loop is skipped.
				c.moveToFirst();
				while (!c.isAfterLast()) {
					SchoolDayItem newItem = new SchoolDayItem(
							c.getString(0),
							c.getString(1),
							c.getString(2),
							c.getString(3),
							c.getString(4));

					// The map is keyed by dateindex, which matches the primary key, so no entry
					// overwrites another.
					days.put(c.getString(0), newItem);
					c.moveToNext();
				}
				c.close();
			}
		}
		catch(Exception e)
		{
		}
		return days;
	}

	public SchoolDayItem findDate(String thedate) {
		// This item is returned unchanged when no row matches, so callers get a blank item for the
		// date rather than null.
		SchoolDayItem day = new SchoolDayItem(thedate);
		try {
			Cursor c =
					this.storage.query(
							TABLE_NAME, new String[]{"dateindex", "daytype", "eventstring", "extrastring1", "extrastring2"},
							"dateindex=?", new String[]{thedate}, null, null, null);

			if (c != null)
			{
				c.moveToFirst();
				// Because dateindex is unique, this loop runs at most once.
				while (!c.isAfterLast()) {
					day = new SchoolDayItem(
							c.getString(0),
							c.getString(1),
							c.getString(2),
							c.getString(3),
							c.getString(4));

					c.moveToNext();
				}
				c.close();
			}
		}
		catch(Exception e)
		{
		}
		return day;
	}

	public void updateDate(SchoolDayItem theday) {
		ContentValues data = new ContentValues();
		// replace inserts the row, or overwrites the existing one with the same dateindex. Column
		// names differ from field names here: scheduleJSON goes into eventstring and eventJSON
		// into extrastring2.
		data.put("dateindex", theday.dateindex);
		data.put("daytype", theday.daytype);
		data.put("eventstring", theday.scheduleJSON);
		data.put("extrastring1", theday.extraString1);
		data.put("extrastring2", theday.eventJSON);
		this.storage.replace(TABLE_NAME, null, data);
	}
}
