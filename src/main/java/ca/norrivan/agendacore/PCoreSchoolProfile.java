/*
 * Holds one app-wide profile of school settings (names, links, colours, weekday event lists,
 * sidebar menu, timetable JSON) that other code reads through public fields, and builds the HTML
 * page headers used for web views. LoadInfo fills it in three layers: bundled asset files first,
 * then values saved in default SharedPreferences, then a background request to the school-info API
 * whose reply overwrites both the fields and those saved preferences. Each layer uses the value
 * before it as its fallback, so the newest server value wins and is restored on the next launch.
 * DailyUpdate and WeeklyUpdate repeat the request, with a suffix on the app name, once enough time
 * has passed since a timestamp kept in preferences.
 */
package ca.norrivan.agendacore;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are public and are written by the loaders and by the background task alike, so readers
 * see whatever the last layer set; apiUrl and color are static and shared by every instance.
 */
public class PCoreSchoolProfile {
    /**
     * Built once when the class is initialised, using SchoolAppView's static context and
     * identifier as they stand at that moment, so both must already be set before anything first
     * touches this class.
     */
    private final static PCoreSchoolProfile instance = new PCoreSchoolProfile(SchoolAppView.appContext, SchoolAppView.appIdentifier);

    /**
     * Returns that one eager instance; until LoadInfo runs it holds only constructor defaults and
     * the timetable JSON.
     */
    public static PCoreSchoolProfile sharedSchoolProfile() {
        return instance;
    }

    public boolean french;
    /**
     * Static, so each constructor call resets it and LoadFromFile may switch it; the background
     * request reads it when it builds its URL.
     */
    public static String apiUrl;
    public String twitter;
    /**
     * Starts empty rather than null; only the server's about key sets it.
     */
    public String about = "";
    public String website;
    public String schoolname;
    public String newslink;
    public String newslinktext;
    public String newslinktitle;
    /**
     * Set only by the server's showblocknames key; neither loader here restores it from
     * preferences.
     */
    public boolean showBlockNames;
    public boolean newslinkdirect;
    public boolean timetableXCDays;
    /**
     * Packed ARGB int from Color.parseColor; red, green and blue below are its 0–255 channels,
     * e.g. "#1E88E5" gives 30, 136 and 229.
     */
    public int appColor;
    public boolean quickLinks;
    public String contactsHtml;
    public String semesterName;
    /**
     * Each entry is a two-element array taken from one consecutive pair of a comma-separated
     * string, kept in string order.
     */
    public ArrayList<String[]> docLinks;
    public ArrayList<String[]> moreLinks;
    /**
     * Keys are eventlist_ plus an English weekday name; values are raw text from the matching CSV
     * asset or from preferences.
     */
    public Map<String, String> eventLists;
    public ArrayList<String> semesterChanges;
    /**
     * Static copy of appColor that the static HTML builders read for the school feed border.
     */
    public static int color;
    public boolean hasAltSchedule;
    public String altScheduleName;
    public String addBlockEventTitle;
    /**
     * Source of assets, strings and default SharedPreferences for every loader in this class.
     */
    public Context context;
    public String appName;
    public String absencesEmail;
    /**
     * One entry per comma-separated piece of the saved or server string.
     */
    public ArrayList<String> timetableXCDayList;
    /**
     * Parallel with quickLinksUrlList: the title at index n belongs to the URL at index n.
     */
    public ArrayList<String> quickLinksTitleList;
    public ArrayList<String> quickLinksUrlList;
    public int numClasses;
    /**
     * Each map holds one menu item's keys and values as they appear in the sidebar JSON.
     */
    public ArrayList<Map<String, String> > sidebarMenu;
    public int red;
    public int blue;
    public int green;
    public String weather;
    public boolean addBlockEventFromList;
    /**
     * The constructor takes it from the asset, a saved preference overrides that, and the server's
     * timetable key replaces both.
     */
    public String timetableJSON;

    // Constructor
    public PCoreSchoolProfile(Context ctx, String setAppName) {
        // Every list, map and string gets a non-null starting value here, so readers can use them
        // before any loader has run.
        context = ctx;
        appName = setAppName;
        docLinks = new ArrayList<String[]>();
        moreLinks = new ArrayList<String[]>();
        eventLists = new HashMap<String, String>();
        // All seven weekday keys exist from the start, so get() returns an empty string rather
        // than null until an event list loads.
        eventLists.put("eventlist_Monday","");
        eventLists.put("eventlist_Tuesday","");
        eventLists.put("eventlist_Wednesday","");
        eventLists.put("eventlist_Thursday","");
        eventLists.put("eventlist_Friday","");
        eventLists.put("eventlist_Saturday","");
        eventLists.put("eventlist_Sunday","");

        semesterChanges = new ArrayList<String>();
        this.hasAltSchedule = false;
        this.semesterName = "Semester";

        // The system property "schoolinfo.api" points both API hosts at another server.
        apiUrl = System.getProperty("schoolinfo.api", "https://schoolinfo-api.example");
        website = "";
        schoolname = "";
        newslink = "";
        newslinktext = "";
        newslinktitle = "";
        timetableXCDayList = new ArrayList<String>();
        quickLinksTitleList = new  ArrayList<String>();
        quickLinksUrlList = new ArrayList<String>();
        contactsHtml = "";

        addBlockEventTitle = "";
        absencesEmail = "";
        altScheduleName = "";
        weather = "";
        sidebarMenu = new ArrayList<Map<String, String> >();
        // loadTextFile returns an empty string for a missing asset, so timetableJSON is never null
        // here.
        timetableJSON = loadTextFile(AgendaApplication.filePrefix() + "timetable.json");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Same prefixed key the background task writes, so a timetable received earlier wins over
        // the bundled one.
        timetableJSON = pref.getString(AgendaApplication.filePrefix() + "timetableJSON", timetableJSON);
    }

    /**
     * Turns a JSON array of flat objects into sidebarMenu, one map per object in array order. A
     * JSONException, from unparsable text or a non-object element, stops the loop and the items
     * read before it are still installed, so an empty string leaves an empty menu.
     */
    void sidebarFromJSON(String jsonString) {
        // Built aside and then swapped in, so a reader never sees a half-filled menu
        ArrayList<Map<String, String> > menuList = new ArrayList<Map<String, String> >();
        try {
            JSONArray menu = new JSONArray(jsonString);
            for (int i = 0; i < menu.length(); i++) {
                JSONObject item = menu.getJSONObject(i);
                Map<String,String> menuitem = new HashMap<String,String>();
                Iterator<String> iter = item.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    menuitem.put(key, item.getString(key));
                }
                menuList.add(menuitem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sidebarMenu = menuList;
    }


    // Load
    void LoadInfo() {
        // Order matters: the file pass sets defaults, the preference pass overlays saved server
        // values using them as fallbacks, and the network request then runs in the background and
        // overwrites both.
        Log.d("PCoreSchoolProfile", "Loading...");
        LoadFromFile();
        LoadFromDefaults();
        LoadUpdates();
    }
    void LoadUpdates() {
        // Each call starts a new AsyncTask with no suffix on the app name; its results arrive
        // later, not before this returns.
        new UpdateSchoolConfig(context).execute();
    }

    void DailyUpdate() {
        // Check time since
        Calendar lastupdate = Calendar.getInstance();
        // Minute precision: the stored stamp drops seconds, so the interval is measured from the
        // start of the saved minute.
        SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        dfDate.setCalendar(lastupdate);
        SharedPreferences prhs = PreferenceManager.getDefaultSharedPreferences(context);
        // Empty when no daily update has ever been recorded.
        String dateString = prhs.getString("DAILYUPDATE", "");
        Log.d("DAILYUPDATE", "last update at: " + dateString);
        try {
            // No stamp yet: record now before fetching, so a second call soon after finds a fresh
            // stamp and does not fetch again even while the first request is still running.
            if (dateString.trim().isEmpty()) {
                prhs.edit().putString("DAILYUPDATE", dfDate.format(lastupdate.getTime())).apply();
                // The .DAILY suffix is appended to appName in the request's app parameter.
                new UpdateSchoolConfig(context, ".DAILY").execute();
                Log.d("SCHOOLPROFILE", "---First DAILY update");
            } else {
                lastupdate.setTime(dfDate.parse(dateString));
                Calendar now = Calendar.getInstance();
                long diff = now.getTimeInMillis() - lastupdate.getTimeInMillis();
                // 24*60*60*1000 = 86,400,000 ms; the fetch runs only once strictly more than a day
                // has passed, and the stamp moves to now before it starts.
                if (diff > 24*60*60*1000) {
                    prhs.edit().putString("DAILYUPDATE", dfDate.format(now.getTime())).apply();
                    new UpdateSchoolConfig(context, ".DAILY").execute();
                    Log.d("SCHOOLPROFILE", "---DAILY update");
                }
            }
        } catch (ParseException e) {
            // An unreadable stamp is only logged; nothing is fetched or rewritten, so the same
            // stamp is met again on the next call.
            e.printStackTrace();
        }
    }

    /**
     * Same scheme as DailyUpdate with its own WEEKLYUPDATE stamp and the .WEEKLY suffix, so the
     * two timers never reset each other.
     */
    void WeeklyUpdate() {
        // Check time since
        Calendar lastupdate = Calendar.getInstance();
        SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        dfDate.setCalendar(lastupdate);
        SharedPreferences prhs = PreferenceManager.getDefaultSharedPreferences(context);
        String dateString = prhs.getString("WEEKLYUPDATE", "");
        try {
            if (dateString.trim().isEmpty()) {
                prhs.edit().putString("WEEKLYUPDATE", dfDate.format(lastupdate.getTime())).apply();
                new UpdateSchoolConfig(context, ".WEEKLY").execute();
                Log.d("SCHOOLPROFILE", "---First WEEKLY update");
            } else {
                lastupdate.setTime(dfDate.parse(dateString));
                Calendar now = Calendar.getInstance();
                long diff = now.getTimeInMillis() - lastupdate.getTimeInMillis();
                // 7*24*60*60*1000 = 604,800,000 ms, which still fits in an int before it is
                // compared with the long difference.
                if (diff > 7*24*60*60*1000) {
                    prhs.edit().putString("WEEKLYUPDATE", dfDate.format(now.getTime())).apply();
                    new UpdateSchoolConfig(context, ".WEEKLY").execute();
                    Log.d("SCHOOLPROFILE", "---WEEKLY update");
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the event lists and profile fields with values from bundled assets; a missing asset
     * yields an empty string, not an exception.
     */
    void LoadFromFile() {
        // Load from the bundled asset files
        try {
            // Plain asset names, unlike the schoolinfo and sidebar files below, which carry
            // filePrefix().
            eventLists.put("eventlist_Monday", loadTextFile("eventlist_monday.csv"));
            eventLists.put("eventlist_Tuesday", loadTextFile("eventlist_tuesday.csv"));
            eventLists.put("eventlist_Wednesday", loadTextFile("eventlist_wednesday.csv"));
            eventLists.put("eventlist_Thursday", loadTextFile("eventlist_thursday.csv"));
            eventLists.put("eventlist_Friday", loadTextFile("eventlist_friday.csv"));
            eventLists.put("eventlist_Saturday", loadTextFile("eventlist_saturday.csv"));
            eventLists.put("eventlist_Sunday", loadTextFile("eventlist_sunday.csv"));


            // Set defaults.
            website = "vendor-site.example";
            // Fresh lists here mean the quick-link parsing below starts from empty instead of
            // appending to an earlier load.
            quickLinksTitleList = new  ArrayList<String>();
            quickLinksUrlList = new ArrayList<String>();
            timetableXCDayList = new ArrayList<String>();
            timetableXCDays = false;
            newslinktitle = context.getString(R.string.str_News);
            sidebarMenu = new ArrayList<Map<String, String> >();
            String sidebarString = loadTextFile(AgendaApplication.filePrefix() + "sidebar_custom.json");
            // An absent custom file loads as an empty string, so any text under ten characters
            // falls back to the bundled sidebar.json.
            if (sidebarString.length() < 10) {
                sidebarString = loadTextFile("sidebar.json");
            }
            sidebarFromJSON(sidebarString);

            String profileJSONraw = loadTextFile(AgendaApplication.filePrefix() + "schoolinfo.json");
            // If schoolinfo.json is missing, new JSONObject("") throws JSONException and every
            // field after this keeps the defaults set above.
            JSONObject profile = new JSONObject(profileJSONraw);

            // optString gives an empty string when the key is absent, replacing the name passed to
            // the constructor.
            appName = profile.optString("app");
            // Presence alone sets french; the key's value is not read and nothing here sets it
            // back to false.
            if (profile.has("french")) {
                french = true;
            }

            website = profile.optString("website", "vendor-site.example");
            schoolname = profile.optString("schoolname", "School App");
            newslink = profile.optString("newslink", "");
            newslinktext = profile.optString("newslinktext", "");
            newslinktitle = profile.optString("newslinktitle", newslinktitle);
            // Same presence rule as french: any value turns it on.
            if (profile.has("newslinkdirect")) {
                newslinkdirect = true;
            }
            twitter = profile.optString("twitter", "");

            SharedPreferences prhs = PreferenceManager.getDefaultSharedPreferences(context);
            // A colour saved by the server task takes priority, but the file's app_color is
            // evaluated first as the fallback, so if that key is missing getString throws and the
            // rest of this method is skipped even when a saved colour exists.
            String colorString = prhs.getString("school_app_color", profile.getString("app_color"));

            // Color.parseColor accepts forms such as #RRGGBB; an unparsable string throws
            // IllegalArgumentException, which the JSONException handler below does not catch.
            color = Color.parseColor(colorString);
            appColor = Color.parseColor(colorString);
            red = Color.red(appColor);
            green = Color.green(appColor);
            blue = Color.blue(appColor);
            if (profile.has("quicklinks")){
                // Pairs start at index 1, so element 0 is skipped: "x,T1,U1,T2,U2" gives titles
                // T1,T2 and URLs U1,U2, and ii=5 stops because 5 < 4 fails; an unpaired last
                // element is dropped.
                String[] rowData = profile.getString("quicklinks").split(",");
                quickLinks = true;
                int ii = 1;
                while (ii < rowData.length - 1) {
                    // Inserting at (ii - 1) / 2 equals appending, since that index always matches
                    // the current list size.
                    quickLinksUrlList.add((ii - 1) / 2, rowData[ii + 1]);
                    quickLinksTitleList.add((ii - 1) / 2, rowData[ii]);
                    ii = ii + 2;
                }

                // Contacts, absences address, semester name, API host and both link lists are read
                // only inside this quicklinks branch, so a profile without quicklinks keeps their
                // constructor values.
                contactsHtml = profile.optString("contacts", "");
                absencesEmail = profile.optString("reportabsences", "");
                semesterName = profile.optString("semestername", "Semester");
                if (profile.has("apiserver")) {
                    // Same system property as the constructor but with the second host as default,
                    // so the property still overrides either choice.
                    apiUrl = System.getProperty("schoolinfo.api", "https://schoolinfo-api2.example");
                }
                if (profile.has("doclinks")) {
                    // Pairs again start at index 1, as for the quick links, each stored as a
                    // two-element array.
                    docLinks = new ArrayList<String[]>();
                    rowData = profile.getString("doclinks").split(",");
                    ii = 1;
                    while (ii < rowData.length - 1) {
                        String[] doclink = {rowData[ii], rowData[ii+1]};
                        docLinks.add(doclink);
                        ii = ii + 2;
                    }
                }
                if (profile.has("morelinks")) {
                    moreLinks = new ArrayList<String[]>();
                    rowData = profile.getString("morelinks").split(",");
                    ii = 1;
                    while (ii < rowData.length - 1) {
                        String[] doclink = {rowData[ii], rowData[ii+1]};
                        moreLinks.add(doclink);
                        ii = ii + 2;
                    }
                }
            }
        } catch (JSONException e) {
            // Any JSON error ends the method; fields set before it keep their new values.
            e.printStackTrace();
        }
    }

    /**
     * Overlays values saved by the background task; each read passes the current field as its
     * default, so a key never saved leaves the file value in place.
     */
    void LoadFromDefaults() {
        SharedPreferences prhs = PreferenceManager.getDefaultSharedPreferences(context);
        twitter = prhs.getString("ProfileTwitter", twitter);
        schoolname = prhs.getString("ProfileSchoolname", schoolname);
        website = prhs.getString("ProfileWebsite", website);
        newslink = prhs.getString("ProfileNewslink", newslink);
        newslinktext = prhs.getString("ProfileNewslinktext", newslinktext);
        // Read under newslinktitle without the Profile prefix, matching the key the background
        // task writes.
        newslinktitle = prhs.getString("newslinktitle", newslinktitle);
        newslinkdirect = prhs.getBoolean("ProfileNewslinkdirect", newslinkdirect);
        contactsHtml = prhs.getString("ProfileContacts", contactsHtml);
        absencesEmail = prhs.getString("ProfileAbsences", absencesEmail);
        semesterName = prhs.getString("semestername", semesterName);
        // The server task saves event lists under these same eventlist_ key names, so the names
        // must stay identical.
        eventLists.put("eventlist_Monday", prhs.getString("eventlist_Monday", eventLists.get("eventlist_Monday")));
        eventLists.put("eventlist_Tuesday", prhs.getString("eventlist_Tuesday", eventLists.get("eventlist_Tuesday")));
        eventLists.put("eventlist_Wednesday", prhs.getString("eventlist_Wednesday", eventLists.get("eventlist_Wednesday")));
        eventLists.put("eventlist_Thursday", prhs.getString("eventlist_Thursday", eventLists.get("eventlist_Thursday")));
        eventLists.put("eventlist_Friday", prhs.getString("eventlist_Friday", eventLists.get("eventlist_Friday")));
        eventLists.put("eventlist_Saturday", prhs.getString("eventlist_Saturday", eventLists.get("eventlist_Saturday")));
        eventLists.put("eventlist_Sunday", prhs.getString("eventlist_Sunday", eventLists.get("eventlist_Sunday")));

        // The list is replaced only when the flag was saved true; an empty saved list splits into
        // a single empty-string entry.
        if (prhs.getBoolean("timetablexcdays", false)) {
            String[] days = prhs.getString("timetablexcdaylist","").split(",");
            timetableXCDayList = new ArrayList<String>();
            for (String day : days) {
                timetableXCDayList.add(day);
            }
        }
        if (prhs.getBoolean("hasAltSchedule", false)) {
            hasAltSchedule = true;
            // Default name used if the flag was saved without a name.
            altScheduleName = prhs.getString("altScheduleName", "Alternate Schedule");
        }

        if (prhs.getBoolean("quicklinks", false)) {
            // Get quick links from settings preferences
            String[] links = prhs.getString("quicklinkslist", "").split(",");
            quickLinksUrlList = new ArrayList<String>();
            quickLinksTitleList = new ArrayList<String>();
            int ii = 0;
            while (ii + 1 < links.length) {
                quickLinksUrlList.add(ii / 2, links[ii + 1]);
                quickLinksTitleList.add(ii / 2, links[ii]);
                ii = ii + 2;
            }
        }
        // Only a non-empty saved string replaces the list built from the file.
        if (prhs.getString("doclinks",  "").length() > 0) {
            String[] links = prhs.getString("doclinks",  "").split(",");
            docLinks = new ArrayList<String[]>();
            int ii = 0;
            while (ii + 1 < links.length) {
                String[] doclink = {links[ii], links[ii+1]};
                docLinks.add(doclink);
                ii = ii + 2;
            }
        }

        if (prhs.getString("morelinks", "").length() > 0) {
            String[] links = prhs.getString("morelinks", "").split(",");
            moreLinks = new ArrayList<String[]>();
            int ii = 0;
            while (ii + 1 < links.length) {
                String[] doclink = {links[ii], links[ii+1]};
                moreLinks.add(doclink);
                ii = ii + 2;
            }
        }
        // A saved menu of any non-empty length is parsed here, though the server task saves only
        // strings longer than ten characters.
        if (prhs.getString("sidebarmenu", "").length() > 0) {
            String jsonString = prhs.getString("sidebarmenu", "");
            sidebarFromJSON(jsonString);
        }
    }

    /**
     * Reads an asset by path and joins its lines without separators, so newlines vanish, e.g.
     * lines "a" and "b" give "ab". Any failure, including a missing asset, is logged and returns
     * an empty string.
     */
    public String loadTextFile(String filePath){
        String result = "";
        try {
            InputStream is = context.getAssets().open(filePath);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            //Append the file data
            while ((line = reader.readLine()) != null) {
                result += line;
            }
            reader.close();
            return result;
        }catch(FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        }catch(IOException ioe){
            ioe.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }
        return "";
    }


    // Update backend profile
    class UpdateSchoolConfig extends AsyncTask<String, String, String> {
        // Json
        JSONParser jParser = new JSONParser();
        /**
         * Used only to reach default SharedPreferences; it shadows the outer field of the same
         * name.
         */
        Context context;
        /**
         * Suffix appended to the outer appName in the request: empty for the regular load, .DAILY
         * or .WEEKLY from the timers.
         */
        String extension = "";

        public UpdateSchoolConfig(Context ctx) {
            context = ctx;
            extension = "";
        }
        public UpdateSchoolConfig(Context ctx, String ext) {
            context = ctx;
            extension = ext;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... args) {
            // Runs on the background thread and writes straight into the outer profile's fields;
            // the varargs are not used.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("app", PCoreSchoolProfile.this.appName + extension);
            Log.d("PCoreSchoolProfile", "makign profile request...");
            // getting JSON string from URL
            JSONObject json = jParser.makeHttpRequest(PCoreSchoolProfile.apiUrl + "/api/schoolinfo/", "GET", params);
            try {
                // Modify Prefs
                if (json != null && json.length() > 0) {
                    SharedPreferences prhs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor prefsEditor = prhs.edit();

                    json.length();
                    // Key names are copied out first; each recognised key then updates both the
                    // live field and a preference that LoadFromDefaults reads back on the next
                    // launch.
                    JSONArray rawIDs = json.names();
                    ArrayList<String> infoItems = new ArrayList<String>();
                    for(int i = 0; i < rawIDs.length(); i++){
                        infoItems.add(rawIDs.getString(i));
                    }
                    String infovalue;
                    // Keys are handled one by one in the order names() returns; unknown keys are
                    // ignored, and a getString failure ends the loop with earlier keys already
                    // applied.
                    for (String infokey : infoItems) {
                        infovalue = json.getString(infokey);
                        if (infokey.equals("twitter")) {
                            PCoreSchoolProfile.this.twitter = infovalue;
                            prefsEditor.putString("ProfileTwitter", infovalue);
                            // apply() after each key queues that key's edits, so everything
                            // handled before a later failure is still saved.
                            prefsEditor.apply();
                        } else if (infokey.equals("schoolname")) {
                            PCoreSchoolProfile.this.schoolname = infovalue;
                            prefsEditor.putString("ProfileSchoolname", infovalue);
                            prefsEditor.apply();
                        } else if (infokey.equals("app_color")) {
                            // Updates the static color too, so HTML headers built after this use
                            // the new school border colour.
                            color = Color.parseColor(infovalue);
                            PCoreSchoolProfile.this.appColor = Color.parseColor(infovalue);
                            red = Color.red(appColor);
                            green = Color.green(appColor);
                            blue = Color.blue(appColor);
                            prefsEditor.putString("school_app_color", infovalue);
                            prefsEditor.apply();
                        } else if (infokey.equals("website")) {
                            PCoreSchoolProfile.this.website = infovalue;
                            prefsEditor.putString("ProfileWebsite", infovalue);
                            prefsEditor.apply();
                        } else if (infokey.equals("about")) {
                            PCoreSchoolProfile.this.about= infovalue;
                            // Stored under About, a key LoadFromDefaults does not read.
                            prefsEditor.putString("About", infovalue);
                            prefsEditor.apply();
                        } else if (infokey.equals("reportabsences")) {
                            PCoreSchoolProfile.this.absencesEmail = infovalue;
                            prefsEditor.putString("ProfileAbsences", infovalue);
                            prefsEditor.apply();
                        } else if (infokey.equals("altschedule")) {
                            // Receiving altschedule both names it and turns the flag on; no key
                            // here turns it off.
                            PCoreSchoolProfile.this.altScheduleName = infovalue;
                            prefsEditor.putString("altScheduleName", infovalue);
                            PCoreSchoolProfile.this.hasAltSchedule = true;
                            prefsEditor.putBoolean("hasAltSchedule", true);
                            prefsEditor.apply();
                        } else if (infokey.equals("newslink")) {
                            PCoreSchoolProfile.this.newslink = infovalue;
                            prefsEditor.putString("ProfileNewslink", infovalue);
                            prefsEditor.apply();
                        } else if (infokey.equals("weather")) {
                            // Kept in memory only and not written to preferences.
                            PCoreSchoolProfile.this.weather = infovalue;
                        } else if (infokey.equals("newslinktext")) {
                            PCoreSchoolProfile.this.newslinktext = infovalue;
                            prefsEditor.putString("ProfileNewslinktext", infovalue);
                            prefsEditor.apply();
                        } else if (infokey.equals("newslinktitle")) {
                            PCoreSchoolProfile.this.newslinktitle = infovalue;
                            prefsEditor.putString("newslinktitle", infovalue);
                            prefsEditor.apply();
                            Log.d("******cfg nlt:", newslinktitle);
                        }else if (infokey.equals("newslinkdirect")) {
                            // Only the exact strings yes and no change the flag; anything else
                            // saves the current value unchanged.
                            if (infovalue.equals("yes")) {
                                PCoreSchoolProfile.this.newslinkdirect = true;
                            }
                            if (infovalue.equals("no")) {
                                PCoreSchoolProfile.this.newslinkdirect = false;
                            }
                            prefsEditor.putBoolean("ProfileNewslinkdirect", PCoreSchoolProfile.this.newslinkdirect);
                            prefsEditor.apply();
                        } else if (infokey.equals("showblocknames")) {
                            if (infovalue.equals("yes")) {
                                PCoreSchoolProfile.this.showBlockNames = true;
                            }
                            if (infovalue.equals("no")) {
                                PCoreSchoolProfile.this.showBlockNames = false;
                            }
                            // Saved as ShowBlockNames, a key this class does not read back.
                            prefsEditor.putBoolean("ShowBlockNames", PCoreSchoolProfile.this.showBlockNames);
                            prefsEditor.apply();
                        } else if (infokey.equals("quicklinks")) {
                            String[] links = infovalue.split(",");
                            PCoreSchoolProfile.this.quickLinksTitleList = new ArrayList<String>();
                            PCoreSchoolProfile.this.quickLinksUrlList = new ArrayList<String>();
                            // Pairs from index 0 as in LoadFromDefaults, not from index 1 as in
                            // the asset file.
                            for (int i = 0; i + 1 < links.length; i = i + 2) {
                                PCoreSchoolProfile.this.quickLinksTitleList.add(i / 2, links[i]);
                                PCoreSchoolProfile.this.quickLinksUrlList.add(i / 2, links[i + 1]);
                            }
                            // Saving the flag is what makes LoadFromDefaults restore this list on
                            // the next launch.
                            prefsEditor.putBoolean("quicklinks", true);
                            prefsEditor.putString("quicklinkslist", infovalue);
                            prefsEditor.apply();
                        }else if (infokey.equals("doclinks")) {
                            String[] links = infovalue.split(",");
                            PCoreSchoolProfile.this.docLinks = new ArrayList<String[]>();
                            for (int ii=0;ii + 1 < links.length; ii=ii+2) {
                                String[] doclink = {links[ii], links[ii+1]};
                                PCoreSchoolProfile.this.docLinks.add(doclink);
                            }
                            prefsEditor.putString("doclinks", infovalue);
                            prefsEditor.apply();
                        }else if (infokey.equals("morelinks")) {
                            String[] links = infovalue.split(",");
                            PCoreSchoolProfile.this.moreLinks = new ArrayList<String[]>();
                            for (int ii=0;ii + 1 < links.length; ii=ii+2) {
                                String[] doclink = {links[ii], links[ii+1]};
                                PCoreSchoolProfile.this.moreLinks.add(doclink);
                            }
                            prefsEditor.putString("morelinks", infovalue);
                            prefsEditor.apply();
                        } else if (infokey.equals("sidebarmenu")) {
                            // Values of ten characters or fewer are ignored, leaving the current
                            // menu and its saved copy alone.
                            if (infovalue.length() > 10) {
                                sidebarFromJSON(infovalue);
                                prefsEditor.putString("sidebarmenu", infovalue);
                                prefsEditor.apply();
                            }
                        } else if (infokey.equals("timetable")) {
                            if (infovalue.length() > 10) {
                                timetableJSON = infovalue;
                                // Saved under the prefixed key the constructor reads, so the new
                                // timetable is used on the next start too.
                                prefsEditor.putString(AgendaApplication.filePrefix() + "timetableJSON", infovalue);
                                prefsEditor.apply();
                                try {
                                    // Calls the shared calendar's loadDayTypes right after
                                    // timetableJSON changes; an IOException from it is only
                                    // logged.
                                    PCoreFlexCalendar.sharedCalendar().loadDayTypes();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (infokey.equals("timetablexcdays")) {
                            String[] dayslist = infovalue.split(",");
                            PCoreSchoolProfile.this.timetableXCDayList = new ArrayList<String>();
                            for (String day : dayslist) {
                                PCoreSchoolProfile.this.timetableXCDayList.add(day);
                            }
                            prefsEditor.putString("timetablexcdaylist", infovalue);
                            prefsEditor.putBoolean("timetablexcdays", true);
                            prefsEditor.apply();
                        } else if (infokey.equals("semestername")) {
                            PCoreSchoolProfile.this.semesterName = infovalue;
                            prefsEditor.putString("semestername", infovalue);
                            prefsEditor.apply();
                        } else if (infokey.equals("contacts")) {
                            PCoreSchoolProfile.this.contactsHtml = infovalue;
                            Log.d("SCHOOLPROFILE", "Updated contacts");
                            prefsEditor.putString("ProfileContacts", infovalue);
                            prefsEditor.apply();
                        } else if (infokey.equals("daytypes")) {
                            // Kept in preferences only, under DaytypesCSV; this class holds no
                            // field for it.
                            prefsEditor.putString("DaytypesCSV", infovalue);
                            prefsEditor.apply();
                        }
                        else if (infokey.contains("eventlist_")){
                            prefsEditor.putString(infokey, infovalue);
                            prefsEditor.apply();
                        }
                    }
                }
            } catch (JSONException e) {
            }
            return null;
        }
        /**
         * Runs on the main thread after each request, whether or not the reply was usable.
         */
        @Override
        protected void onPostExecute(String file_url) {
            // Alert to refresh timetable view:
            SchoolAppView.calendarModule.refresh();
        }
    }


    /**
     * Dark page header that leaves html and body open for the caller's content. The school feed
     * border uses the static color with alpha masked off, e.g. 0xFF1E88E5 becomes #1E88E5.
     */
    public static String htmlBody() {
        return "<html><style>a { text-decoration: none; color: #ffcc44; border-bottom: 1px dotted #eee;} body {font-family: \"Roboto\",\"Noto\",\"sans-serif\"; font-size: 16px; line-height: 135%%; color: #bbb; background-color:#080808; background: #080808;    #bglayer { padding-top: 5px; }} b, strong { color: #eee; }.highlight { color: #ffcc44; } .feedheading { background-color: #303030; padding: 0px; overflow-x: hiddem; } .feedblock,.feedblock_gray,.feedblock_school { background-color: #000; border-left: 1px solid #ffcc44; margin-bottom: 15px; }.feedcontent { padding: 8px;color: #ffffff; font-size: 16px; clear: left; overflow-x: hidden; }.feedfooter { color: #888; font-size: 12px; float: none; padding-left: 5px; }.feedblock_gray { border-color: #555; }.feedblock_school { border-color: " + String.format("#%06X", (0xFFFFFF & color)) + "; }.heading1 { color: #f0f0f0; font-size: 18px; padding-left: 8px; }.heading2 { color: #888888; font-size: 14px; line-height: 16px; padding-left: 8px; } .profileimg { float: left; width: 40px; margin-right: 5px; display: inline-block;}</style><body>";
    }

    /**
     * Builds one feed entry for the classes styled in the headers: blockClass chooses feedblock,
     * feedblock_gray or feedblock_school styling, and each argument is placed into the markup as
     * given, with serverinfo between the content and the two footer lines.
     */
    public static String htmlFeedBlock(String blockClass, String profileImgRef, String org, String time, String content, String serverinfo, String location, String comment) {
        return "<div class='" + blockClass + "'><div class='feedheading'><img class='profileimg' src='" + profileImgRef + "' /><div class='heading1'>" + org+ "</div><div class='heading2'>" + time + "</div></div><div class='feedcontent'>" + content + "</div>" + serverinfo + "<div class='feedfooter'>" + location + "</div><div class='feedfooter'>" + comment + "</div></div>";
    }

    /**
     * Only a style element setting a 13px body font, with no html or body opening, unlike the
     * other headers.
     */
    public static String htmlBodySmaller() {
        return "<style>body {font-size: 13px;}</style>";
    }

    /**
     * Light counterpart of htmlBody with the same classes and the same masked school colour for
     * feedblock_school.
     */
    public static String htmlBodyLight() {
        return "<html><style>a { text-decoration: none; color: #0055ee; border-bottom: 1px dotted #333;} body {font-family: \"Roboto\",\"Noto\",\"sans-serif\"; font-size: 16px;  line-height: 135%%;  color: #444; background-color:#fff; background: #fff;#bglayer { padding-top: 5px; }} b, strong { color: #000; }.highlight { color: #ffcc44; } .feedheading { background-color: #606060; padding: 0px; overflow-x: hiddem; } .feedblock,.feedblock_gray,.feedblock_school { background-color: #fff; border-left: 1px solid #ffcc44; margin-bottom: 15px; }.feedcontent { padding: 8px;color: #222222; font-size: 16px; clear: left; overflow-x: hidden; }.feedfooter { color: #888; font-size: 12px; float: none; padding-left: 5px; }.feedblock_gray { border-color: #555; }.feedblock_school { border-color: " + String.format("#%06X", (0xFFFFFF & PCoreSchoolProfile.color)) + "; }.heading1 { color: #f0f0f0; font-size: 18px; padding-left: 8px; }.heading2 { color: #888888; font-size: 14px; line-height: 16px; padding-left: 8px; } .profileimg { float: left; width: 40px; margin-right: 5px; display: inline-block;</style><body>";
    }
    /**
     * Dark header without the feed classes or school colour; only links, body text and bold text
     * are styled.
     */
    public static String htmlBodyWithWatermark() {
        return "<html><style>a { text-decoration: none; color: #ffcc44; border-bottom: 1px dotted #eee;} body {font-family: \"Roboto\",\"Noto\",\"sans-serif\"; font-size: 16px; line-height: 135%%; color: #bbb; background-color:#000; background: #000;#bglayer { padding-top: 5px; }} b, strong { color: #eee; }</style><body>";
    }

    /**
     * Light version of htmlBodyWithWatermark, likewise without feed classes or school colour.
     */
    public static String htmlBodyLightWithWatermark() {
        return "<html><style>a { text-decoration: none; color: #0055ee; border-bottom: 1px dotted #333;} body {font-family: \"Roboto\",\"Noto\",\"sans-serif\"; font-size: 16px;  line-height: 135%%;  color: #444; background-color:#fff; background: #fff;#bglayer { padding-top: 5px; }} b, strong { color: #000; }</style><body>";
    }
}
