/*
 * Builds the per-day agenda view from the school's timetable and the user's own settings. A single
 * shared instance first parses the timetable JSON into day-type and block-name tables. Then date()
 * combines the stored day type, or a per-date custom schedule, with the user's class names,
 * colours, extracurricular choices, local events and channel events, and writes the results into
 * public per-zone maps that the screens read. Calls must come in order: set context, call
 * setupCalendar, make schoolProfile available through setupProfile or a date() call before
 * loadTimetable, then call date() or today(). Each date() call overwrites the shared per-day
 * fields, so getUpcomingHtml, which steps date() across many days, restores its starting date at
 * the end.
 */
package ca.norrivan.agendacore;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PCoreFlexCalendar {

    /**
     * Eagerly created instance returned by sharedCalendar(); its state is shared, so a date() call
     * made by one caller changes what every other reader of the public fields sees.
     */
    private static final PCoreFlexCalendar instance = new PCoreFlexCalendar();

    /**
     * Must be assigned before setupCalendar, which resolves string resources through it and opens
     * the day database with it.
     */
    public Context context;
    /**
     * A currentStudent of 0 reads unsuffixed preference keys, while a value n above 0 makes
     * loadTimetable read keys ending in _STUDENTn. zonesMax starts at 7 and grows to the largest
     * block count of any day type. zoneCount is the number of zones filled for the displayed date.
     */
    public int currentStudent, zoneCount, zonesMax;
    public String appName;
    String notesBlock;
    /**
     * Class keys, such as CLASS1 or CLASS201, whose timetable name appears in the timetable's
     * lunchblocks list; date() appends the weekday's lunch choice to such a class. Additions are
     * checked against the list because loadBlockNames runs again on each date() call.
     */
    public ArrayList<String> lunchBlocks;

    PCoreSchoolProfile schoolProfile;
    Calendar currentDate;
    SchoolDayProvider schooldaysdb;

    /**
     * dictDayBlocks uses composite keys made of a day type plus a suffix: day type A yields
     * Adisplay, Acount, AZ1, AZ1start and AZ1end. dictBlockNames maps class keys to timetable
     * names, dictMyBlocks maps them to the user's names, and dictMyXCBlocks holds the AM-, LUNCH-
     * and PM- choices per weekday.
     */
    Map<String, String> dictSpecialDays, dictDayBlocks, dictDayType, dictBlockNames, dictMyBlocks, dictMyXCBlocks;
    Map<String, String> dictDayCustomSchedule, dictDayExtra1, dictDayExtra2;
    /**
     * Palette indexes into HGACoreUtils.colorArray, keyed by class key; 0 is the fallback index.
     */
    Map<String, Integer> dictMyColors;

    /**
     * Android ARGB colour ints for the date header, set by date() according to whether the shown
     * date is past, today or ahead.
     */
    public int dateBackground, dateColor;
    public int eventColor;
    /**
     * dateString is formatted MMM dd, yyyy. dayString is the English weekday name that forms the
     * AM-/LUNCH-/PM- keys. dayType is the stored code after fallback, typeString is the title
     * shown for the day, and tagString holds the TODAY or TOMORROW label.
     */
    public String dateString, dayString, dayType, typeString, tagString, extraString1;
    public String customScheduleJSON, eventListJSON;
    /**
     * Per-zone results of date(), keyed Z1 to Z15. blocks holds the display text with its
     * annotations. blocksPrefixed holds the same text with the timetable name in front for
     * classes. blockStart and blockEnd hold times padded with a space. classForBlock holds the
     * name before any event or tag text was added.
     */
    public Map<String, String> blocks, blocksPrefixed, blockStart, blockEnd, classForBlock;
    /**
     * colors holds the zone's ARGB tint and colorIndexes its palette index; resetBlocks sets both
     * to 0 for Z1 through Z16.
     */
    public Map<String, Integer> colors, colorIndexes;
    public boolean eventAccess, usingAltSchedule, zonesAlignBottom;
    /**
     * schoolEvents come from the day record's event list and localEvents come from preferences.
     * allEvents merges both with channel events, sorted by time text. date() replaces all three
     * lists on each call.
     */
    public ArrayList<SchoolEvent> schoolEvents, localEvents, allEvents;
    /**
     * Block codes that getKeyForBlock returns unchanged instead of mapping them to a class key.
     */
    ArrayList<String> specialBlocksList;

    ChannelEvents channelEventsMgr;
    /**
     * The timetable2018 object from the profile JSON. loadBlockNames reads lunchblocks and
     * semesters from it, so it must be set before that method runs.
     */
    public JSONObject currentTimetable;

    public static PCoreFlexCalendar sharedCalendar() {
        return instance;
    }

    /**
     * Creates the maps and lists, fills the special-day labels and special block codes, opens the
     * day database and loads the day types. context must already be set. An IOException from
     * loading is printed, and the calendar continues with whatever tables were filled before it.
     */
    public void setupCalendar() {

        // appName also forms part of the photo-note file names that date() checks, and it is
        // passed to ChannelEvents.
        appName = "MobileAgenda";
        dictDayBlocks = new HashMap<String, String>();
        dictBlockNames = new HashMap<String, String>();
        dictMyBlocks = new HashMap<String, String>();
        dictMyColors = new HashMap<String, Integer>();
        dictMyXCBlocks = new HashMap<String, String>();
        blocks = new HashMap<String, String>();
        classForBlock = new HashMap<String, String>();
        blocksPrefixed = new HashMap<String, String>();
        blockStart = new HashMap<String, String>();
        blockEnd = new HashMap<String, String>();
        colors = new HashMap<String, Integer>();
        colorIndexes = new HashMap<String, Integer>();
        schoolEvents = new ArrayList<SchoolEvent>();
        localEvents = new ArrayList<SchoolEvent>();
        allEvents = new ArrayList<SchoolEvent>();
        lunchBlocks = new ArrayList<String>();

        // A floor of 7 zones; the loaders below only raise it, never lower it.
        zonesMax = 7;
        zonesAlignBottom = true;

        // Day codes mapped to localized labels. A day whose type is one of these keys shows its
        // label and no zones, unless it has a custom schedule. OT maps to empty text and is the
        // fallback for missing or unknown types.
        dictSpecialDays = new HashMap<String, String>();
        dictSpecialDays.put("WE", context.getString(R.string.str_WEEKEND));
        dictSpecialDays.put("PD", context.getString(R.string.str_PRODDay));
        dictSpecialDays.put("PA", context.getString(R.string.str_PADay));
        dictSpecialDays.put("NI", context.getString(R.string.str_NonInstructionalDay));
        dictSpecialDays.put("X", context.getString(R.string.str_ClosedHoliday));
        dictSpecialDays.put("EX", context.getString(R.string.str_Exams));
        dictSpecialDays.put("OT", "");
        dictSpecialDays.put("ZZ", context.getString(R.string.str_NoSchedule));
        dictSpecialDays.put("DA", context.getString(R.string.str_DesignAssessmentReportCardPrep));
        dictSpecialDays.put("SID", context.getString(R.string.str_SchoolImprovementDay));
        dictSpecialDays.put("RC", context.getString(R.string.str_ReportCards));
        dictSpecialDays.put("TC", context.getString(R.string.str_TeachersConvention));
        dictSpecialDays.put("TD", context.getString(R.string.str_TeachersDay));
        dictSpecialDays.put("OD", context.getString(R.string.str_OperationalDay));
        dictSpecialDays.put("ODX", context.getString(R.string.str_OperationalDaynostaff));
        dictSpecialDays.put("AD", context.getString(R.string.str_AdministrativeDay));
        dictSpecialDays.put("FD", context.getString(R.string.str_FirstDay));
        dictSpecialDays.put("CID", context.getString(R.string.str_CurricDay));

        currentStudent = 0;
        usingAltSchedule = false;

        // Includes AM, PM and LUNCH, so getKeyForBlock keeps these codes as they are and date()
        // can route them to the extracurricular choices.
        specialBlocksList = new ArrayList<String>();
        specialBlocksList.add("TUTORIAL");
        specialBlocksList.add("PLC");
        specialBlocksList.add("COLLABORATION");
        specialBlocksList.add("ASSEMBLY");
        specialBlocksList.add("FLEX");
        specialBlocksList.add("COURSECOMP");
        specialBlocksList.add("EXAMS");
        specialBlocksList.add("PLT");
        specialBlocksList.add("SR");
        specialBlocksList.add("TA");
        specialBlocksList.add("EQAO");
        specialBlocksList.add("HOMEROOM");
        specialBlocksList.add("LATESTART");
        specialBlocksList.add("ADVISORY");
        specialBlocksList.add("AM");
        specialBlocksList.add("PM");
        specialBlocksList.add("LUNCH");

        //Load Day information from Database
        schooldaysdb = new SchoolDayProvider(context);
        // An IOException here is printed, and setup continues with partly filled tables.
        try {
            loadDayTypes();
            loadDaysFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Parses the profile's timetable JSON in this order: block names, then each day type's blocks
     * into dictDayBlocks, then the alternate-schedule name and the extracurricular schedule days
     * into the school profile. A JSONException stops parsing at the point where it occurs and is
     * logged. channelEventsMgr is created after the try block, so it exists even when parsing
     * fails.
     */
    void loadDayTypes() throws IOException {

        Log.d(">>>loading daytypes...", "");

        String rawJSON = PCoreSchoolProfile.sharedSchoolProfile().timetableJSON;

        try {
            JSONObject rawTimetable = new JSONObject(rawJSON);
            Log.d(">>>>>TIMETABLE JSON>", rawTimetable.toString());
            currentTimetable = rawTimetable.getJSONObject("timetable2018");
            // getKeyForBlock below maps timetable class names back to CLASS keys, which requires
            // dictBlockNames to be filled first.
            loadBlockNames(); //we need this to know where lunchblocks are
            JSONObject daytypes = currentTimetable.getJSONObject("daytypes");
            JSONObject jBlock;

            // The profile flags are set only when the key is present; a timetable without it
            // leaves the earlier values unchanged.
            if (currentTimetable.has("altschedule")) {
                PCoreSchoolProfile.sharedSchoolProfile().hasAltSchedule = true;
                PCoreSchoolProfile.sharedSchoolProfile().altScheduleName = currentTimetable.getString("altschedule");
            }


            // Zone names by position; with 15 entries, a day type can hold at most 15 blocks.
            String[] zones = new String[]{"Z1", "Z2", "Z3", "Z4", "Z5", "Z6", "Z7", "Z8", "Z9", "Z10", "Z11", "Z12", "Z13", "Z14", "Z15"};
            for (Iterator<?> k = daytypes.keys(); k.hasNext(); ) {

                String dayKey = (String) k.next();
                if (daytypes.get(dayKey) instanceof JSONObject) {

                    JSONObject thisDay = new JSONObject(daytypes.get(dayKey).toString());
                    String dayTitle = thisDay.getString("title");
                    JSONArray jBlocks = thisDay.getJSONArray("blocks");

                    dictDayBlocks.put(dayKey + "display", dayTitle);
                    // count is stored as text and parsed back in date(), where it sets how many
                    // zones are filled.
                    dictDayBlocks.put(dayKey + "count", String.valueOf(jBlocks.length()));
                    if (jBlocks.length() > zonesMax) {
                        zonesMax = jBlocks.length();
                    }

                    // Example: for day type B, a third block with class Math, whose name is held
                    // by CLASS3, stores BZ3 -> CLASS3 together with BZ3start and BZ3end.
                    for (int ii = 0; ii < jBlocks.length(); ii++) {
                        String zoneref = dayKey.concat(zones[ii]);
                        jBlock = jBlocks.getJSONObject(ii);
                        String blockname = jBlock.getString("class");
                        String blockref = blockname;
                        // Names starting with _ are literal labels, kept as they are; date() shows
                        // them without the underscore. Other names become a class key or a special
                        // code, and names that cannot be matched are stored unchanged.
                        if (blockname.startsWith("_") == false) {
                            blockref = getKeyForBlock(blockname);
                            if (blockref.equals("NOTFOUND")) blockref = blockname;
                        }
                        String start = jBlock.getString("start");
                        String end = jBlock.getString("end");

                        dictDayBlocks.put(zoneref, blockref);
                        dictDayBlocks.put(zoneref + "start", start);
                        dictDayBlocks.put(zoneref + "end", end);
                    }
                }
            }

            // extracurricular schedule days
            if (currentTimetable.has("extracurricular")) {

                JSONObject xc = currentTimetable.getJSONObject("extracurricular");

                if (xc.has("scheduleday")) {

                    JSONObject xcsd = xc.getJSONObject("scheduleday");
                    PCoreSchoolProfile.sharedSchoolProfile().timetableXCDays = true;
                    PCoreSchoolProfile.sharedSchoolProfile().timetableXCDayList = new ArrayList<String>();

                    for (Iterator<?> k = xcsd.keys(); k.hasNext(); ) {
                        String dayKey = (String) k.next();
                        PCoreSchoolProfile.sharedSchoolProfile().timetableXCDayList.add(dayKey);
                    }

                }

            }


        } catch (final JSONException e) {
            Log.d("JSON ERROR", e.toString());
        }
        channelEventsMgr = new ChannelEvents(context, appName);
    }


    /**
     * Loads day types from CSV, using the DaytypesCSV preference when it holds enough text and the
     * bundled daytypes.csv asset otherwise. Each line holds a name, a display title and a count,
     * followed by start, end and block triples for Z1 to Z15. These are written into dictDayBlocks
     * under the same key scheme that loadDayTypes uses.
     */
    void loadDayTypesOld() throws IOException {
        try {
            ArrayList<String> fileContents = new ArrayList<String>(100);
            SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context);
            String updatedDaytypes = defaults.getString("DaytypesCSV", "");
            // Stored text shorter than 50 characters counts as absent, and the asset is read
            // instead.
            if (updatedDaytypes.isEmpty() || updatedDaytypes.length() < 50) {
                InputStream is = context.getAssets().open("daytypes.csv");
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line;
                while ((line = reader.readLine()) != null) {
                    fileContents.add(line);
                }
                reader.close();
            } else {
                String[] someLines = updatedDaytypes.split("\n");
                for (int i = 0; i < someLines.length; i++) {
                    fileContents.add(someLines[i]);
                }
            }
            // Example line A,Day A,2,CLASS1,8:30,9:45,CLASS2,9:50,11:05 gives Aname, Adisplay,
            // Acount=2, AZ1=CLASS1, AZ1start=8:30 and AZ1end=9:45, plus the matching Z2 keys.
            // Columns past the end of the line are skipped.
            for (String s : fileContents) {
                String[] thisLine = s.split(",");
                if (thisLine.length > 1) {
                    dictDayBlocks.put(thisLine[0].concat("name"), thisLine[0]);
                    dictDayBlocks.put(thisLine[0].concat("display"), thisLine[1]);
                    if (thisLine.length > 2) {
                        dictDayBlocks.put(thisLine[0].concat("count"), thisLine[2]);
                    }
                    if (Integer.parseInt(thisLine[2]) > zonesMax) {
                        zonesMax = Integer.parseInt(thisLine[2]);
                    }
                    if (thisLine.length > 3) {
                        dictDayBlocks.put(thisLine[0].concat("Z1"), thisLine[3]);
                    }
                    if (thisLine.length > 4) {
                        dictDayBlocks.put(thisLine[0].concat("Z1start"), thisLine[4]);
                    }
                    if (thisLine.length > 5) {
                        dictDayBlocks.put(thisLine[0].concat("Z1end"), thisLine[5]);
                    }
                    if (thisLine.length > 6) {
                        dictDayBlocks.put(thisLine[0].concat("Z2"), thisLine[6]);
                    }
                    if (thisLine.length > 7) {
                        dictDayBlocks.put(thisLine[0].concat("Z2start"), thisLine[7]);
                    }
                    if (thisLine.length > 8) {
                        dictDayBlocks.put(thisLine[0].concat("Z2end"), thisLine[8]);
                    }
                    if (thisLine.length > 9) {
                        dictDayBlocks.put(thisLine[0].concat("Z3"), thisLine[9]);
                    }
                    if (thisLine.length > 10) {
                        dictDayBlocks.put(thisLine[0].concat("Z3start"), thisLine[10]);
                    }
                    if (thisLine.length > 11) {
                        dictDayBlocks.put(thisLine[0].concat("Z3end"), thisLine[11]);
                    }
                    if (thisLine.length > 12) {
                        dictDayBlocks.put(thisLine[0].concat("Z4"), thisLine[12]);
                    }
                    if (thisLine.length > 13) {
                        dictDayBlocks.put(thisLine[0].concat("Z4start"), thisLine[13]);
                    }
                    if (thisLine.length > 14) {
                        dictDayBlocks.put(thisLine[0].concat("Z4end"), thisLine[14]);
                    }
                    if (thisLine.length > 15) {
                        dictDayBlocks.put(thisLine[0].concat("Z5"), thisLine[15]);
                    }
                    if (thisLine.length > 16) {
                        dictDayBlocks.put(thisLine[0].concat("Z5start"), thisLine[16]);
                    }
                    if (thisLine.length > 17) {
                        dictDayBlocks.put(thisLine[0].concat("Z5end"), thisLine[17]);
                    }
                    if (thisLine.length > 18) {
                        dictDayBlocks.put(thisLine[0].concat("Z6"), thisLine[18]);
                    }
                    if (thisLine.length > 19) {
                        dictDayBlocks.put(thisLine[0].concat("Z6start"), thisLine[19]);
                    }
                    if (thisLine.length > 20) {
                        dictDayBlocks.put(thisLine[0].concat("Z6end"), thisLine[20]);
                    }
                    if (thisLine.length > 21) {
                        dictDayBlocks.put(thisLine[0].concat("Z7"), thisLine[21]);
                    }
                    if (thisLine.length > 22) {
                        dictDayBlocks.put(thisLine[0].concat("Z7start"), thisLine[22]);
                    }
                    if (thisLine.length > 23) {
                        dictDayBlocks.put(thisLine[0].concat("Z7end"), thisLine[23]);
                    }
                    if (thisLine.length > 24) {
                        dictDayBlocks.put(thisLine[0].concat("Z8"), thisLine[24]);
                    }
                    if (thisLine.length > 25) {
                        dictDayBlocks.put(thisLine[0].concat("Z8start"), thisLine[25]);
                    }
                    if (thisLine.length > 26) {
                        dictDayBlocks.put(thisLine[0].concat("Z8end"), thisLine[26]);
                    }
                    if (thisLine.length > 27) {
                        dictDayBlocks.put(thisLine[0].concat("Z9"), thisLine[27]);
                    }
                    if (thisLine.length > 28) {
                        dictDayBlocks.put(thisLine[0].concat("Z9start"), thisLine[28]);
                    }
                    if (thisLine.length > 29) {
                        dictDayBlocks.put(thisLine[0].concat("Z9end"), thisLine[29]);
                    }
                    if (thisLine.length > 30) {
                        dictDayBlocks.put(thisLine[0].concat("Z10"), thisLine[30]);
                    }
                    if (thisLine.length > 31) {
                        dictDayBlocks.put(thisLine[0].concat("Z10start"), thisLine[31]);
                    }
                    if (thisLine.length > 32) {
                        dictDayBlocks.put(thisLine[0].concat("Z10end"), thisLine[32]);
                    }
                    if (thisLine.length > 33) {
                        dictDayBlocks.put(thisLine[0].concat("Z11"), thisLine[33]);
                    }
                    if (thisLine.length > 34) {
                        dictDayBlocks.put(thisLine[0].concat("Z11start"), thisLine[34]);
                    }
                    if (thisLine.length > 35) {
                        dictDayBlocks.put(thisLine[0].concat("Z11end"), thisLine[35]);
                    }
                    if (thisLine.length > 36) {
                        dictDayBlocks.put(thisLine[0].concat("Z12"), thisLine[36]);
                    }
                    if (thisLine.length > 37) {
                        dictDayBlocks.put(thisLine[0].concat("Z12start"), thisLine[37]);
                    }
                    if (thisLine.length > 38) {
                        dictDayBlocks.put(thisLine[0].concat("Z12end"), thisLine[38]);
                    }
                    if (thisLine.length > 39) {
                        dictDayBlocks.put(thisLine[0].concat("Z13"), thisLine[39]);
                    }
                    if (thisLine.length > 40) {
                        dictDayBlocks.put(thisLine[0].concat("Z13start"), thisLine[40]);
                    }
                    if (thisLine.length > 41) {
                        dictDayBlocks.put(thisLine[0].concat("Z13end"), thisLine[41]);
                    }
                    if (thisLine.length > 42) {
                        dictDayBlocks.put(thisLine[0].concat("Z14"), thisLine[42]);
                    }
                    if (thisLine.length > 43) {
                        dictDayBlocks.put(thisLine[0].concat("Z14start"), thisLine[43]);
                    }
                    if (thisLine.length > 44) {
                        dictDayBlocks.put(thisLine[0].concat("Z14end"), thisLine[44]);
                    }
                    if (thisLine.length > 45) {
                        dictDayBlocks.put(thisLine[0].concat("Z15"), thisLine[45]);
                    }
                    if (thisLine.length > 46) {
                        dictDayBlocks.put(thisLine[0].concat("Z15start"), thisLine[46]);
                    }
                    if (thisLine.length > 47) {
                        dictDayBlocks.put(thisLine[0].concat("Z15end"), thisLine[47]);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            //Handle exception
            e.printStackTrace();
        }
        channelEventsMgr = new ChannelEvents(context, appName);
    }

    /**
     * Sets the importedDaysToDb flag the first time it runs; it loads nothing itself, and later
     * calls leave the flag as it is.
     */
    void loadDaysFile() throws IOException {
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context);
        boolean importedToDb = defaults.getBoolean("importedDaysToDb", false);
        if (!importedToDb) {
            defaults.edit().putBoolean("importedDaysToDb", true).apply();
        }
    }

    /**
     * Rebuilds dictBlockNames in three layers: built-in special codes, then placeholder CLASS keys
     * named after themselves, then the real names from the timetable's semesters, which overwrite
     * the placeholders. It also reads usingAltSchedule, collects lunch classes and resets
     * semesterChanges. currentTimetable must be set first, and date() calls this method on each
     * date.
     */
    private void loadBlockNames() throws IOException {

        dictBlockNames.put("PLC", "PLC");
        dictBlockNames.put("TUTORIAL", "TUTORIAL");
        dictBlockNames.put("FLEX", "FLEX");
        dictBlockNames.put("COLLABORATION", "COLLABORATION");
        // LATESTART is the one built-in code whose name differs from its key.
        dictBlockNames.put("LATESTART", "LS");
        dictBlockNames.put("GL", "GL");
        dictBlockNames.put("ADVISORY", "ADVISORY");
        dictBlockNames.put("ASSEMBLY", "ASSEMBLY");
        dictBlockNames.put("HOMEROOM", "HOMEROOM");
        dictBlockNames.put("ELO", "ELO");
        dictBlockNames.put("TA", "TA");
        dictBlockNames.put("SR", "SR");
        dictBlockNames.put("PLT", "PLT");
        dictBlockNames.put("EXAMS", "EXAMS");
        dictBlockNames.put("EQAO", "EQAO");
        dictBlockNames.put("COURSECOMP", "COURSECOMP");
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context);
        usingAltSchedule = defaults.getBoolean("usingAltSchedule", false);

        //STANDARD CLASSES
        for (int sem = 0; sem < 3; sem++) {
            int semindex = 0;
            if (sem > 0) {
                semindex = sem * 100 + 100;
            }
            for (int i = 1; i <= defaults.getInt("NUMCLASSES", 12); i++) // default 12
            {
                String key = "CLASS" + (i + semindex);
                dictBlockNames.put(key, key);
            }
        }

        Log.d(">>>loading blocknames", "");

        try {
            // Names listed under lunchblocks. A missing or unreadable list leaves this empty, so
            // no class gets a lunch suffix.
            ArrayList lbraw = new ArrayList<>();
            if (currentTimetable.has("lunchblocks")) {
                try {
                    JSONArray lb = currentTimetable.getJSONArray("lunchblocks");
                    if (lb != null) {
                        for (int i = 0; i < lb.length(); i++) lbraw.add(lb.getString(i));
                    }
                } catch (final JSONException e) { /*no lunch blocks*/ }
            }

            JSONObject semesters = currentTimetable.getJSONObject("semesters");
            if (semesters.get("semester1") instanceof JSONObject) {

                JSONObject jSemester = semesters.getJSONObject("semester1");
                // semesterChanges is replaced here, and the start dates of semesters 2 and 3 are
                // appended in that order; whichSemester counts how many of them have passed.
                PCoreSchoolProfile.sharedSchoolProfile().semesterChanges = new ArrayList<>();

                JSONArray jBlocks = jSemester.getJSONArray("blocknames");
                for (int ii = 0; ii < jBlocks.length(); ii++) {
                    // Position n in blocknames becomes CLASS(n+1), so the first name goes to
                    // CLASS1.
                    String blockref = String.format("CLASS%d", ii + 1);
                    String blockname = jBlocks.getString(ii);
                    dictBlockNames.put(blockref, blockname);
                    // The contains check keeps lunchBlocks from growing, since this code runs on
                    // each date() call.
                    if (lbraw.contains(blockname) && !lunchBlocks.contains(blockref)) lunchBlocks.add(blockref);
                }
            }
            if (semesters.get("semester2") instanceof JSONObject) {
                JSONObject jSemester = semesters.getJSONObject("semester2");
                PCoreSchoolProfile.sharedSchoolProfile().semesterChanges.add(jSemester.getString("starts"));

                JSONArray jBlocks = jSemester.getJSONArray("blocknames");
                for (int ii = 0; ii < jBlocks.length(); ii++) {
                    String blockref = String.format("CLASS%d", ii + 201);
                    String blockname = jBlocks.getString(ii);
                    dictBlockNames.put(blockref, blockname);
                    if (lbraw.contains(blockname) && !lunchBlocks.contains(blockref)) lunchBlocks.add(blockref);
                }
            }
            if (semesters.get("semester3") instanceof JSONObject) {
                JSONObject jSemester = semesters.getJSONObject("semester3");
                PCoreSchoolProfile.sharedSchoolProfile().semesterChanges.add(jSemester.getString("starts"));

                JSONArray jBlocks = jSemester.getJSONArray("blocknames");
                for (int ii = 0; ii < jBlocks.length(); ii++) {
                    String blockref = String.format("CLASS%d", ii + 301);
                    String blockname = jBlocks.getString(ii);
                    dictBlockNames.put(blockref, blockname);
                    if (lbraw.contains(blockname) && !lunchBlocks.contains(blockref)) lunchBlocks.add(blockref);
                }
            }

            Log.d("done", "");

        } catch (final JSONException e) {
            Log.d("JSON ERROR", e.toString());
        }
    }

    /**
     * CSV variant. It sets the same built-in and placeholder names, then reads key,name pairs from
     * the blocknames.csv asset into dictBlockNames. It also saves each name under key.BLOCKNAME in
     * preferences, with a single apply after the last line.
     */
    private void loadBlockNamesOld() throws IOException {
        InputStream is;
        is = context.getAssets().open("blocknames.csv");
        dictBlockNames.put("PLC", "PLC");
        dictBlockNames.put("TUTORIAL", "TUTORIAL");
        dictBlockNames.put("FLEX", "FLEX");
        dictBlockNames.put("COLLABORATION", "COLLABORATION");
        dictBlockNames.put("LATESTART", "LS");
        dictBlockNames.put("GL", "GL");
        dictBlockNames.put("ADVISORY", "ADVISORY");
        dictBlockNames.put("ASSEMBLY", "ASSEMBLY");
        dictBlockNames.put("HOMEROOM", "HOMEROOM");
        dictBlockNames.put("ELO", "ELO");
        dictBlockNames.put("TA", "TA");
        dictBlockNames.put("SR", "SR");
        dictBlockNames.put("PLT", "PLT");
        dictBlockNames.put("EXAMS", "EXAMS");
        dictBlockNames.put("EQAO", "EQAO");
        dictBlockNames.put("COURSECOMP", "COURSECOMP");
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context);
        usingAltSchedule = defaults.getBoolean("usingAltSchedule", false);

        //STANDARD CLASSES
        for (int sem = 0; sem < 3; sem++) {
            int semindex = 0;
            if (sem > 0) {
                semindex = sem * 100 + 100;
            }
            for (int i = 1; i <= defaults.getInt("NUMCLASSES", 12); i++) // default 12
            {
                String key = "CLASS" + (i + semindex);
                dictBlockNames.put(key, key);
            }
        }

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            SharedPreferences.Editor editor = defaults.edit();
            while ((line = reader.readLine()) != null) {
                String[] thisLine = line.split(",");
                if (thisLine.length > 1) {
                    dictBlockNames.put(thisLine[0], thisLine[1]);
                    String key = thisLine[0] + ".BLOCKNAME";
                    editor.putString(key, thisLine[1]);
                }
            }
            reader.close();
            editor.apply();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            //Handle exception
            e.printStackTrace();
        }
    }

    /**
     * date() receives the Calendar created here and keeps it as currentDate. At 16:05, for
     * example, HOUR_OF_DAY is 16, which is above 15, so the next day is shown.
     */
    public void today() {
        currentDate = Calendar.getInstance();
        if (currentDate.get(Calendar.HOUR_OF_DAY) > 15) // go to the next day from 4pm on
        {
            currentDate.add(Calendar.DATE, 1);
            date(currentDate);
        } else {
            date(currentDate);
        }
    }

    /**
     * Clears the per-zone outputs so that zones beyond the new day's count show nothing. The text
     * maps cover Z1 to Z15 and the colour maps cover Z1 to Z16.
     */
    void resetBlocks() {
        blocks.put("Z1", "");
        blocks.put("Z2", "");
        blocks.put("Z3", "");
        blocks.put("Z4", "");
        blocks.put("Z5", "");
        blocks.put("Z6", "");
        blocks.put("Z7", "");
        blocks.put("Z8", "");
        blocks.put("Z9", "");
        blocks.put("Z10", "");
        blocks.put("Z11", "");
        blocks.put("Z12", "");
        blocks.put("Z13", "");
        blocks.put("Z14", "");
        blocks.put("Z15", "");
        blocksPrefixed.put("Z1", "");
        blocksPrefixed.put("Z2", "");
        blocksPrefixed.put("Z3", "");
        blocksPrefixed.put("Z4", "");
        blocksPrefixed.put("Z5", "");
        blocksPrefixed.put("Z6", "");
        blocksPrefixed.put("Z7", "");
        blocksPrefixed.put("Z8", "");
        blocksPrefixed.put("Z9", "");
        blocksPrefixed.put("Z10", "");
        blocksPrefixed.put("Z11", "");
        blocksPrefixed.put("Z12", "");
        blocksPrefixed.put("Z13", "");
        blocksPrefixed.put("Z14", "");
        blocksPrefixed.put("Z15", "");
        blockStart.put("Z1", "");
        blockStart.put("Z2", "");
        blockStart.put("Z3", "");
        blockStart.put("Z4", "");
        blockStart.put("Z5", "");
        blockStart.put("Z6", "");
        blockStart.put("Z7", "");
        blockStart.put("Z8", "");
        blockStart.put("Z9", "");
        blockStart.put("Z10", "");
        blockStart.put("Z11", "");
        blockStart.put("Z12", "");
        blockStart.put("Z13", "");
        blockStart.put("Z14", "");
        blockStart.put("Z15", "");
        blockEnd.put("Z1", "");
        blockEnd.put("Z2", "");
        blockEnd.put("Z3", "");
        blockEnd.put("Z4", "");
        blockEnd.put("Z5", "");
        blockEnd.put("Z6", "");
        blockEnd.put("Z7", "");
        blockEnd.put("Z8", "");
        blockEnd.put("Z9", "");
        blockEnd.put("Z10", "");
        blockEnd.put("Z11", "");
        blockEnd.put("Z12", "");
        blockEnd.put("Z13", "");
        blockEnd.put("Z14", "");
        blockEnd.put("Z15", "");
        classForBlock.put("Z1", "");
        classForBlock.put("Z2", "");
        classForBlock.put("Z3", "");
        classForBlock.put("Z4", "");
        classForBlock.put("Z5", "");
        classForBlock.put("Z6", "");
        classForBlock.put("Z7", "");
        classForBlock.put("Z8", "");
        classForBlock.put("Z9", "");
        classForBlock.put("Z10", "");
        classForBlock.put("Z11", "");
        classForBlock.put("Z12", "");
        classForBlock.put("Z13", "");
        classForBlock.put("Z14", "");
        classForBlock.put("Z15", "");
        colors.put("Z1", 0);
        colors.put("Z2", 0);
        colors.put("Z3", 0);
        colors.put("Z4", 0);
        colors.put("Z5", 0);
        colors.put("Z6", 0);
        colors.put("Z7", 0);
        colors.put("Z8", 0);
        colors.put("Z9", 0);
        colors.put("Z10", 0);
        colors.put("Z11", 0);
        colors.put("Z12", 0);
        colors.put("Z13", 0);
        colors.put("Z14", 0);
        colors.put("Z15", 0);
        colors.put("Z16", 0);
        colorIndexes.put("Z1", 0);
        colorIndexes.put("Z2", 0);
        colorIndexes.put("Z3", 0);
        colorIndexes.put("Z4", 0);
        colorIndexes.put("Z5", 0);
        colorIndexes.put("Z6", 0);
        colorIndexes.put("Z7", 0);
        colorIndexes.put("Z8", 0);
        colorIndexes.put("Z9", 0);
        colorIndexes.put("Z10", 0);
        colorIndexes.put("Z11", 0);
        colorIndexes.put("Z12", 0);
        colorIndexes.put("Z13", 0);
        colorIndexes.put("Z14", 0);
        colorIndexes.put("Z15", 0);
        colorIndexes.put("Z16", 0);
    }

    /**
     * Loads the user's class names, colours and extracurricular choices from preferences for the
     * current student. schoolProfile must be set first, through setupProfile or date(), because
     * the XC-day loops read it. A missing preference falls back to the timetable name in
     * dictBlockNames, so loadBlockNames should have run before this.
     */
    public void loadTimetable() {
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context);
        String studentKey = "";
        if (currentStudent > 0) {
            // Example: currentStudent 2 reads CLASS201_STUDENT2 instead of CLASS201.
            studentKey = String.format("_STUDENT%d", currentStudent);
        }
        for (int sem = 0; sem < 3; sem++) {
            int semindex = 0;
            if (sem > 0) {
                semindex = sem * 100 + 100;
            }
            // This pass uses NUMCLASSES with a default of 8; the loop further down covers 60
            // classes per semester and reloads the same names together with their colours.
            for (int i = 1; i <= defaults.getInt("NUMCLASSES", 8); i++) {
                String key = "CLASS" + (i + semindex);
                String defaultskey = "CLASS" + (i + semindex) + studentKey;
                dictMyBlocks.put(key, defaults.getString(defaultskey, dictBlockNames.get(key)));
            }
        }
        dictMyBlocks.put("TUTORIAL", context.getString(R.string.str_TUTORIAL));
        dictMyBlocks.put("COLLABORATION", context.getString(R.string.str_COLLABORATION));
        dictMyBlocks.put("LATESTART", context.getString(R.string.str_LateStart));
        dictMyBlocks.put("PLC", "PLC");
        dictMyBlocks.put("FLEX", "FLEX");
        dictMyBlocks.put("GL", "Guided Learning");
        dictMyBlocks.put("ADVISORY", "Advisory");
        dictMyBlocks.put("ASSEMBLY", "Assembly");
        dictMyBlocks.put("HOMEROOM", "Homeroom");
        dictMyBlocks.put("ELO", "ELO");
        dictMyBlocks.put("TA", "TA");
        dictMyBlocks.put("SR", "Silent Reading");
        dictMyBlocks.put("COURSECOMP", "Course Completion");
        dictMyBlocks.put("PLT", "PLT");
        dictMyBlocks.put("EXAMS", "EXAMS");
        dictMyBlocks.put("EQAO", "EQAO");
        // These keys use English weekday names because date() builds its lookups from the
        // Locale.US weekday, for example AM-Monday.
        dictMyXCBlocks.put("AM-Monday", defaults.getString("AM-Monday" + studentKey, ""));
        dictMyXCBlocks.put("AM-Tuesday", defaults.getString("AM-Tuesday" + studentKey, ""));
        dictMyXCBlocks.put("AM-Wednesday", defaults.getString("AM-Wednesday" + studentKey, ""));
        dictMyXCBlocks.put("AM-Thursday", defaults.getString("AM-Thursday" + studentKey, ""));
        dictMyXCBlocks.put("AM-Friday", defaults.getString("AM-Friday" + studentKey, ""));

        // Extra XC day names from the timetable get their own AM- keys, read with the same student
        // suffix.
        if (schoolProfile.timetableXCDays == true) {
            for (String xcday : schoolProfile.timetableXCDayList) {
                dictMyXCBlocks.put("AM-" + xcday, defaults.getString("AM-" + xcday + studentKey, ""));
            }
        }

        dictMyXCBlocks.put("LUNCH-Monday", defaults.getString("LUNCH-Monday" + studentKey, ""));
        dictMyXCBlocks.put("LUNCH-Tuesday", defaults.getString("LUNCH-Tuesday" + studentKey, ""));
        dictMyXCBlocks.put("LUNCH-Wednesday", defaults.getString("LUNCH-Wednesday" + studentKey, ""));
        dictMyXCBlocks.put("LUNCH-Thursday", defaults.getString("LUNCH-Thursday" + studentKey, ""));
        dictMyXCBlocks.put("LUNCH-Friday", defaults.getString("LUNCH-Friday" + studentKey, ""));

        if (schoolProfile.timetableXCDays == true) {
            for (String xcday : schoolProfile.timetableXCDayList) {
                dictMyXCBlocks.put("LUNCH-" + xcday, defaults.getString("LUNCH-" + xcday + studentKey, ""));
            }
        }

        dictMyXCBlocks.put("PM-Monday", defaults.getString("PM-Monday" + studentKey, ""));
        dictMyXCBlocks.put("PM-Tuesday", defaults.getString("PM-Tuesday" + studentKey, ""));
        dictMyXCBlocks.put("PM-Wednesday", defaults.getString("PM-Wednesday" + studentKey, ""));
        dictMyXCBlocks.put("PM-Thursday", defaults.getString("PM-Thursday" + studentKey, ""));
        dictMyXCBlocks.put("PM-Friday", defaults.getString("PM-Friday" + studentKey, ""));

        if (schoolProfile.timetableXCDays == true) {
            for (String xcday : schoolProfile.timetableXCDayList) {
                dictMyXCBlocks.put("PM-" + xcday, defaults.getString("PM-" + xcday + studentKey, ""));
            }
        }
        for (int sem = 0; sem < 3; sem++) {
            int semindex = 0;
            if (sem > 0) {
                semindex = sem * 100 + 100;
            }
            for (int i = 1; i <= 60; i++) {
                String key = "CLASS" + (i + semindex);
                String defaultskey = "CLASS" + (i + semindex) + studentKey;
                dictMyBlocks.put(key, defaults.getString(defaultskey, dictBlockNames.get(key)));
                // A colour may be stored as a string or as an int. getString throws
                // ClassCastException for an int entry, so the fallback reads it with getInt. A
                // missing entry gives index 0.
                try {
                    dictMyColors.put(key, Integer.parseInt(defaults.getString(defaultskey + "color", "0")));
                } catch (ClassCastException e) {
                    dictMyColors.put(key, defaults.getInt(defaultskey + "color", 0));
                }
            }
        }
        // Non-class blocks use palette index 0.
        dictMyColors.put("PLC", 0);
        dictMyColors.put("FLEX", 0);
        dictMyColors.put("TUTORIAL", 0);
        dictMyColors.put("ASSEMBLY", 0);
        dictMyColors.put("COLLABORATION", 0);
        dictMyColors.put("GL", 0);
        dictMyColors.put("ADVISORY", 0);
        dictMyColors.put("ASSEMBLY", 0);
        dictMyColors.put("HOMEROOM", 0);
        dictMyColors.put("ELO", 0);
        dictMyColors.put("TA", 0);
        dictMyColors.put("SR", 0);
        dictMyColors.put("COURSECOMP", 0);
        dictMyColors.put("PLT", 0);
        dictMyColors.put("EXAMS", 0);
        dictMyColors.put("EQAO", 0);
    }


    /**
     * Fetches the shared school profile and loads it on the first call; later calls reuse the same
     * profile.
     */
    public void setupProfile() {
        if (schoolProfile == null) {
            schoolProfile = PCoreSchoolProfile.sharedSchoolProfile();
            schoolProfile.LoadInfo();
        }
    }

    /**
     * True when the displayed dayType is a special-day code. This includes OT, which date()
     * assigns to missing or unknown types.
     */
    public boolean isSpecialDay() {
        if (dictSpecialDays.containsKey(dayType)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Recomputes the public per-day fields for the given date: header text and colours, day type,
     * events and the Z1 to Z15 zone maps. The Calendar is kept as currentDate by reference, so
     * later changes the caller makes to that object also move currentDate. Order: refresh names,
     * reset zones, classify the day, load events, apply any custom schedule, then fill and
     * annotate the zones.
     */
    public void date(Calendar date) {

        Boolean isCustomSchedule = false;

        try {
            loadBlockNames();
        } catch (Exception e) {
        } // Refresh/create this everytime in case blocks were renamed in Settings
        setupProfile();
        resetBlocks();

        schoolEvents = new ArrayList<SchoolEvent>();
        localEvents = new ArrayList<SchoolEvent>();
        allEvents = new ArrayList<SchoolEvent>();

        eventColor = 0;

        // The yyyy-MM-dd text is the key for the day database, channel events and per-zone event
        // preferences.
        SimpleDateFormat dfDate_day = new SimpleDateFormat("yyyy-MM-dd");

        String lookupString = dfDate_day.format(date.getTime());

        currentDate = date;
        // dayString feeds the AM-, LUNCH- and PM- lookups, so it must stay in English whatever the
        // device language is.
        SimpleDateFormat dfDate_weekday = new SimpleDateFormat("EEEE", Locale.US);
        dfDate_weekday.setCalendar(date);
        dayString = dfDate_weekday.format(date.getTime());

        SimpleDateFormat dfDate_date = new SimpleDateFormat("MMM dd, yyyy");
        dfDate_date.setCalendar(date);
        dateString = dfDate_date.format(date.getTime());

        tagString = "";
        dateBackground = Color.LTGRAY;
        dateColor = Color.BLACK;

        TodoProvider todoprovider = new TodoProvider(context, "");

        Calendar rightNow = Calendar.getInstance();

        // Because reference keeps the current time of day, it equals rightNow or tomorrow exactly
        // when the displayed date is today or tomorrow.
        Calendar reference = (Calendar) rightNow.clone(); // current time on the displayed date
        Calendar tomorrow = (Calendar) rightNow.clone(); // tomorrow
        reference.set(Calendar.YEAR, currentDate.get(Calendar.YEAR));
        reference.set(Calendar.MONTH, currentDate.get(Calendar.MONTH));
        reference.set(Calendar.DAY_OF_MONTH, currentDate.get(Calendar.DAY_OF_MONTH));
        tomorrow.add(Calendar.DATE, 1);

        // Calendar.compareTo returns 1 when reference is later, meaning a future date, which gets
        // black text and the TOMORROW tag if it is tomorrow. Today and past dates get white text,
        // and today also gets a black background below.
        if (reference.compareTo(rightNow) == 1) {
            dateColor = Color.BLACK;
            if (reference.equals(tomorrow)) {
                tagString = context.getString(R.string.str_TOMORROW);
            }
        } else {
            dateColor = Color.WHITE;
        }

        if (reference.equals(rightNow)) {
            dateBackground = Color.BLACK;
            tagString = context.getString(R.string.str_TODAY);
        }

        // Its daytype, scheduleJSON, extraString1 and eventJSON fields drive the rest of this
        // method.
        SchoolDayItem schoolday = schooldaysdb.findDate(lookupString);

        dayType = "OT";
        typeString = "";
        customScheduleJSON = "";
        extraString1 = "";
        eventListJSON = "";

        dayType = schoolday.daytype;
        // A null or empty type becomes OT, which is a special-day key, so such a date shows no
        // zones unless it has a custom schedule.
        if ((dayType == null) || dayType.equals("")) dayType = "OT";

        Boolean ispecialday = false;

        if (dictSpecialDays.containsKey(dayType)) {
            ispecialday = true;
        }

        // An unknown, non-special type is shown as OT, while thisDayType below keeps the raw code;
        // that code's count entry is then missing and is treated as 0 zones.
        if (!ispecialday) {
            if (!dictDayBlocks.containsKey(dayType.concat("display"))) {
                dayType = "OT";
                typeString = "";
            }
        }

        customScheduleJSON = schoolday.scheduleJSON;
        extraString1 = schoolday.extraString1;
        eventListJSON = schoolday.eventJSON;

        // The event list is read only when extraString1 is EVENTLIST. Events without a title are
        // dropped, and a parse error keeps the events read up to that point.
        if (extraString1.equals("EVENTLIST")) {
            if (eventListJSON.length() > 0) {
                try {
                    JSONObject jsonPkg = new JSONObject(eventListJSON);
                    JSONArray jsonevents = jsonPkg.optJSONArray("events");
                    if ((jsonevents != null) && (jsonevents.length() > 0)) {
                        for (int ii = 0; ii < jsonevents.length(); ii++) {
                            JSONObject ev = jsonevents.getJSONObject(ii);
                            SchoolEvent sev = new SchoolEvent("", "", "", "");
                            sev.title = ev.optString("title", "");
                            sev.detail = ev.optString("detail", "");
                            sev.color = ev.optString("color", "");
                            sev.category = ev.optString("category", "");
                            sev.time = ev.optString("time", "");
                            if (sev.title.length() > 0) {
                                schoolEvents.add(sev);
                            }
                        }
                    }
                } catch (final JSONException e) {
                    Log.d("JSON ERROR", e.toString());
                }
            }

        }

        // Replaces localEvents from preferences for currentDate, which was set above.
        loadLocalEvents();

        // Special days keep this value, because zoneCount is reassigned from the day's count only
        // in the non-special branch.
        zoneCount = zonesMax;
        String thisDayType = schoolday.daytype;
        int semesterKey = 0;

        // Semester 1 keeps offset 0, semester 2 gives 200 and semester 3 gives 300, matching the
        // CLASS key bases from loadBlockNames.
        int semester = whichSemester(currentDate);
        if (semester > 1) {
            semesterKey = semester * 100;
        }

        ArrayList<ChannelEventItem> channelEventList = channelEventsMgr.findDate(lookupString);

        allEvents.addAll(schoolEvents);
        allEvents.addAll(localEvents);
        for (ChannelEventItem item : channelEventList) {
            // Channel times are minutes after midnight, so 545 becomes 09:05. ALLDAY items get an
            // empty time, which sorts before any clock time.
            String time = String.format("%02d:%02d", item.time / 60, item.time % 60);
            if (item.block.equals("ALLDAY")) time = "";
            SchoolEvent tmp = new SchoolEvent(item.title, "", "", item.channel, time);
            allEvents.add(tmp);
        }

        // Sorts by the time text. Zero-padded HH:mm values, such as the channel entries built
        // above, come out in clock order.
        Collections.sort(allEvents, new Comparator<SchoolEvent>() {
            @Override
            public int compare(SchoolEvent s1, SchoolEvent s2) {
                return s1.time.compareToIgnoreCase(s2.time);
            }
        });

        String[] zones = new String[]{"Z1", "Z2", "Z3", "Z4", "Z5", "Z6", "Z7", "Z8", "Z9", "Z10", "Z11", "Z12", "Z13", "Z14", "Z15"};

        // Custom-scheduled days come as json from the local schooldaydb
        if (customScheduleJSON.length() > 0) {
            try {
                JSONObject jsonPkg = new JSONObject(customScheduleJSON);
                JSONObject jSchedule = jsonPkg.optJSONObject("schedule");
                // A missing title throws JSONException, which the catch logs; the day then keeps
                // its stored type, since nothing has been written yet.
                String daytitle = jSchedule.getString("title");
                JSONArray jBlocks = jSchedule.optJSONArray("blocks");
                if ((jBlocks != null) && (jBlocks.length() > 0)) {
                    thisDayType = lookupString;
                    dictDayBlocks.put(thisDayType.concat("display"), daytitle);
                    dictDayBlocks.put(thisDayType.concat("count"), String.valueOf(jBlocks.length()));

                    JSONObject jBlock;
                    for (int ii = 0; ii < jBlocks.length(); ii++) {
                        String zoneref = thisDayType.concat(zones[ii]);
                        jBlock = jBlocks.getJSONObject(ii);
                        String blockname = jBlock.getString("class");
                        String blockref = blockname;
                        if (blockname.startsWith("_") == false) {
                            blockref = getKeyForBlock(blockname);
                            if (blockref.equals("NOTFOUND")) blockref = blockname;
                        }
                        String start = jBlock.getString("start");
                        String end = jBlock.getString("end");
                        dictDayBlocks.put(zoneref, blockref);
                        dictDayBlocks.put(zoneref + "start", start);
                        dictDayBlocks.put(zoneref + "end", end);
                    }
                    ispecialday = false;
                    isCustomSchedule = true;
                }
            } catch (final JSONException e) {
                Log.d("JSON ERROR", e.toString());
            }
        }

        if (ispecialday) {
            typeString = dictSpecialDays.get(dayType);
        }

        if (!ispecialday) {
            // With the alternate schedule chosen in settings, day type A reads its entries under
            // A_, such as A_display and A_Z1.
            if (usingAltSchedule && !isCustomSchedule) thisDayType += "_";
            typeString = dictDayBlocks.get(thisDayType.concat("display"));

            // A missing count, or the text null, gives 0 zones.
            String tmp = dictDayBlocks.get(thisDayType.concat("count"));
            if (tmp == null) tmp = "0";
            if (tmp.equals("null")) tmp = "0";

            zoneCount = Integer.parseInt(tmp);
            for (int ii = 0; ii < zoneCount; ii++) {
                String zone = zones[ii];
                String zoneref = thisDayType.concat(zones[ii]);

                // A zone with no entry keeps the empty values from resetBlocks but still receives
                // the event and tag annotations below.
                if (dictDayBlocks.get(zoneref) != null) {

                    // AM and PM zones show the weekday's choice from dictMyXCBlocks, for example
                    // AM-Monday, and their start and end are left empty.
                    if (dictDayBlocks.get(zoneref).equals("AM")) {
                        blocks.put(zone, dictMyXCBlocks.get("AM-" + dayString));
                        blocksPrefixed.put(zone, dictMyXCBlocks.get("AM-" + dayString));
                        blockStart.put(zone, " " + dictDayBlocks.get(zoneref + "start"));
                        blockEnd.put(zone, dictDayBlocks.get(zoneref + "end") + " ");
                        blockStart.put(zone, "");
                        blockEnd.put(zone, "");
                        if (schoolProfile.timetableXCDays == true) {
                            for (String xcday : schoolProfile.timetableXCDayList) {
                                // When the day-type key contains an XC day name, that day's
                                // choice, if not empty, is appended after a space.
                                if ((thisDayType.contains(xcday)) && (dictMyXCBlocks.get("AM-" + xcday) != null) && (dictMyXCBlocks.get("AM-" + xcday).length() > 0)) {
                                    blocks.put(zone, blocks.get(zone) + " " + dictMyXCBlocks.get("AM-" + xcday));
                                }
                            }
                        }
                    } else if (dictDayBlocks.get(zoneref).equals("LUNCH")) {
                        // LUNCH zones keep their start and end times, unlike AM and PM zones.
                        blocks.put(zone, dictMyXCBlocks.get("LUNCH-" + dayString));
                        blocksPrefixed.put(zone, dictMyXCBlocks.get("LUNCH-" + dayString));
                        blockStart.put(zone, " " + dictDayBlocks.get(zoneref + "start"));
                        blockEnd.put(zone, dictDayBlocks.get(zoneref + "end") + " ");
                        if (schoolProfile.timetableXCDays == true) {
                            for (String xcday : schoolProfile.timetableXCDayList) {
                                if ((thisDayType.contains(xcday)) && (dictMyXCBlocks.get("LUNCH-" + xcday) != null) && (dictMyXCBlocks.get("LUNCH-" + xcday).length() > 0)) {
                                    blocks.put(zone, blocks.get(zone) + " " + dictMyXCBlocks.get("LUNCH-" + xcday));
                                }
                            }
                        }
                    } else if (dictDayBlocks.get(zoneref).equals("PM")) {
                        blocks.put(zone, dictMyXCBlocks.get("PM-" + dayString));
                        blocksPrefixed.put(zone, dictMyXCBlocks.get("PM-" + dayString));
                        blockStart.put(zone, " " + dictDayBlocks.get(zoneref + "start"));
                        blockEnd.put(zone, dictDayBlocks.get(zoneref + "end") + " ");
                        blockStart.put(zone, "");
                        blockEnd.put(zone, "");

                        if (schoolProfile.timetableXCDays == true) {
                            for (String xcday : schoolProfile.timetableXCDayList) {
                                if ((thisDayType.contains(xcday)) && (dictMyXCBlocks.get("PM-" + xcday) != null) && (dictMyXCBlocks.get("PM-" + xcday).length() > 0)) {
                                    blocks.put(zone, blocks.get(zone) + " " + dictMyXCBlocks.get("PM-" + xcday));
                                }
                            }
                        }
                    } else if (dictDayBlocks.get(zoneref).equals("TUTORIAL") ||
                            dictDayBlocks.get(zoneref).equals("PLC") ||
                            dictDayBlocks.get(zoneref).equals("COLLABORATION") ||
                            dictDayBlocks.get(zoneref).equals("ASSEMBLY") ||
                            dictDayBlocks.get(zoneref).equals("FLEX") ||
                            dictDayBlocks.get(zoneref).equals("COURSECOMP") ||
                            dictDayBlocks.get(zoneref).equals("EXAMS") ||
                            dictDayBlocks.get(zoneref).equals("PLT") ||
                            dictDayBlocks.get(zoneref).equals("SR") ||
                            dictDayBlocks.get(zoneref).equals("TA") ||
                            dictDayBlocks.get(zoneref).equals("EQAO") ||
                            dictDayBlocks.get(zoneref).equals("HOMEROOM") ||
                            dictDayBlocks.get(zoneref).equals("LATESTART")
                            ) {
                        // Special codes show the name set in loadTimetable; for example, SR shows
                        // Silent Reading.
                        blocks.put(zone, dictMyBlocks.get(dictDayBlocks.get(zoneref)));
                        blocksPrefixed.put(zone, dictMyBlocks.get(dictDayBlocks.get(zoneref)));
                        blockStart.put(zone, " " + dictDayBlocks.get(zoneref + "start"));
                        blockEnd.put(zone, dictDayBlocks.get(zoneref + "end") + " ");
                    } else if (dictDayBlocks.get(zoneref).equals("ADVISORY")) {
                        blocks.put(zone, context.getString(R.string.str_Advisory));
                        blocksPrefixed.put(zone, context.getString(R.string.str_Advisory));
                        blockStart.put(zone, " " + dictDayBlocks.get(zoneref + "start"));
                        blockEnd.put(zone, dictDayBlocks.get(zoneref + "end") + " ");
                    } else if (dictDayBlocks.get(zoneref).startsWith("_")) {
                        blocks.put(zone, dictDayBlocks.get(zoneref).substring(1));    // get everything except the leading _
                        blocksPrefixed.put(zone, dictDayBlocks.get(zoneref).substring(1));    // get everything except the leading _
                        blockStart.put(zone, " " + dictDayBlocks.get(zoneref + "start"));
                        blockEnd.put(zone, dictDayBlocks.get(zoneref + "end") + " ");
                    } else if (dictDayBlocks.get(zoneref).startsWith("CLASS")) {
                        // Removes the non-digits, so CLASS3 gives 3. In semester 2 this becomes
                        // CLASS203, the key that holds that semester's names, colours and lunch
                        // membership.
                        long classindex = Integer.parseInt(dictDayBlocks.get(zoneref).replaceAll("[\\D]", ""));
                        // offset the class number by the current semester
                        String blockRef = "CLASS" + String.valueOf(semesterKey + classindex);
                        blocks.put(zone, dictMyBlocks.get(blockRef));
                        String prefix = dictBlockNames.get(blockRef);
                        // prefix is the timetable name, joined to the user's name with no
                        // separator.
                        blocksPrefixed.put(zone, prefix + blocks.get(zone));

                        Integer ci = dictMyColors.get(blockRef);
                        int intValue;
                        if (ci != null) {
                            intValue = ci.intValue();
                        } else {
                            intValue = 0;
                        }
                        // Alpha 102 out of 255 is 40% opacity over the palette colour chosen by
                        // intValue.
                        colors.put(zone, Color.argb(102, Color.red(HGACoreUtils.colorArray[intValue]), Color.green(HGACoreUtils.colorArray[intValue]), Color.blue(HGACoreUtils.colorArray[intValue])));
                        colorIndexes.put(zone, intValue);

                        blockStart.put(zone, " " + dictDayBlocks.get(zoneref + "start"));
                        blockEnd.put(zone, dictDayBlocks.get(zoneref + "end") + " ");

                        // A lunch class gets the weekday's LUNCH choice appended directly to its
                        // name, then any XC-day choices after a space. blocksPrefixed is rebuilt
                        // from the new text.
                        if (lunchBlocks.contains(blockRef)) { //class has a lunch condition
                            blocks.put(zone, blocks.get(zone) + dictMyXCBlocks.get("LUNCH-" + dayString));
                            blocksPrefixed.put(zone, prefix + blocks.get(zone));

                            if (schoolProfile.timetableXCDays == true) {
                                for (String xcday : schoolProfile.timetableXCDayList) {
                                    if ((thisDayType.contains(xcday)) && (dictMyXCBlocks.get("LUNCH-" + xcday) != null) && (dictMyXCBlocks.get("LUNCH-" + xcday).length() > 0)) {
                                        blocks.put(zone, blocks.get(zone) + " " + dictMyXCBlocks.get("LUNCH-" + xcday));
                                    }
                                }
                            }

                        }
                    } else {
                        // Any other code is shown as stored, with blank-padded times; the time
                        // parsing below treats these as empty.
                        blocks.put(zone, dictDayBlocks.get(zoneref));
                        blocksPrefixed.put(zone, dictDayBlocks.get(zoneref));
                        blockStart.put(zone, " ");
                        blockEnd.put(zone, " ");
                    }
                }

                // Taken before events and tags are appended, so notes, to-dos and photos are
                // looked up by the plain block name.
                String baseNameForBlock = blocks.get(zone);
                classForBlock.put(zone, baseNameForBlock);

                String blockeventStorageKey = dfDate_day.format(currentDate.getTime()) + ".EVENT." + zone;
                SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context);
                String event = defaults.getString(blockeventStorageKey, "");
                if (!event.isEmpty()) {
                    String newval = blocks.get(zone) + " " + "\u2022" + " " + event;
                    String newvalPre = blocksPrefixed.get(zone) + " " + "\u2022" + " " + event;
                    blocks.put(zone, newval);
                    blocksPrefixed.put(zone, newvalPre);
                }

                // Builds the zone's time window in minutes after midnight, used to place timed
                // channel events; a bound that cannot be derived stays 0.
                int blockStartTime = 0, blockEndTime = 0;
                String[] bits = blockStart.get(zone).split(":");
                String[] bits1;
                if (bits.length > 1)
                    blockStartTime = (Integer.parseInt(bits[0].replace(" ", "").trim()) * 60) + Integer.parseInt(bits[1].replace(" ", "").trim());
                else if (ii > 0) { // if start is blank, then use the previous block's end time + 1 minute
                    bits1 = blockEnd.get(zones[ii - 1]).split(":");
                    if (bits1.length > 1)
                        blockStartTime = 1 + (Integer.parseInt(bits1[0].replace(" ", "").trim()) * 60) + Integer.parseInt(bits1[1].replace(" ", "").trim());
                }

                bits = blockEnd.get(zone).split(":");
                if (bits.length > 1)
                    blockEndTime = (Integer.parseInt(bits[0].replace(" ", "").trim()) * 60) + Integer.parseInt(bits[1].replace(" ", "").trim());
                else if (ii == 0) { // if end is blank, then look at the next block's start time - 1 minute
                    bits1 = blockStart.get(zones[ii + 1]).split(":");
                    if (bits1.length > 1)
                        blockEndTime = -1 + (Integer.parseInt(bits1[0].replace(" ", "").trim()) * 60) + Integer.parseInt(bits1[1].replace(" ", "").trim());
                } else blockEndTime = (24 * 60); // otherwise go to the end of the day

                // Example: 2:15 parses to 135 minutes, which is below 300, so it becomes 855, i.e.
                // 14:15. A stored 4:59 (299) is also shifted, but 5:00 (300) is not.
                if ((blockStartTime > 0) && (blockStartTime < 300)) blockStartTime += 720; // add 12 hours to these ones (ie. 2:15)
                if ((blockEndTime > 0) && (blockEndTime < 300)) blockEndTime += 720; // add 12 hours to these ones (ie. 2:15)

                for (ChannelEventItem channelEventItem : channelEventList) {

                    int etime = channelEventItem.time;
                    // Channel items without a block go to the zone whose window contains their
                    // time, with both ends inclusive. Items naming a zone, such as Z3, go to that
                    // zone whatever their time. ALLDAY items match neither branch and appear in
                    // the event list rather than in a zone.
                    if (etime >= blockStartTime && etime <= blockEndTime && channelEventItem.block.isEmpty()) {
                        String newval = blocks.get(zone) + " " + "\u2022" + " " + channelEventItem.title;
                        String newvalPre = blocksPrefixed.get(zone) + " " + "\u2022" + " " + channelEventItem.title;
                        // A glyph is appended with no space when the item has an attachment, and
                        // another when it has a link.
                        if ((channelEventItem.attachment != null) && (channelEventItem.attachment.length() > 0)) {
                            newval += "\uD83D\uDCCE";
                            newvalPre += "\uD83D\uDCCE";
                        }
                        if ((channelEventItem.link != null) && (channelEventItem.link.length() > 0)) {
                            newval += "\uD83C\uDF0D";
                            newvalPre += "\uD83C\uDF0D";
                        }
                        blocks.put(zone, newval);
                        blocksPrefixed.put(zone, newvalPre);
                    } else if (channelEventItem.block.equals(zone)) {
                        String newval = blocks.get(zone) + " " + "\u2022" + " " + channelEventItem.title;
                        String newvalPre = blocksPrefixed.get(zone) + " " + "\u2022" + " " + channelEventItem.title;
                        if ((channelEventItem.attachment != null) && (channelEventItem.attachment.length() > 0)) {
                            newval += "\uD83D\uDCCE";
                            newvalPre += "\uD83D\uDCCE";
                        }
                        if ((channelEventItem.link != null) && (channelEventItem.link.length() > 0)) {
                            newval += "\uD83C\uDF0D";
                            newvalPre += "\uD83C\uDF0D";
                        }
                        blocks.put(zone, newval);
                        blocksPrefixed.put(zone, newvalPre);
                    }
                } // channel event items

                // tags records whether a glyph has already been added: the first one gets a
                // leading space, and later ones get none.
                boolean tags = false;

                if (AppSettings.sharedSettings().showNotesTag == true) {
                    // Notes are stored in preferences under the block's plain name followed by
                    // -NOTES.
                    if (!TextUtils.isEmpty(defaults.getString(baseNameForBlock + "-NOTES", ""))) {
                        String spacer = " ";
                        if (tags) {
                            spacer = "";
                        }
                        blocks.put(zone, blocks.get(zone) + spacer + "\uD83D\uDCDD");
                        blocksPrefixed.put(zone, blocksPrefixed.get(zone) + spacer + "\uD83D\uDCDD");
                        tags = true;

                    }
                }

                if (AppSettings.sharedSettings().showTodosTag == true) {
                    if (!todoprovider.findIncomplete(baseNameForBlock).isEmpty()) {
                        String spacer = " ";
                        if (tags) {
                            spacer = "";
                        }
                        blocks.put(zone, blocks.get(zone) + spacer + "\u2611\uFE0F");
                        blocksPrefixed.put(zone, blocksPrefixed.get(zone) + spacer + "\u2611\uFE0F");
                        tags = true;

                    }
                }

                if (AppSettings.sharedSettings().showPhotosTag == true) {
                    boolean isTherePics = false;
                    // Looks for files, not directories, in the app's external files directory
                    // whose names contain appName_<block>_PHOTONOTE_.
                    File[] files = context.getExternalFilesDir(null).listFiles();
                    for (File file : files) {
                        if (!file.isDirectory()) {
                            if (file.getName().contains(appName + "_" + baseNameForBlock + "_PHOTONOTE_")) isTherePics = true;
                        }
                    }
                    if (isTherePics) {
                        String spacer = " ";
                        if (tags) {
                            spacer = "";
                        }
                        blocks.put(zone, blocks.get(zone) + spacer + "\uD83D\uDCF7");
                        blocksPrefixed.put(zone, blocksPrefixed.get(zone) + spacer + "\uD83D\uDCF7");
                    }
                }
            }
        }

        // Alternate-schedule or unknown keys can leave the title missing; in that case callers get
        // empty text instead of null.
        if (typeString == null) {
            typeString = "";
        }
    }

    /**
     * Maps a timetable block name to its key. Special codes return themselves. Otherwise the
     * search returns the first class key whose name matches, checking CLASS1-98, then
     * CLASS201-298, then CLASS301-398, and gives NOTFOUND if none does. A name held by both CLASS2
     * and CLASS202 resolves to CLASS2.
     */
    public String getKeyForBlock(String block) {
        Log.d("looking for ", block);
        if (specialBlocksList.contains(block)) return block;
        for (int ci = 1; ci < 99; ci++) {
            String s = String.format("CLASS%d", ci);
            if (dictBlockNames.containsKey(s))
                if (dictBlockNames.get(s).equals(block)) return s;
        }
        for (int ci = 1; ci < 99; ci++) {
            String s = String.format("CLASS%d", ci + 200);
            if (dictBlockNames.containsKey(s))
                if (dictBlockNames.get(s).equals(block)) return s;
        }
        for (int ci = 1; ci < 99; ci++) {
            String s = String.format("CLASS%d", ci + 300);
            if (dictBlockNames.containsKey(s))
                if (dictBlockNames.get(s).equals(block)) return s;
        }
        return "NOTFOUND";
    }

    /**
     * Computes luma with the Rec. 709 weights and ignores alpha; a value of 0.6 or more counts as
     * light. Pure green gives 0.7152 (light), pure red 0.2126 (dark) and white 1.0.
     */
    static boolean isLightColor(int color) {
        float red = Color.red(color) / 255f;
        float green = Color.green(color) / 255f;
        float blue = Color.blue(color) / 255f;
        float luma = 0.2126f * red + 0.7152f * green + 0.0722f * blue;
        return luma >= 0.6;
    }

    /**
     * Builds HTML for the displayed date: a rounded card for each entry of allEvents showing its
     * time, category and detail, then a list of the user's per-zone notes for currentDate if any
     * exist. It reads the state left by the last date() call. Titles, categories, details and
     * notes are HTML-escaped.
     */
    public String dayDetailHTML(ChannelEvents channelEventManager) {

        SimpleDateFormat dfDate_day = new SimpleDateFormat("yyyy-MM-dd");
        ChannelEvents cEM = channelEventManager;
        if (cEM == null) cEM = channelEventsMgr;
        String htmlString = "";
        String detailColor = " color: #880088;";

        if (allEvents.size() > 0) {
            htmlString += "<div style=\"padding-top: 10px;\">";

            for (SchoolEvent event : allEvents) {

                String chan = "";
                String time = "";
                String deets = "";
                String color = "";
                // The default card style depends on the theme. An event colour replaces it with
                // black or white text over that colour at 50% opacity.
                if (AppSettings.sharedSettings().isDarkModeOn()) color = "color: #ffcc33; border: 1px solid #333; background-color: rgba(100,100,100,0.1); ";
                else color = "color: #0000cc; border: 1px solid #ccc; background-color: rgba(0,0,0,0.1); ";
                String title = TextUtils.htmlEncode(String.valueOf(event.title));

                if ((event.category != null) && (event.category.length() > 0))
                    chan = "<div style=\"text-align: right;padding-left: 10px; font-size: smaller; " + detailColor + "\"><em>[" + TextUtils.htmlEncode(event.category) + "]</em></div>";
                if ((event.color != null) && (event.color.length() > 0)) {
                    if (AppSettings.sharedSettings().isDarkModeOn()) color = "color: #ffffff; ";
                    else color = "color: #000000; ";
                    int c = Color.parseColor(event.color);
                    color += "border: 1px solid " + event.color + "; background-color: rgba(" + Color.red(c) + "," + Color.green(c) + "," + Color.blue(c) + ",0.5);";
                }
                if ((event.detail != null) && (event.detail.length() > 0))
                    deets = "<div style=\"text-align: right; font-size: smaller; " + detailColor + "\"><em>" + TextUtils.htmlEncode(event.detail) + "</em></div>";
                // A time of 0:00 or 00:00 is treated as no time and not shown.
                if ((event.time != null) && (event.time.length() > 0) && (!event.time.equals("0:00")) && (!event.time.equals("00:00")))
                    time = "<div style=\"text-align: right; padding-left: 10px; float: right; font-size: smaller; " + detailColor + "\"><em>" + HGACoreUtils.timeString24to12(event.time) + "</em></div>";


                htmlString += "<div style=\"padding: 5px; padding-left: 10px; padding-right: 10px; margin-bottom: 4px; " + color + " clear: both; border-radius: 16px;-webkit-box-shadow: 0px 1px 10px -3px rgba(0,0,0,0.4); \">" + title + time + chan + deets + "</div>";
            }
            htmlString += "</div>";
        }

        String myEvents = "<hr /><ul>";
        int i;
        int found = 0;
        String[] zones = new String[]{"Z1", "Z2", "Z3", "Z4", "Z5", "Z6", "Z7", "Z8", "Z9", "Z10", "Z11", "Z12", "Z13", "Z14", "Z15"};
        // Scans zonesMax zones, the widest day, so notes in zones beyond the displayed day's count
        // are still listed.
        for (i = 0; i < zonesMax; i++) {
            String key = zones[i];
            String blockeventStorageKey = dfDate_day.format(currentDate.getTime()) + ".EVENT." + key;
            SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context);
            String event = defaults.getString(blockeventStorageKey, "");
            if (!event.isEmpty()) {
                myEvents = myEvents + "<li>" + TextUtils.htmlEncode(event) + "</li>";
                found += 1;
            }
        }
        myEvents += "</ul>";

        if (found > 0) {
            htmlString += myEvents;
        }

        return htmlString;
    }

    /**
     * Writes localEvents as a JSON array under yyyy-MM-dd.LOCALEVENTS for currentDate, replacing
     * what was stored before; commit writes synchronously. currentDate must be the date the events
     * belong to.
     */
    public void saveLocalEvents() {

        //save "local events" into the localstorage based on the current displayed date,

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String localeventStorageKey = formatter.format(currentDate.getTime()) + ".LOCALEVENTS";
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context);

        JSONArray lej = new JSONArray();
        for (SchoolEvent ev : localEvents) {
            lej.put(ev.asJSON());
        }
        defaults.edit().putString(localeventStorageKey, lej.toString()).commit();
    }

    /**
     * Reads the array that saveLocalEvents wrote for currentDate and sorts it by time text. An
     * empty entry leaves localEvents unchanged, and date() has just emptied it. A malformed array
     * is printed and also leaves localEvents unchanged.
     */
    public void loadLocalEvents() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String localeventStorageKey = formatter.format(currentDate.getTime()) + ".LOCALEVENTS";
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context);
        JSONArray lej;
        String jstr = defaults.getString(localeventStorageKey, "");
        try {
            if (jstr.isEmpty() == false) {
                lej = new JSONArray(jstr);
                localEvents = new ArrayList<SchoolEvent>();
                for (int i = 0; i < lej.length(); i++) {
                    JSONObject jev = lej.optJSONObject(i);
                    localEvents.add(new SchoolEvent(
                            jev.optString("title", ""),
                            jev.optString("detail", ""),
                            jev.optString("color", ""),
                            jev.optString("category", ""),
                            jev.optString("time", ""))
                    );
                }
                Collections.sort(localEvents, new Comparator<SchoolEvent>() {
                    @Override
                    public int compare(SchoolEvent s1, SchoolEvent s2) {
                        return s1.time.compareToIgnoreCase(s2.time);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts at 1 and adds one for each semester start date in semesterChanges that falls on or
     * before checkDate. Dates may use / or -, and ones that cannot be parsed are printed and
     * skipped. With start dates for semesters 2 and 3, a date between them returns 2. A start date
     * counts from its midnight, so the start day itself already belongs to the new semester.
     */
    public int whichSemester(Calendar checkDate) {
        int semester = 1;
        setupProfile();
        if ((checkDate != null) && (schoolProfile.semesterChanges != null)) for (String semEnd : schoolProfile.semesterChanges) {
            Calendar refDate = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            semEnd = semEnd.replaceAll("/", "-");
            try {
                refDate.setTime(sdf.parse(semEnd));
                if (checkDate.before(refDate) == false) semester++;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return (semester);
    }

    public String getUpcomingHtml(boolean includeLinks) {

        String htmlString = "";
        String tmpString = "";
        Calendar workingDate = Calendar.getInstance();
        // date(workingDate) makes currentDate refer to workingDate, which this loop advances, so
        // this saved reference is what gets restored at the end.
        Calendar startingDate = currentDate;
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context);
        int day;

        for (day = 0; day <= 90; day++) // look at the next 90 days
        {
            // Overwrites the per-day state, including allEvents, blocks and dayType, which the
            // rest of this iteration reads.
            date(workingDate);
            Boolean foundSomething = false;
            ArrayList<String> eventStrings = new ArrayList<String>(3);
            ArrayList<String> blockEvents = new ArrayList<String>(10);
            ArrayList<String> reminderEvents = new ArrayList<String>(10);

            if (allEvents.size() > 0) foundSomething = true;

            // get block events
            String[] zones = new String[]{"Z1", "Z2", "Z3", "Z4", "Z5", "Z6", "Z7", "Z8", "Z9", "Z10", "Z11", "Z12", "Z13", "Z14", "Z15"};

            SimpleDateFormat dfDate_day = new SimpleDateFormat("yyyy-MM-dd");

            ArrayList<ChannelEventItem> channelItems = channelEventsMgr.findDate(dfDate_day.format(workingDate.getTime()));

            int i;
            for (i = 0; i < zonesMax; i++) {
                String zone = zones[i];
                String blockeventStorageKey = dfDate_day.format(workingDate.getTime()) + ".EVENT." + zone;
                String event = defaults.getString(blockeventStorageKey, "");
                if (!event.isEmpty()) {
                    foundSomething = true;
                    String[] parts = blocks.get(zone).split("\u2022");
                    blockEvents.add(TextUtils.htmlEncode(event) + "<br />" + blockStart.get(zone) + "&nbsp;(" + TextUtils.htmlEncode(parts[0].trim()) + ")");
                }
            }

            // Special days show their label and other days show their raw code.
            String daytype = dayType;
            if (dictSpecialDays.get(daytype) != null) {
                daytype = dictSpecialDays.get(dayType);
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            String linkDate = "<a href='didtap://upcoming/" + format.format(workingDate.getTime()) + "' style='text-decoration: none;'>Go</a>";

            if (!includeLinks) {
                linkDate = "";
            }

            if (day == 0) {
                // The heading underline uses the school colour in hex, so 255,0,0 gives #FF0000.
                tmpString = "<div style='border-bottom-style: solid; border-bottom-width: 2px; border-color: " + String.format("#%02X%02X%02X", schoolProfile.red, schoolProfile.green, schoolProfile.blue) + ";'>TODAY (" + daytype + ")" + "<div style='display: inline-block; float: right; padding: 2px; margin: 2px; margin-right: 0px;text-align: center; color: #000'>" + linkDate + "</div></div>";
                htmlString += tmpString;
            } else if (day == 1) {
                tmpString = "<br /><div style='border-bottom-style: solid; border-bottom-width: 2px; border-color: " + String.format("#%02X%02X%02X", schoolProfile.red, schoolProfile.green, schoolProfile.blue) + ";'>TOMORROW (" + daytype + ")" + "<div style='display: inline-block; float: right; padding: 2px; margin: 2px; margin-right: 0px;text-align: center; color: #000'>" + linkDate + "</div></div>";
                htmlString += tmpString;
            } else if (foundSomething) {
                tmpString = "<br /><div style='border-bottom-style: solid; border-bottom-width: 2px; border-color: " + String.format("#%02X%02X%02X", schoolProfile.red, schoolProfile.green, schoolProfile.blue) + ";'>" + dateString + " (" + daytype + ")" + "<div style='display: inline-block; float: right; padding: 2px; margin: 2px; margin-right: 0px;text-align: center; color: #000'>" + linkDate + "</div></div>";
                htmlString += tmpString;
            }

            // add dateEvents & blockEvents to string
            if (foundSomething) {
                String detailColor = " color: #880088; ";

                if (allEvents.size() > 0) {
                    htmlString += "<div style=\"padding-top: 10px;\">";

                    for (SchoolEvent event : allEvents) {

                        String chan = "";
                        String time = "";
                        String deets = "";
                        String color = "";
                        if (AppSettings.sharedSettings().isDarkModeOn()) color = "color: #ffcc33; border: 1px solid #333; background-color: rgba(0,0,0,0.5); ";
                        else color = "color: #0000cc; border: 1px solid #ccc; background-color: rgba(220,220,220,0.5); ";
                        String title = TextUtils.htmlEncode(String.valueOf(event.title));

                        if ((event.category != null) && (event.category.length() > 0))
                            chan = "<div style=\"text-align: right;padding-left: 10px; font-size: smaller; " + detailColor + "\"><em>[" + TextUtils.htmlEncode(event.category) + "]</em></div>";
                        if ((event.color != null) && (event.color.length() > 0)) {
                            if (AppSettings.sharedSettings().isDarkModeOn()) color = "color: #ffffff; ";
                            else color = "color: #000000; ";
                            int c = Color.parseColor(event.color);
                            color += "border: 1px solid " + event.color + "; background-color: rgba(" + Color.red(c) + "," + Color.green(c) + "," + Color.blue(c) + ",0.5);";
                        }
                        if ((event.detail != null) && (event.detail.length() > 0))
                            deets = "<div style=\"text-align: right; font-size: smaller; " + detailColor + "\"><em>" + TextUtils.htmlEncode(event.detail) + "</em></div>";
                        if ((event.time != null) && (event.time.length() > 0) && (!event.time.equals("0:00")) && (!event.time.equals("00:00")))
                            time = "<div style=\"text-align: right; padding-left: 10px; floatx: right;display: inline-block; font-size: smaller; " + detailColor + "\"><em>@ " + HGACoreUtils.timeString24to12(event.time) + "</em></div>";


                        htmlString += "<div style=\"padding: 5px; padding-left: 10px; padding-rightx: 10px; margin: 5px; " + color + " clear: both; border-radius: 16px;-webkit-box-shadow: 0px 1px 10px -3px rgba(0,0,0,0.4); \">" + title + time +  chan + deets + "</div>";
                    }
                    htmlString += "</div>";
                }

                if (blockEvents.size() > 0) {
                    htmlString += "<ul style='list-style-type: circle;'>";
                    for (i = 0; i < blockEvents.size(); i++) {
                        String ev = blockEvents.get(i);
                        if (ev.trim().isEmpty() == false) {
                            htmlString += "<li>" + ev + "</li>";
                        }
                    }
                    htmlString += "</ul>";
                }
                if (reminderEvents.size() > 0) {
                }
            }

            // Advances the same object that date() stored as currentDate.
            workingDate.add(Calendar.DATE, 1);
        }

        // Recomputes the per-day state for the Calendar that was displayed before the loop began.
        date(startingDate);
        return htmlString;
    }

}
