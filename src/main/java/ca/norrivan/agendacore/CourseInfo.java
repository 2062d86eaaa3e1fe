/*
 * Keeps a local SQLite table of course details and refreshes it from a web API. The single shared
 * instance opens the "agenda" database on construction. UpdateCourseInfo fetches a JSON object of
 * courses on a background thread and writes each course through storeCourseInfo, which replaces
 * rows by id. The read methods query the same table and read columns by position through
 * cidbIndex, so the enum order must match the CREATE TABLE column order. Every read catches its
 * exceptions and returns whatever it had gathered, which is empty if the database failed to open.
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

public class CourseInfo {

    /**
     * Ordinals give column positions in a query that selects all columns (null column list), which
     * SQLite returns in table order: id is 0, name is 1, and so on through social at 10. Inserting
     * or reordering a constant shifts every read below.
     */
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
    }

    //SINGLETON
    private static final CourseInfo instance =
            new CourseInfo(SchoolAppView.appContext, SchoolAppView.appIdentifier);
    /**
     * The instance is built during class initialization from SchoolAppView.appContext and
     * appIdentifier, so those must already be set when this class is first touched. Every caller
     * then shares the same open database.
     */
    public static CourseInfo sharedCourseInfo() {
        return instance;
    }

    private static final String DB_NAME = "agenda";
    private static final int DB_VERSION = 1;
    private static final String TABLE_NAME = "courseinfo";
    private SQLiteOpenHelper helper;
    private SQLiteDatabase storage;
    private String className;
    public Context context;
    public String appName;

    public CourseInfo(Context ctx, String name) {
        context = ctx;
        appName = name;

        helper = new SQLiteOpenHelper(ctx, DB_NAME, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Every column but id is NOT NULL, so each stored row must carry all ten text
                // fields. id, as INTEGER PRIMARY KEY, is what replace() matches on when a course
                // is downloaded again.
                String DB_CREATE_QUERY = "CREATE TABLE IF NOT EXISTS " +
                        TABLE_NAME + " (id integer primary key, name VARCHAR(255) not null, number VARCHAR(255) not null, teacher VARCHAR(255) not null, location VARCHAR(255) not null, summary text not null, channel VARCHAR(255) not null, email VARCHAR(255) not null, phone VARCHAR(255) not null, link VARCHAR(255) not null, social VARCHAR(255) not null );";
                db.execSQL(DB_CREATE_QUERY);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            }
        };

        //open writable
        try {
            // Opening a writable database creates the file and runs onCreate on first use. If
            // opening throws, storage stays null, and the read methods then fail inside their try
            // blocks and return empty results.
            storage = helper.getWritableDatabase();
        } catch (Exception e) {
            storage = null;
        }
    }

    public void close() {
        storage.close();
    }


    /**
     * Only writes every stored row to the debug log, with the fields joined by "::". It returns
     * nothing and changes no state. The loop runs from the first row until isAfterLast, which is
     * true at once on an empty table.
     */
    void LoadInfo() {
        Log.d("CourseInfo", "Loading...");
        ArrayList<String> results = new ArrayList<String>();
        try {

            // A query with all-null arguments selects every column of every row.
            Cursor c = storage.query(TABLE_NAME, null ,null, null, null, null, null);
            if (c != null) {
                c.moveToFirst();

                while (c.isAfterLast() == false) {
                    Log.d("COURSEINFO", Integer.valueOf(c.getInt(cidbIndex.cidbId.ordinal())).toString()
                               + "::" + c.getString(cidbIndex.cidbName.ordinal())
                               + "::" + c.getString(cidbIndex.cidbNumber.ordinal())
                               + "::" + c.getString(cidbIndex.cidbTeacher.ordinal())
                               + "::" + c.getString(cidbIndex.cidbLocation.ordinal())
                               + "::" + c.getString(cidbIndex.cidbSummary.ordinal())
                               + "::" + c.getString(cidbIndex.cidbChannel.ordinal())
                               + "::" + c.getString(cidbIndex.cidbEmail.ordinal())
                               + "::" + c.getString(cidbIndex.cidbPhone.ordinal())
                               + "::" + c.getString(cidbIndex.cidbLink.ordinal())
                               + "::" + c.getString(cidbIndex.cidbSocial.ordinal())

                    );

                    c.moveToNext();
                }
                c.close();
            }
        } catch (Exception e) {
        }
    }


    /**
     * Returns the name column of every row in the order the query yields them, logging each row
     * the way LoadInfo does. Any failure returns the names collected so far, or an empty array if
     * there are none.
     */
    String[] AllCourseNames() {
        ArrayList<String> results = new ArrayList<String>();
        Log.d("CourseInfo", "Loading...");
        ArrayList<String> fetch_results = new ArrayList<String>();
        try {

            Cursor c = storage.query(TABLE_NAME, null , null, null, null, null, null);
            if (c != null) {
                c.moveToFirst();

                while (c.isAfterLast() == false) {
                    Log.d("COURSEINFO", Integer.valueOf(c.getInt(cidbIndex.cidbId.ordinal())).toString()
                                    + "::" + c.getString(cidbIndex.cidbName.ordinal())
                                    + "::" + c.getString(cidbIndex.cidbNumber.ordinal())
                                    + "::" + c.getString(cidbIndex.cidbTeacher.ordinal())
                                    + "::" + c.getString(cidbIndex.cidbLocation.ordinal())
                                    + "::" + c.getString(cidbIndex.cidbSummary.ordinal())
                                    + "::" + c.getString(cidbIndex.cidbChannel.ordinal())
                                    + "::" + c.getString(cidbIndex.cidbEmail.ordinal())
                                    + "::" + c.getString(cidbIndex.cidbPhone.ordinal())
                                    + "::" + c.getString(cidbIndex.cidbLink.ordinal())
                                    + "::" + c.getString(cidbIndex.cidbSocial.ordinal())

                    );

                    results.add(c.getString(cidbIndex.cidbName.ordinal()));

                    c.moveToNext();
                }
                c.close();
            }
        } catch (Exception e) {
        }

        return results.toArray(new String[results.size()]);
    }

    /**
     * With an empty searchString all names are returned. Otherwise fieldname goes into the WHERE
     * clause as a column name and the text is bound as a substring pattern: searchString "bio"
     * with fieldname "teacher" runs teacher LIKE '%bio%'. A null searchString throws inside the
     * try and yields an empty array.
     */
    String[] getCourseNames(String searchString, String fieldname) {
        ArrayList<String> results = new ArrayList<String>();
        try {
            Cursor c;
            if (searchString.isEmpty()) {
                c = storage.query(TABLE_NAME, null, null, null, null, null, null);
            } else {
                c = storage.query(TABLE_NAME, null, fieldname + " LIKE ?", new String[]{"%" + searchString + "%"}, null, null, null);
            }
            if (c != null) {
                c.moveToFirst();

                while (c.isAfterLast() == false) {
                    Log.d("COURSEINFO", Integer.valueOf(c.getInt(cidbIndex.cidbId.ordinal())).toString()
                                    + "::" + c.getString(cidbIndex.cidbName.ordinal())
                                    + "::" + c.getString(cidbIndex.cidbNumber.ordinal())
                                    + "::" + c.getString(cidbIndex.cidbTeacher.ordinal())
                                    + "::" + c.getString(cidbIndex.cidbLocation.ordinal())
                                    + "::" + c.getString(cidbIndex.cidbSummary.ordinal())
                                    + "::" + c.getString(cidbIndex.cidbChannel.ordinal())
                                    + "::" + c.getString(cidbIndex.cidbEmail.ordinal())
                                    + "::" + c.getString(cidbIndex.cidbPhone.ordinal())
                                    + "::" + c.getString(cidbIndex.cidbLink.ordinal())
                                    + "::" + c.getString(cidbIndex.cidbSocial.ordinal())

                    );

                    results.add(c.getString(cidbIndex.cidbName.ordinal()));

                    c.moveToNext();
                }
                c.close();
            }
        } catch (Exception e) {
        }
        return results.toArray(new String[results.size()]);
    }

    /**
     * Builds a flat display list. For each of name, number and teacher it adds a "Found in
     * <field>:" header, even when nothing matches, then one entry per matching course with name,
     * number, teacher and location on separate lines. A course that matches in two fields appears
     * under both headers.
     */
    String[] getCourseList(String searchString) {
        ArrayList<String> results = new ArrayList<String>();
        try {
            String fieldlist[] = {"name","number","teacher"};
            for (String fname : fieldlist) {

                Cursor c = storage.query(TABLE_NAME, null, fname + " LIKE ?", new String[]{"%" + searchString + "%"}, null, null, null);
                if (c != null) {
                    //fileld header
                    results.add("Found in " + fname + ":");

                    c.moveToFirst();
                    while (c.isAfterLast() == false) {
                        results.add(c.getString(cidbIndex.cidbName.ordinal()) + "\n" +
                                    c.getString(cidbIndex.cidbNumber.ordinal()) + "\n" +
                                    c.getString(cidbIndex.cidbTeacher.ordinal()) + "\n" +
                                    c.getString(cidbIndex.cidbLocation.ordinal())
                        );
                        c.moveToNext();
                    }
                    c.close();
                }
            }
        } catch (Exception e) {
        }
        return results.toArray(new String[results.size()]);
    }


    /**
     * Runs the same three queries in the same field order as getCourseList and adds 0 where that
     * method adds a header. Position i here therefore gives the course id for entry i there when
     * both get the same search text. With one name match (id 7) and no number or teacher matches,
     * the result is [0, 7, 0, 0].
     */
    Integer[] getCourseIds(String searchString) {
        ArrayList<Integer> results = new ArrayList<Integer>();
        try {
            String fieldlist[] = {"name","number","teacher"};
            for (String fname : fieldlist) {

                Cursor c = storage.query(TABLE_NAME, null, fname + " LIKE ?", new String[]{"%" + searchString + "%"}, null, null, null);
                if (c != null) {
                    //fileld header
                    results.add(0);

                    c.moveToFirst();
                    while (c.isAfterLast() == false) {
                        results.add(Integer.valueOf(c.getInt(cidbIndex.cidbId.ordinal())));
                        c.moveToNext();
                    }
                    c.close();
                }
            }
        } catch (Exception e) {
        }
        return results.toArray(new Integer[results.size()]);
    }

    /**
     * Fills a map keyed by column name from the row with the given id. Because id is the primary
     * key, the map holds either all eleven entries or none. FragmentClassInfo treats fewer than
     * ten entries as no course.
     */
    HashMap<String, String> infoForCourseId(int id) {
        HashMap<String, String> vals = new HashMap<String, String>();
        try {
            Cursor c = storage.query(TABLE_NAME, null, "id='" + String.valueOf(id) + "'", null, null, null, null);
            if (c != null) {
                c.moveToFirst();
                while (c.isAfterLast() == false) {
                    vals.put("id", Integer.valueOf(c.getInt(cidbIndex.cidbId.ordinal())).toString());
                    vals.put("name", c.getString(cidbIndex.cidbName.ordinal()));
                    vals.put("number",c.getString(cidbIndex.cidbNumber.ordinal()));
                    vals.put("teacher", c.getString(cidbIndex.cidbTeacher.ordinal()));
                    vals.put("location", c.getString(cidbIndex.cidbLocation.ordinal()));
                    vals.put("summary", c.getString(cidbIndex.cidbSummary.ordinal()));
                    vals.put("channel", c.getString(cidbIndex.cidbChannel.ordinal()));
                    vals.put("email", c.getString(cidbIndex.cidbEmail.ordinal()));
                    vals.put("phone", c.getString(cidbIndex.cidbPhone.ordinal()));
                    vals.put("link", c.getString(cidbIndex.cidbLink.ordinal()));
                    vals.put("social", c.getString(cidbIndex.cidbSocial.ordinal()));
                    c.moveToNext();
                }
                c.close();
            }
        } catch (Exception e) {
        }
        return vals;
    }



    /**
     * Starts the download and returns at once. Rows are written later on the task's background
     * thread, so reads made right after this call may still return the earlier data.
     */
    void LoadUpdates() {
        new UpdateCourseInfo(context).execute();
    }



    /**
     * replace() inserts the row, or replaces it when a row with the same id exists. Courses absent
     * from a later download keep their old rows, because nothing here deletes.
     */
    void storeCourseInfo(ContentValues data) {
        //store result
        storage.replace(TABLE_NAME, null, data);
        Log.d("COURSEINFO-STORE", data.toString());
    }

    /**
     * Maps both a Java null and the literal text "null" to an empty string. Optional fields such
     * as email then stay empty, and FragmentClassInfo hides empty ones.
     */
    String noNullString(String src) {
        // getString gives the text "null" for a JSON null.
        if (src == null || src.equals("null")) {
            return "";
        } else {
            return src;
        }
    }

    /**
     * Background task that downloads course info for the app name plus an optional suffix.
     * extension is appended to appName in the "app" request parameter; the one-argument
     * constructor leaves it empty.
     */
    class UpdateCourseInfo extends AsyncTask<String, String, String> {

        JSONParser jParser = new JSONParser();
        String extension = "";
        Context context;
        public UpdateCourseInfo(Context ctx) {
            this.context = ctx;
            this.extension = "";
        }

        public UpdateCourseInfo(Context ctx, String ext) {
            this.context = ctx;
            this.extension = ext;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs off the UI thread. Expects a JSON object whose keys are course ids and whose values
         * are arrays of eleven values in column order (id, name, number, teacher, location,
         * summary, channel, email, phone, link, social). A null response leaves the table
         * untouched.
         */
        protected String doInBackground(String... args) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("app", appName + this.extension);

            //request course info
            Log.d("CourseInfo", "makign profile request...");
            JSONObject json = jParser.makeHttpRequest(PCoreSchoolProfile.apiUrl + "/api/courseinfo/", "GET", params);

            try {
                if (json != null) {

                    SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = defaults.edit();

                    //collect the course ids and sort them
                    int size = json.length();
                    JSONArray rawIDs = json.names();
                    ArrayList<Integer> infoItems = new ArrayList<Integer>();
                    // Keys that do not parse as integers are logged and skipped, so their courses
                    // are never stored.
                    for (int i = 0; i < rawIDs.length(); i++) {
                        try {
                            infoItems.add(rawIDs.getInt(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Sorting makes rows get written in ascending id order rather than in the
                    // object's key order. For keys "12", "3" and "7", rows are written for 3, then
                    // 7, then 12.
                    Collections.sort(infoItems);

                    for (int i = 0; i < infoItems.size(); i++) {

                        try {
                            // The key is turned back into text to fetch the course array. The
                            // stored id comes from element 0 of that array, not from the key.
                            JSONArray course = json.getJSONArray(infoItems.get(i).toString());

                            ContentValues data = new ContentValues();
                            data.put("id", Integer.parseInt(course.getString(0)));
                            data.put("name", noNullString(course.getString(1)));
                            data.put("number", noNullString(course.getString(2)));
                            data.put("teacher", noNullString(course.getString(3)));
                            data.put("location", noNullString(course.getString(4)));
                            data.put("summary", noNullString(course.getString(5)));
                            data.put("channel", noNullString(course.getString(6)));
                            data.put("email", noNullString(course.getString(7)));
                            data.put("phone", noNullString(course.getString(8)));
                            data.put("link", noNullString(course.getString(9)));
                            data.put("social", noNullString(course.getString(10)));

                            // A course with a missing element, or an id that is not a number,
                            // throws before this call and is skipped. The remaining courses are
                            // still processed.
                            storeCourseInfo(data);

                        } catch (JSONException je) {
                            je.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }


                }
            } catch (Exception e) {

            }

            return null;
        }

        protected void onPostExecute(String file_url) {

        }
    }

}
