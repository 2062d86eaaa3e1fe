/*
 * Checks the app's syncs with the school API by launching the main screen, editing the server's
 * JSON for the school key "NorrivanDemo", and advancing the main looper an hour so the refresh
 * timer fires. Every test that edits the server data puts it back in a finally block, so later
 * tests see the original data. Results are read back from the profile, calendar and course
 * singletons, from default shared preferences, and from the channel event database. The last test
 * builds an older event database by hand to check that it is upgraded.
 */
package ca.norrivan.agendacore;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The syncs with the school's API, against its stand-in, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * These are the default preferences of the test application, where the syncs store values
     * under keys such as ProfileSchoolname, quicklinkslist and LastCalendarUpdateId.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The hourly timer of the main screen. */
    private static void anHourPasses() {
        // idleFor runs every main-looper task due within the next hour, which includes the main
        // screen's hourly timer, and settle follows for the work that timer leaves pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        AppHarness.settle();
    }

    @Test
    public void profileRefreshChangesFieldsAndKeepsThemForTheNextStart() throws Exception {
        AppHarness.launch();
        JSONObject profile = AppHarness.server().school("NorrivanDemo").getJSONObject("profile");
        // The timetable has one day type with no blocks and null semesters. It is later compared
        // as this exact string, so the stored profile must keep the server's text unchanged.
        String timetable = "{\"timetable2018\":{\"daytypes\":{\"A\":{\"title\":\"Day A\",\"blocks\":[]}},"
                + "\"semesters\":{\"semester1\":null,\"semester2\":null,\"semester3\":null}}}";
        profile.put("schoolname", "Norrivan Secondary").put("timetable", timetable);
        try {
            anHourPasses();
        } finally {
            profile.put("schoolname", "Norrivan Demo School").remove("timetable");
        }

        // The change is checked in three places: the in-memory singleton, the preference key, and
        // a profile built fresh from storage.
        assertEquals("Norrivan Secondary", PCoreSchoolProfile.sharedSchoolProfile().schoolname);
        assertEquals("Norrivan Secondary", prefs().getString("ProfileSchoolname", ""));
        // What the next start reads: the server's timetable, under the chosen school's key.
        assertEquals(timetable, new PCoreSchoolProfile(RuntimeEnvironment.getApplication(), "NorrivanDemo").timetableJSON);
    }

    @Test
    public void profileRefreshTakesAnOddLinkListAndAnEmptyReply() throws Exception {
        AppHarness.launch();
        JSONObject school = AppHarness.server().school("NorrivanDemo");
        JSONObject profile = school.getJSONObject("profile");
        Object links = profile.get("quicklinks");
        List<Throwable> crashes = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions from any thread, background sync threads included, are collected here instead
        // of ending the run. The previous handler is put back in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // The links arrive as a plain comma list rather than a JSON array: a title, a link,
            // and then a title with no link.
            profile.put("quicklinks", "Library,https://library.norrivan-demo.example,Gym");
            anHourPasses();
            // The second refresh gets an empty profile with none of its fields.
            school.put("profile", new JSONObject());
            anHourPasses();
            // The pause gives background threads time to finish and report into crashes before the
            // list is checked.
            Thread.sleep(200);
        } finally {
            // This undoes both edits by putting back the original profile object with its original
            // quicklinks.
            school.put("profile", profile.put("quicklinks", links));
            Thread.setDefaultUncaughtExceptionHandler(was);
        }
        assertEquals("[]", crashes.toString());
        // The odd list is still stored after the empty reply, so a field missing from a reply
        // leaves the stored value in place.
        assertEquals("Library,https://library.norrivan-demo.example,Gym", prefs().getString("quicklinkslist", ""));
    }

    @Test
    public void calendarUpdatesGiveTodayItsDayTypeAndBlocks() throws Exception {
        SchoolAppView main = AppHarness.launch().get();
        PCoreFlexCalendar calendar = PCoreFlexCalendar.sharedCalendar();
        // The day page shows the type of the day it shows (today, or tomorrow from 4 pm).
        calendar.date(calendar.currentDate);
        assertEquals(calendar.typeString, ((TextView) main.findViewById(R.id.dayType)).getText().toString());

        // This moves to the next weekday: a Saturday gets two days added and lands on Monday,
        // while a weekday is left as it is.
        Calendar day = Calendar.getInstance();
        while (day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            day.add(Calendar.DATE, 1);
        }
        calendar.date(day);
        assertTrue(calendar.typeString, Arrays.asList("Day A", "Day B").contains(calendar.typeString));
        // Day A starts with Block 1 after the morning, Day B with Block 3, both at 8:30 to 9:45.
        assertEquals(calendar.typeString.equals("Day A") ? "Block 1" : "Block 3", calendar.blocks.get("Z2"));
        // The trim allows for padding around the stored times.
        assertEquals("8:30", calendar.blockStart.get("Z2").trim());
        assertEquals("9:45", calendar.blockEnd.get("Z2").trim());
    }

    @Test
    public void calendarUpdatesApplyInTheOrderOfTheirIds() throws Exception {
        JSONObject calendar = AppHarness.server().school("NorrivanDemo").getJSONObject("calendar");
        // Two updates of a day past the daily ones: 9, then 10.
        calendar.put("updates", new JSONObject().put("9", new JSONArray().put(70).put("A")).put("10", new JSONArray().put(70).put("B")));
        try {
            AppHarness.launch();
        } finally {
            // The updates are removed right after the launch, so only the launch's own sync sees
            // them.
            calendar.remove("updates");
        }
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 70);
        PCoreFlexCalendar.sharedCalendar().date(day);
        assertEquals("Day B", PCoreFlexCalendar.sharedCalendar().typeString);
        // The stored id is the date 60 days from today in BASIC_ISO_DATE form (eight digits, year,
        // month and day), not either update key.
        assertEquals(LocalDate.now().plusDays(60).format(DateTimeFormatter.BASIC_ISO_DATE), prefs().getString("LastCalendarUpdateId", ""));
    }

    @Test
    public void closingTheMainScreenWhileItsCalendarUpdateRunsThrowsNothing() throws Exception {
        ActivityController<SchoolAppView> main = AppHarness.launch();
        // The stand-in holds its reply to the update that onPause starts until the screen is gone.
        synchronized (AppHarness.server().school("NorrivanDemo")) {
            main.pause().stop().destroy();
        }
        // The held reply is then released to a destroyed screen, and the test passes as long as
        // nothing is thrown.
        AppHarness.settle();
    }

    @Test
    public void subscribedChannelsEventsAppearOnTheirDate() throws Exception {
        // The channel list is stored as a bracketed string, and it subscribes only to Band.
        prefs().edit().putString("Channels", "[Band]").commit();
        AppHarness.launch();

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        PCoreFlexCalendar calendar = PCoreFlexCalendar.sharedCalendar();
        calendar.date(tomorrow);
        List<String> titles = new ArrayList<String>();
        for (SchoolEvent event : calendar.allEvents) {
            titles.add(event.title);
        }
        assertTrue(titles.toString(), titles.contains("Band sectionals"));
        // An event from a channel that is not subscribed must not appear on that day.
        assertFalse(titles.toString(), titles.contains("Basketball tournament"));
    }

    @Test
    public void channelEventStoreOfAnEarlierVersionIsUpgradedWithItsEvents() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Version 3 of the table adds the attachment and link columns. Each pass deletes the
        // database first, so the store upgraded by the previous pass does not carry over.
        for (int version : new int[] {2, 3}) {
            app.deleteDatabase("agenda_events");
            SQLiteDatabase old = app.openOrCreateDatabase("agenda_events", 0, null);
            old.execSQL("CREATE TABLE channelevents (id integer primary key, channel VARCHAR(255) not null, date VARCHAR(255) not null, time integer, block VARCHAR(255) not null, title text not null"
                    + (version == 3 ? ", attachment VARCHAR(255), link VARCHAR(255))" : ")"));
            old.execSQL("INSERT INTO channelevents (id, channel, date, time, block, title) VALUES (?, ?, ?, ?, ?, ?)",
                    new Object[] {7, "Band", "2026-12-16", 900, "", "Sectionals"});
            // setVersion writes SQLite's user_version, the number an open helper compares with its
            // own to decide whether to upgrade.
            old.setVersion(version);
            old.close();

            ChannelEvents events = new ChannelEvents(app, "NorrivanDemo");
            assertEquals("version " + version, 1, events.findAll().size());
            assertEquals("Sectionals", events.findAll().get(0).title);
            events.close();
        }
    }

    @Test
    public void courseCatalogueFindsCourseByTeacher() throws Exception {
        AppHarness.launch();

        // Each matching course is one string of four lines: name, code, teacher and room.
        String[] found = CourseInfo.sharedCourseInfo().getCourseList("Singh");
        assertTrue(Arrays.toString(found), Arrays.asList(found).contains("Mathematics 10\nMATH10\nMr. Singh\nRoom 112"));
        // Arrays.asList over the result equals this list of four Integers only if the result is an
        // Integer array, and the ids are compared in order.
        assertEquals(Arrays.asList(0, 0, 0, 2), Arrays.asList(CourseInfo.sharedCourseInfo().getCourseIds("Singh")));
    }
}
