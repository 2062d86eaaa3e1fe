/*
 * Keeps channel events in a local SQLite table and fills that table from a web API. LoadUpdates
 * starts a background task that, for each channel in the Channels preference, fetches events and
 * replaces rows by id. findDate reads one date's rows, hides titles equal to ':DELETED:', and
 * keeps only channels that are subscribed at the time of the call. Both findDate and the task
 * rebuild the shared mSelectedChannels from preferences. If the database cannot be opened, storage
 * is null and the read methods return empty lists.
 */
package ca.norrivan.agendacore;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* The ChannelEvents class handles storage of channel events
 * info. */
public class ChannelEvents {

    private static final String DB_NAME = "agenda_events";
    private static final int DB_VERSION = 4;
    private static final String TABLE_NAME = "channelevents";
    private SQLiteOpenHelper helper;
    /**
     * Null when opening fails in the constructor. The queries then throw inside their try blocks
     * and return empty lists.
     */
    private SQLiteDatabase storage;
    private String className;
	public String appName;
	public Context context;
	/**
	 * Replaced, not edited, by findDate and by the background task each time they read the
	 * Channels preference.
	 */
	public ArrayList<String> mSelectedChannels;

	private enum cidbIndex {
		cidbId,
		cidbName,
		cidbNumber,
		cidbTeacher,
		cidbLocation,
		cidbSummary,
		cidbChannel,
		cidbEmail,
		cidbPhone,
		cidbLink,
		cidbSocial
	};

    public ChannelEvents(Context ctx, String name) {
        context = ctx;
		appName = name;

		mSelectedChannels = new ArrayList<String>();

        helper = new SQLiteOpenHelper(ctx, DB_NAME, null, DB_VERSION) {
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion,
                                  int newVersion) {

				// Versions before 3 lack the attachment and link columns, so moving to 3 or 4 adds
				// them. For example, 2 to 4 adds both columns, while 3 to 4 runs no ALTER.
				if ((newVersion == 3)&&(oldVersion < 3)) {
					db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD attachment VARCHAR(255)");
					db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD link VARCHAR(255)");
				}
				if ((newVersion == 4)&&(oldVersion < 3)) {
					db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD attachment VARCHAR(255)");
					db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD link VARCHAR(255)");
				}

                // The create statement uses IF NOT EXISTS, so this keeps an existing table and its
                // rows.
                onCreate(db);
            }
            @Override
            public void onCreate(SQLiteDatabase db) {
                // findAll and findDate read columns by position 0 to 7, so this column order must
                // match ChannelEventItem's constructor.
                String DB_CREATE_QUERY = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +" (id integer primary key, channel VARCHAR(255) not null, date VARCHAR(255) not null, time integer, block VARCHAR(255) not null, title text not null, attachment VARCHAR(255), link VARCHAR(255) );";

                db.execSQL(DB_CREATE_QUERY);
            }
        };
        // Catching here means a failed open leaves storage null instead of throwing from the
        // constructor.
        try {
            storage = helper.getWritableDatabase();
        } catch (Exception e) {
            storage = null;
        }

    }

    /* close the db on dismissal */
    public void close() {
        if (storage != null) storage.close();
    }

    /* Load info from the local db */
    void LoadInfo() {
        // Only logs the first six columns of each stored row. Any error is swallowed.
        Log.d("ChannelEvents", "Loading...");
        ArrayList<ChannelEventItem> events = new ArrayList<ChannelEventItem>();
        try {
            Cursor c = storage.query(TABLE_NAME, null, null, null, null, null,
                    null);
            if (c != null) {
                Log.d("CEINFOfromstore", "got some!");
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    /* log the cursor data */

                    Log.d("CEINFOfromstore",  Integer.valueOf(c.getInt(0)).toString() +"::" + c.getString(1) + "::" + c.getString(2) + "::" + Integer.valueOf(c.getInt(3)).toString() +"::" +  c.getString(4) + "::" +  c.getString(5));
                    c.moveToNext();
                }
                c.close();
            }
        } catch (Exception e) {
        }
    }

    /* return an ArrayList of all ChannelEvent objects */
    public ArrayList<ChannelEventItem> findAll() {
        ArrayList<ChannelEventItem> events = new ArrayList<ChannelEventItem>();
        try {
            Cursor c = storage.query(TABLE_NAME, null, null, null, null, null,
                    null);
            if (c != null) {
                // On an empty result, moveToFirst leaves the cursor after the last row, so the
                // loop does not run.
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    /* load cursor data and create a ChannelEventItem */
                    ChannelEventItem newItem = new ChannelEventItem(c.getInt(0), c.getString(1), c.getString(2), c.getInt(3), c.getString(4), c.getString(5), c.getString(6), c.getString(7));
                    events.add(newItem);
                    c.moveToNext();
                }
                c.close();
            }
        } catch (Exception e) {
        }
        return events;
    }

    /* return an ArrayList of the ChannelEventItem objects for a specific date */
    public ArrayList<ChannelEventItem> findDate(String searchDate) {
		/* update subscribed channels in case of new channel choice */
		SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context);
		String selChannels = defaults.getString("Channels", "[]");
		mSelectedChannels = new ArrayList<String>();
		// Parsed the same way as in AppSettings; for example, "[a, b, a]" gives [a, b].
		String[] temp = selChannels.substring(1, selChannels.length()-1).split(",");
		for (int i = 0; i < temp.length; i++) {
			String chan = temp[i].trim();
			if ( chan.length() > 0 ) {
				if ( !mSelectedChannels.contains(chan) ) {
					mSelectedChannels.add(chan);
				}
			}
		}

        ArrayList<ChannelEventItem> events = new ArrayList<ChannelEventItem>();
        try {
            // The date is passed as a bound argument. Rows whose title is exactly ':DELETED:' are
            // left out, so storing that title hides an event from this method.
            Cursor c = storage.query(TABLE_NAME, null, "date=?" + " AND " + "title!=':DELETED:'", new String[] { String.valueOf(searchDate) }, null,
                    null, null);
            if (c != null) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    /* load cursor data and create a ChannelEventItem */
                    ChannelEventItem newItem = new ChannelEventItem(c.getInt(0), noNullString(c.getString(1)), noNullString(c.getString(2)), c.getInt(3), noNullString(c.getString(4)), noNullString(c.getString(5)), noNullString(c.getString(6)), noNullString(c.getString(7)));
					// A SQL NULL has already become "" through noNullString. Here the literal text
					// "null" in these two columns is also shown as empty.
					newItem.attachment = newItem.attachment.equals("null") ? "" : newItem.attachment;
					newItem.link = newItem.link.equals("null") ? "" : newItem.link;
					/* add only subscribed channels */
					if ( mSelectedChannels.contains(newItem.channel) ) {
						events.add(newItem);
					}

                    c.moveToNext();
                }
                c.close();
            }
        } catch (Exception e) {
            // Rows collected before the error are still returned.
            Log.d("CHANNELEVTMGR", "Error reading db");
        }
        return events;
    }

    /* func to load channel info from server into local db (async task) */
    void LoadUpdates() {
        // Runs in the background, so findDate calls made right after this may not see the new rows
        // yet.
        new UpdateChannelEvents(context)
                .execute();
    }

    /* store new channel event info in the local db */
    void storeChannelEvent(ContentValues data) {
        // replace works as INSERT OR REPLACE on the primary key id, so fetching the same event
        // again overwrites its row instead of adding a copy.
        storage.replace(TABLE_NAME, null, data);
        Log.d("CHANNELEVENT-STORE", data.toString());
    }

    /**
     * Maps null to "" so the not-null columns and later equals checks don't receive null.
     */
    String noNullString(String src) {
        if (src == null) {
            src = "";
        }
        return src;
    }

    /* Async task for updating channel events from server */
    class UpdateChannelEvents extends AsyncTask<String, String, String> {

        Context context;
        JSONParser jParser = new JSONParser();
        String extension;

        public UpdateChannelEvents(Context ctx) {
            context = ctx;
            extension = "";
        }

        public UpdateChannelEvents(Context ctx, String ext) {
            context = ctx;
            extension = ext;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
			SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context);

			String selChannels = defaults.getString("Channels", "[]");
			mSelectedChannels = new ArrayList<String>();
			String[] temp = selChannels.substring(1, selChannels.length() - 1).split(",");
			for (int i = 0; i < temp.length; i++) {
				String chan = temp[i].trim();
				if (chan.length() > 0) {
					if (!mSelectedChannels.contains(chan)) {
						mSelectedChannels.add(chan);
					}
				}
			}

			// Makes one GET request per subscribed channel. A null response skips only that
			// channel.
			for (String aChannel : mSelectedChannels) {
				/* gather parameters for GET request */
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("app", appName + extension);
				params.put("channel", aChannel);

				Log.d("ChannelEvents", "makign profile request..." + aChannel);

				/* create a JSONParser object and retrieve the JSON object */
				JSONObject json = jParser.makeHttpRequest(PCoreSchoolProfile.apiUrl + "/api/channelevents/",
						"GET", params);

				if (json == null) {
					continue;
				}

				try {
					/* get editor instance of shared preferences for local storage */
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
					int num = json.length();

					/* get a list of sorted numeric ids */
					JSONArray rawIDs = json.names();
					ArrayList<Integer> infoItems = new ArrayList<Integer>();
					for (int i = 0; i < rawIDs.length(); i++) {
						try {
							infoItems.add(rawIDs.getInt(i));
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					Collections.sort(infoItems);

					/* loop through all channel event items and process */
					for (int i = 0; i < infoItems.size(); i++) {
						try {
							// Each value is an array of eight fields in table column order. id and
							// time are parsed from strings, and a failure on one event skips just
							// that event.
							JSONArray channelEvent = json.getJSONArray(infoItems.get(i).toString());

							/* compose data to store in local db */
							ContentValues data = new ContentValues();
							data.put("id", Integer.parseInt(channelEvent.getString(0)));
							data.put("channel", noNullString(channelEvent.getString(1)));
							data.put("date", noNullString(channelEvent.getString(2)));
							data.put("time", Integer.parseInt(channelEvent.getString(3)));
							data.put("block", noNullString(channelEvent.getString(4)));
							data.put("title", noNullString(channelEvent.getString(5)));
							data.put("attachment", noNullString(channelEvent.getString(6)));
							data.put("link", noNullString(channelEvent.getString(7)));

							/* store the data if processing is completed successfully */
							storeChannelEvent(data);
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				} catch (Exception e) {
				}
			}

            // onPostExecute does nothing, so callers are not told when updates finish and must
            // read the table again.
            return null;
        }

        protected void onPostExecute(String file_url) {
        }
    }
}
