/*
 * Drives the calendar tab of the launched app through Robolectric. Each test starts the app with
 * AppHarness and acts by synthetic touches, clicks and dialog buttons. It then reads back header
 * text, row children, WebView load data and the default SharedPreferences. Tests that change the
 * harness school's calendar days snapshot them as a JSON string first and put them back in
 * finally, because that object outlives a single launch; the photo-note tests restore the default
 * TimeZone the same way. Every touch helper funnels into drag, which idles the main looper so
 * posted work runs before the assertions.
 */
package ca.norrivan.agendacore;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The calendar tab: its day, week and month pages, overlays and quick actions, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTabTest {

    private static SharedPreferences prefs() {
        // The same default store the app reads, so a value committed here before a launch is what
        // the app starts with, as the class colour and student tests rely on.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The stand-in's day types and events, by days from today. */
    private static JSONObject days() throws Exception {
        // Returns the live object, not a parsed copy, so put() on it changes the days the next
        // launch receives; keys are offsets from today as strings, e.g. "1" for tomorrow.
        return AppHarness.server().school("NorrivanDemo").getJSONObject("calendar").getJSONObject("days");
    }

    private static void restoreDays(String saved) throws Exception {
        // Replaces the whole days object with a fresh parse of the snapshot, which also undoes
        // edits made inside nested day objects such as "0".
        AppHarness.server().school("NorrivanDemo").getJSONObject("calendar").put("days", new JSONObject(saved));
    }

    private static void idle() {
        // Runs everything queued on the main looper without advancing the clock, so work posted by
        // clicks and dialog buttons finishes before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger from (x1,y1) to (x2,y2) in the given time; a long hold first when hold is set. */
    private static void drag(View v, float x1, float y1, float x2, float y2, long ms, boolean hold) {
        // All events share downTime t, but MOVE and UP times count from now, taken after the
        // optional hold, so the hold does not eat into ms.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        if (hold) {
            // One second of stillness after ACTION_DOWN outlasts the long-press timeout, so the
            // view's long-press handling fires before any movement.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        long now = SystemClock.uptimeMillis();
        // Four intermediate MOVE events at fifths of the path and time; for swipe with dx -300, x
        // passes 340, 280, 220, 160 and the finger lifts at 100.
        for (int i = 1; i <= 4; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, now + ms * i / 5, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, now + ms, MotionEvent.ACTION_UP, x2, y2, 0));
        // Advances the clock past the gesture plus half a second so fling animations and delayed
        // runnables complete before the caller reads state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms + 500));
    }

    private static void swipe(View v, float dx, float dy) {
        // A 50 ms drag from (400,400); dx -300 is the leftward swipe the tests use to go forward a
        // day, week or month, and +300 goes back.
        drag(v, 400, 400, 400 + dx, 400 + dy, 50, false);
    }

    private static void tap(View v, float x, float y) {
        // No distance and 10 ms between down and up, so it is taken as a tap.
        drag(v, x, y, x, y, 10, false);
    }

    private static void hold(View v, float x, float y) {
        // Same point with the one-second hold, so the view sees a long press.
        drag(v, x, y, x, y, 10, true);
    }

    private static String header(SchoolAppView main) {
        // The tests compare this text with the bare day of month from day(), so the header is
        // expected to show only that number.
        return ((TextView) main.findViewById(R.id.header_portrait_date)).getText().toString();
    }

    private static String day(Calendar date) {
        // No zero padding, e.g. "7", matching the header text asserted.
        return String.valueOf(date.get(Calendar.DAY_OF_MONTH));
    }

    private static Calendar fromToday(int days) {
        // Calendar.add carries across month and year ends, so fromToday(1) on the last day of a
        // month gives the 1st of the next.
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DATE, days);
        return date;
    }

    /** The content of the overlay on the calendar tab, or null when none is open. */
    private static String overlay(SchoolAppView main) {
        // The popup container is always in the layout; only its popupLayout child comes and goes,
        // so its absence is what "closed" means here.
        ViewGroup popup = (ViewGroup) main.findViewById(R.id.calendar_page_popup);
        View layout = popup.findViewById(R.id.popupLayout);
        if (layout == null) {
            return null;
        }
        // The HTML last passed to loadDataWithBaseURL on the content WebView, i.e. the page
        // exactly as the app built it.
        return shadowOf((WebView) layout.findViewById(R.id.popupContent)).getLastLoadDataWithBaseURL().data;
    }

    /** Taps a quick button set to the given action. */
    private static void quick(SchoolAppView main, int action) {
        // The action number is written into the button's tag right before the click, so this one
        // button can run any action, whatever it was set to.
        ImageView button = (ImageView) main.findViewById(R.id.buttonQuick4);
        button.setTag(action);
        button.performClick();
        // Settling lets the overlay, dialog or started activity from the action finish before
        // callers look for it.
        AppHarness.settle();
    }

    /** A Day A with an event, for the stand-in's data of the launch that follows. */
    private static JSONObject dayAWithScienceFair() throws Exception {
        // The event has its own colour and a 24-hour time; the tests look for its title in the day
        // pills, the week cell and the overlay.
        JSONObject event = new JSONObject().put("title", "Science fair").put("color", "#2E7D32").put("time", "10:00");
        return new JSONObject().put("daytype", "A").put("events", new JSONArray().put(event));
    }

    @Test
    public void dayPageShowsTheDayAndFollowsSwipesAndTheHeader() throws Exception {
        // Snapshot first, so finally can put the original days back for later tests in the same
        // JVM.
        String saved = days().toString();
        days().put("1", dayAWithScienceFair());
        // Class 1 colour set to palette index 5; the class cell's background is later checked
        // against HGACoreUtils.colorArray[5].
        prefs().edit().putString("CLASS1color", "5").commit();
        try {
            SchoolAppView main = AppHarness.launch().get();
            View header = main.findViewById(R.id.module_calendar_header);
            // A long press on the header opens the date picker, while a plain tap on it later
            // returns to today.
            hold(header, 50, 20);
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            Calendar tomorrow = fromToday(1);
            picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
            // Confirming the picker moves the day page to tomorrow, whose day type and event were
            // set above.
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();

            assertEquals(day(tomorrow), header(main));
            assertEquals("Day A", ((TextView) main.findViewById(R.id.dayType)).getText().toString());
            ViewGroup blocks = (ViewGroup) main.findViewById(R.id.dayblocksLayout);
            // Rows and their dividers: the second block's row holds start, end, divider, class.
            ViewGroup row = (ViewGroup) blocks.getChildAt(2);
            // The time texts are trimmed before comparing, and the end time is expected with a
            // leading em dash (U+2014).
            assertEquals("8:30", ((TextView) row.getChildAt(0)).getText().toString().trim());
            assertEquals("\u20149:45", ((TextView) row.getChildAt(1)).getText().toString().trim());
            assertEquals("Block 1", ((TextView) row.getChildAt(3)).getText().toString());
            int colour = HGACoreUtils.colorArray[5];
            // The class cell keeps the palette colour's red, green and blue but uses alpha 102 of
            // 255, so it is drawn as a translucent tint.
            assertEquals(Color.argb(102, Color.red(colour), Color.green(colour), Color.blue(colour)), ((ColorDrawable) row.getChildAt(3).getBackground()).getColor());
            // The day's events are rendered as HTML into the dayInfo WebView, so the event title
            // is searched for in that load data.
            String pills = shadowOf((WebView) main.findViewById(R.id.dayInfo)).getLastLoadDataWithBaseURL().data;
            assertTrue(pills, pills.contains("Science fair"));
            assertNotNull(((ImageView) main.findViewById(R.id.DayLogoView)).getDrawable());

            View page = main.findViewById(R.id.RelativeLayout1);
            // From tomorrow a left swipe goes to the day after, offset 2.
            swipe(page, -300, 0);
            assertEquals(day(fromToday(2)), header(main));
            // Two right swipes step back from offset 2 to today.
            swipe(page, 300, 0);
            swipe(page, 300, 0);
            assertEquals(day(fromToday(0)), header(main));
            // Moves a day away from today again, so the header tap that follows has something to
            // undo.
            swipe(page, -300, 0);
            tap(header, 50, 20);
            assertEquals(day(Calendar.getInstance()), header(main));

            // A downward drag of 300 px opens the pull-down panel rather than changing the day.
            swipe(page, 0, 300);
            assertEquals(View.VISIBLE, main.findViewById(R.id.pulldownLayout).getVisibility());
        } finally {
            restoreDays(saved);
        }
    }

    @Test
    public void dayDetailOpensFromTheDayInfoAndThePullDownAndCloses() throws Exception {
        SchoolAppView main = AppHarness.launch().get();
        // The header tap puts the page on today, whose detail is expected to list the Spirit Day
        // event.
        tap(main.findViewById(R.id.module_calendar_header), 50, 20);
        tap(main.findViewById(R.id.dayInfo), 20, 20);
        PCoreFlexCalendar calendar = PCoreFlexCalendar.sharedCalendar();
        String detail = overlay(main);
        assertTrue(detail, detail.contains("Spirit Day") && detail.contains("Wear school colours"));
        // The popup title is the shared calendar's dateString, so the overlay describes the date
        // the calendar singleton holds.
        assertEquals(calendar.dateString, ((TextView) main.findViewById(R.id.calendar_page_popup).findViewById(R.id.popupTitle)).getText().toString());
        main.findViewById(R.id.calendar_page_popup).findViewById(R.id.popupCloseButton).performClick();
        assertNull(overlay(main));

        // pulldown3 opens the same overlay, and Back is expected to close it rather than leave the
        // activity.
        main.findViewById(R.id.pulldown3).performClick();
        assertNotNull(overlay(main));
        main.onBackPressed();
        assertNull(overlay(main));
    }

    @Test
    public void localEventIsSavedShownAndDeletedByALongLeftSwipe() throws Exception {
        SchoolAppView main = AppHarness.launch().get();
        main.findViewById(R.id.pulldown4).performClick();
        // pulldown4 opens the local event dialog while the day has no local events yet.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.localEvent)).setText("Study group");
        ((Spinner) dialog.findViewById(R.id.eventColor)).setSelection(3);
        // Idling lets the spinner's selection callback run before the time picker is set.
        idle();
        ((TimePicker) dialog.findViewById(R.id.timePickerLE)).setHour(15);
        ((TimePicker) dialog.findViewById(R.id.timePickerLE)).setMinute(30);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Local events are saved per date as a JSON array under yyyy-MM-dd.LOCALEVENTS, for the
        // shared calendar's current date.
        String key = new SimpleDateFormat("yyyy-MM-dd").format(PCoreFlexCalendar.sharedCalendar().currentDate.getTime()) + ".LOCALEVENTS";
        JSONObject saved = new JSONArray(prefs().getString(key, "[]")).getJSONObject(0);
        assertEquals("Study group", saved.getString("title"));
        // Saved in 24-hour form, so 3:30 in the afternoon is "15:30".
        assertEquals("15:30", saved.getString("time"));
        // The mask drops the alpha byte of the palette int, and %06X pads to six upper-case hex
        // digits, giving #RRGGBB.
        assertEquals(String.format("#%06X", 0xFFFFFF & HGACoreUtils.colorArray[3]), saved.getString("color"));
        String pills = shadowOf((WebView) main.findViewById(R.id.dayInfo)).getLastLoadDataWithBaseURL().data;
        assertTrue(pills, pills.contains("Study group"));

        // With one event on the day, the same pull-down entry now opens a list of that day's
        // events.
        main.findViewById(R.id.pulldown4).performClick();
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.event_list);
        assertEquals(1, list.getAdapter().getCount());
        // getView with no convertView builds a fresh row, and the drags below are sent straight to
        // it.
        View row = list.getAdapter().getView(0, null, list);
        // A short drag only slides the row back; a long one deletes the event.
        drag(row, 500, 20, 300, 20, 100, false);
        // A 200 px drag from x 500 leaves the event in place; the 350 px drag next empties the
        // stored array to "[]".
        assertTrue(prefs().getString(key, "[]").contains("Study group"));
        drag(row, 500, 20, 150, 20, 100, false);
        assertEquals("[]", prefs().getString(key, "[]"));
    }

    private static ModuleCalendar calendarTab() {
        // The calendar module is held in a static field of SchoolAppView, set by the launch.
        return SchoolAppView.calendarModule;
    }

    @Test
    @Config(qualifiers = "land")
    public void weekPagesShowEachDayOpenItsDetailAndMoveByAWeek() throws Exception {
        // The week pages show today's week, or the next one on a Sunday.
        Calendar monday = Calendar.getInstance();
        int weekday = monday.get(Calendar.DAY_OF_WEEK);
        // Sunday moves forward one day; any other weekday moves back to Monday, e.g. Thursday (5)
        // adds 2 - 5 = -3.
        monday.add(Calendar.DATE, weekday == Calendar.SUNDAY ? 1 : Calendar.MONDAY - weekday);
        // Whole days from now to that Monday; rounding absorbs a daylight-saving hour, and the
        // result keys the days object like the other offsets.
        long offset = Math.round((monday.getTimeInMillis() - System.currentTimeMillis()) / 86400000.0);
        String saved = days().toString();
        days().put(String.valueOf(offset), dayAWithScienceFair());
        try {
            SchoolAppView main = AppHarness.launch().get();
            tap(main.findViewById(R.id.module_calendar_header), 50, 20);
            // The five-day and seven-day pages must show the same Monday title, event and first
            // block.
            for (int id : new int[] {R.id.calendarSelector5Day, R.id.calendarSelector7Day}) {
                main.findViewById(id).performClick();
                idle();
                View week = calendarTab().selectedPageFragment.getView();
                String title = ((TextView) week.findViewById(R.id.Monday)).getText().toString();
                // Monday's title joins the short weekday, day of month and day type, e.g. "Mon-12
                // (Day A)".
                assertEquals("Mon-" + day(monday) + " (Day A)", title);
                assertEquals("Science fair", ((TextView) week.findViewById(R.id.MondayEv)).getText().toString());
                // The first block's label is child 1 of the weekMonday column.
                assertEquals("Block 1", ((TextView) ((ViewGroup) week.findViewById(R.id.weekMonday)).getChildAt(1)).getText().toString());
            }
            View week = calendarTab().selectedPageFragment.getView();
            // A tap on Monday's event text opens that day's detail in the overlay.
            week.findViewById(R.id.MondayEv).performClick();
            assertTrue(overlay(main), overlay(main).contains("Science fair"));
            main.onBackPressed();
            // The Saturday column belongs to the week shown.
            week.findViewById(R.id.Saturday).performClick();
            // After the Saturday click and Back, Monday's heading still names the same Monday;
            // only the text before the first space is compared.
            main.onBackPressed();
            assertEquals("Mon-" + day(monday), ((TextView) week.findViewById(R.id.Monday)).getText().toString().split(" ")[0]);

            // A left swipe on the week page moves it forward by seven days.
            swipe(week, -300, 0);
            Calendar next = (Calendar) monday.clone();
            next.add(Calendar.DATE, 7);
            assertEquals("Mon-" + day(next), ((TextView) week.findViewById(R.id.Monday)).getText().toString().split(" ")[0]);
        } finally {
            restoreDays(saved);
        }
    }

    @Test
    public void eventTimesReadInTwelveHoursAndTheBusyRingKeepsItsCssInAnyLocale() throws Exception {
        // Noon stays 12 with PM, and hour 0 reads as 12 AM, not 0.
        assertEquals("12:30 PM", HGACoreUtils.timeString24to12("12:30"));
        assertEquals("12:15 AM", HGACoreUtils.timeString24to12("0:15"));
        AppHarness.launch();
        Locale before = Locale.getDefault();
        // French formatting writes decimals with a comma, which would turn the expected 0.698039
        // into 0,698039; the ring's CSS must keep the point.
        Locale.setDefault(Locale.FRANCE);
        try {
            String ring = HGACoreUtils.busyHTML();
            assertTrue(ring, ring.contains(",0.698039)"));
        } finally {
            // Restored in finally so later tests format numbers with the original locale.
            Locale.setDefault(before);
        }
    }

    /** The month cell showing the given day of the month. */
    private static TextView cell(View month, int dayOfMonth) {
        ViewGroup cells = (ViewGroup) month.findViewById(R.id.MonthViewLayout);
        for (int i = 0; i < cells.getChildCount(); i++) {
            TextView cell = (TextView) cells.getChildAt(i);
            // Only visible cells count, and the text must begin with the number and a space, so 1
            // cannot match a cell for 11 or 21.
            if (cell.getVisibility() == View.VISIBLE && cell.getText().toString().startsWith(dayOfMonth + " ")) {
                return cell;
            }
        }
        throw new AssertionError("no cell " + dayOfMonth);
    }

    @Test
    @Config(qualifiers = "land")
    public void monthPageFromTheLandscapePreferenceShowsDaysSelectsAndMoves() throws Exception {
        // With LandscapePreference at 99 before launch, the landscape tab is expected to open on
        // MonthView, as asserted next.
        prefs().edit().putInt("LandscapePreference", 99).commit();
        SchoolAppView main = AppHarness.launch().get();
        tap(main.findViewById(R.id.module_calendar_header), 50, 20);
        assertTrue(calendarTab().selectedPageFragment instanceof MonthView);
        View month = calendarTab().selectedPageFragment.getView();
        Calendar today = Calendar.getInstance();
        TextView todayCell = cell(month, today.get(Calendar.DAY_OF_MONTH));
        assertTrue(todayCell.getText().toString(), todayCell.getText().toString().contains("Spirit Day"));
        // Today is drawn in the school colour (#1565C0), its label in white on it.
        assertEquals(Color.argb(179, 0x15, 0x65, 0xC0), ((ColorDrawable) todayCell.getBackground()).getColor());
        // Alpha 179 of 255 in the background above; the label text is white on it.
        assertEquals(Color.WHITE, todayCell.getCurrentTextColor());

        // Another day of the same month: the 1st, or the 2nd when today is the 1st.
        int other = today.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1;
        TextView otherCell = cell(month, other);
        // A tap just inside the cell selects that day in the header, and a hold at the same spot
        // opens its detail overlay.
        tap(month, otherCell.getLeft() + 5, otherCell.getTop() + 5);
        assertEquals(String.valueOf(other), header(main));
        hold(month, otherCell.getLeft() + 5, otherCell.getTop() + 5);
        assertNotNull(overlay(main));
        main.onBackPressed();

        // A left swipe moves to the next month, whose full name the month header shows in the
        // default locale.
        swipe(month, -300, 0);
        Calendar next = Calendar.getInstance();
        next.set(Calendar.DATE, 1);
        next.add(Calendar.MONTH, 1);
        assertEquals(next.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()),
                ((TextView) main.findViewById(R.id.header_portrait_month)).getText().toString());
    }

    @Test
    public void upcomingGoLinkMovesTheDateAndTheTabListsTheSameWithoutLinks() throws Exception {
        SchoolAppView main = AppHarness.launch().get();
        // buttonQuick2, as set at launch, opens the upcoming-events list in the overlay.
        main.findViewById(R.id.buttonQuick2).performClick();
        String html = overlay(main);
        String link = "didtap://upcoming/" + new SimpleDateFormat("yyyy-MM-dd").format(fromToday(7).getTime());
        assertTrue(html, html.contains(link) && html.contains("Band concert"));
        // The headings are underlined in the school colour.
        assertTrue(html, html.contains("border-color: #1565C0;"));
        WebView web = (WebView) main.findViewById(R.id.calendar_page_popup).findViewById(R.id.popupContent);
        // Passing the link to the WebViewClient, as a tap in the page would, moves the day page to
        // that date and closes the overlay.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        assertEquals(day(fromToday(7)), header(main));
        assertNull(overlay(main));

        // Tab 2 is loaded through plain loadData, and its list has the same events with no didtap
        // links.
        main.moduleTabBar.setSelectedItemId(2);
        AppHarness.settle();
        WebView tab = (WebView) main.moduleFragments.get(2).getView().findViewById(R.id.webView);
        String list = shadowOf(tab).getLastLoadData().data;
        assertTrue(list, list.contains("Band concert") && !list.contains("didtap"));
    }

    @Test
    public void quickButtonChoiceIsKeptAndDrawn() throws Exception {
        SchoolAppView main = AppHarness.launch().get();
        ImageView button = (ImageView) main.findViewById(R.id.buttonQuick2);
        // Compared by identity: a different drawable object afterwards shows the icon was set
        // again.
        Object before = button.getDrawable();
        button.performLongClick();
        AppHarness.pick(main.getString(R.string.str_school_weather));
        // Weather is stored as 8; the default 1 differs from it, so a missing key would fail.
        assertEquals(8, prefs().getInt("QuickButton2", 1));
        assertFalse(before == button.getDrawable());

        // The fourth button starts empty: a tap opens the chooser.
        main.findViewById(R.id.buttonQuick4).performClick();
        AppHarness.pick(main.getString(R.string.str_qb_news));
        // The news choice is stored as 0; the default 90 is only a value the save must overwrite.
        assertEquals(0, prefs().getInt("QuickButton4", 90));
    }

    @Test
    public void chooserOffersWeatherOnlyWhenTheSchoolHasIt() throws Exception {
        SchoolAppView main = AppHarness.launch("Lakeside Secondary").get();
        // As on a fresh start: the profile, shared by this JVM's tests, has no weather but from a reply.
        PCoreSchoolProfile.sharedSchoolProfile().weather = "";
        main.findViewById(R.id.buttonQuick4).performClick();
        ListAdapter rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        // Without weather the chooser has eight rows, with the nothing entry last at index 7.
        assertEquals(8, rows.getCount());
        assertEquals(main.getString(R.string.str_qb_nothing), rows.getItem(7));
        // White labels, as the icons, on the dark dialog.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(Color.WHITE, ((TextView) rows.getView(7, null, list).findViewById(android.R.id.text1)).getCurrentTextColor());
        AppHarness.pick(main.getString(R.string.str_qb_nothing));
        // The nothing entry is stored as 98.
        assertEquals(98, prefs().getInt("QuickButton4", 90));
    }

    @Test
    public void quickActionsOpenTheirPages() throws Exception {
        SchoolAppView main = AppHarness.launch().get();
        // Actions 0 and 3 both open the overlay with a filter spinner whose first entry names the
        // feed: news, then notifications.
        quick(main, 0);
        Spinner filter = (Spinner) main.findViewById(R.id.calendar_page_popup).findViewById(R.id.popupSpinner);
        assertEquals(main.getString(R.string.str_News), filter.getAdapter().getItem(0));
        quick(main, 3);
        filter = (Spinner) main.findViewById(R.id.calendar_page_popup).findViewById(R.id.popupSpinner);
        assertEquals(main.getString(R.string.str_Notifications), filter.getAdapter().getItem(0));
        // Action 2 puts AllTodos in the static popup fragment slot; Back closes it before the next
        // action.
        quick(main, 2);
        assertTrue(ModuleCalendar.popupFragment instanceof AllTodos);
        main.onBackPressed();
        quick(main, 5);
        // Action 5 starts an activity whose data is the school's web address.
        assertEquals(Uri.parse("http://norrivan-demo.example"), shadowOf(main).getNextStartedActivity().getData());
        quick(main, 7);
        // Action 7 opens the student chooser, titled with the select-student string.
        assertEquals(main.getString(R.string.str_selectstudent), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
    }

    @Test
    public void switchingStudentLoadsTheirClassesAndNamesAreEdited() throws Exception {
        String saved = days().toString();
        // Today becomes a Day A so the day page draws class blocks whose names can be checked.
        days().getJSONObject("0").put("daytype", "A");
        // Block 1's class name set for student 2 only, so it appears only after switching.
        prefs().edit().putString("CLASS1_STUDENT2", "Chemistry").commit();
        try {
            SchoolAppView main = AppHarness.launch().get();
            quick(main, 7);
            AppHarness.pick("Student2");
            // The pick stores 2 as CurrentStudent and keeps the page on today.
            assertEquals(2, prefs().getInt("CurrentStudent", 0));
            assertEquals(day(Calendar.getInstance()), header(main));
            ViewGroup row = (ViewGroup) ((ViewGroup) main.findViewById(R.id.dayblocksLayout)).getChildAt(2);
            assertEquals("Chemistry", ((TextView) row.getChildAt(3)).getText().toString());

            quick(main, 7);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The chooser's positive button opens the names editor instead of picking a student.
            idle();
            AlertDialog names = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) names.findViewById(R.id.editStudent1)).setText("Ana");
            names.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals("Ana", prefs().getString("Student1", ""));
            // The renamed first student is expected to appear in the chooser under the new name.
            AppHarness.pick("Ana");
        } finally {
            restoreDays(saved);
        }
    }

    /** Sets the phone's clock to the given local time today, by its time zone. */
    private static void clockAt(int hour, int minute) {
        // Minutes since midnight UTC, 0 to 1439.
        long utcMinutes = (System.currentTimeMillis() / 60000) % 1440;
        // Offset that makes local time equal hour:minute, brought into 0..1439 because Java's %
        // keeps the sign of a negative difference.
        long shift = ((hour * 60 + minute - utcMinutes) % 1440 + 1440) % 1440;
        // Offsets beyond 12 hours are taken the other way; at 15:00 UTC a target of 10:20 gives
        // -280, then 1160, then -280 again, so the zone is GMT-04:40.
        if (shift > 720) {
            shift -= 1440;
        }
        // Changes the JVM-wide default zone; callers save and restore it in finally.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", shift < 0 ? "-" : "+", Math.abs(shift) / 60, Math.abs(shift) % 60)));
    }

    /** The camera request that the app started, if any. */
    private static Intent camera(SchoolAppView main) {
        // Takes started activities one by one, skipping others, until an image capture; the
        // intents read are consumed from the queue.
        for (Intent next = shadowOf(main).getNextStartedActivity(); next != null; next = shadowOf(main).getNextStartedActivity()) {
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(next.getAction())) {
                return next;
            }
        }
        return null;
    }

    @Test
    public void photoNoteStartsTheCameraForTheClassInSession() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        String saved = days().toString();
        // Today becomes a Day A, so a class is in session at the clock time set below.
        days().getJSONObject("0").put("daytype", "A");
        try {
            // 10:20 on a Day A: Block 2, from 9:50 to 11:05.
            clockAt(10, 20);
            SchoolAppView main = AppHarness.launch().get();
            // Granted after launch but before the action, so the permission explanation is
            // skipped.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // A resolvable camera activity is registered so the capture intent finds a handler.
            ResolveInfo camera = new ResolveInfo();
            camera.activityInfo = new ActivityInfo();
            camera.activityInfo.packageName = "com.example.camera";
            camera.activityInfo.name = "Camera";
            shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
            // Action 6 is the photo note.
            quick(main, 6);

            Intent intent = camera(main);
            assertNotNull(intent);
            Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // The output Uri goes through the app's own content provider authority.
            assertEquals("ca.norrivan.agendacore.provider", output.getAuthority());
            String name = output.getLastPathSegment();
            // The name begins with the school, the block in session and PHOTONOTE.
            assertTrue(name, name.startsWith("NorrivanDemo_Block 2_PHOTONOTE_"));
            // The file already exists before any camera runs, so the app creates it in the
            // external files directory.
            assertTrue(new File(main.getExternalFilesDir(null), name).exists());
        } finally {
            TimeZone.setDefault(zone);
            restoreDays(saved);
        }
    }

    @Test
    public void photoNoteWithoutPermissionOrOutsideAnyClassStartsNoCamera() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        String saved = days().toString();
        // Today's day type is set to PD, for which the test expects no class in session at 10:20.
        days().getJSONObject("0").put("daytype", "PD");
        try {
            clockAt(10, 20);
            SchoolAppView main = AppHarness.launch().get();
            // Without the camera permission it first explains, and asks.
            quick(main, 6);
            // The first press, without the permission, shows an explanation dialog rather than
            // starting the camera.
            assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().startsWith("Allowing the app"));
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // With the permission granted, the second press is expected to fail on finding a class
            // instead.
            quick(main, 6);
            assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().startsWith("Unable to find a class"));
            assertNull(camera(main));
        } finally {
            TimeZone.setDefault(zone);
            restoreDays(saved);
        }
    }

    @Test
    public void helpOpensInTheOverlay() throws Exception {
        SchoolAppView main = AppHarness.launch().get();
        // buttonQuick1, as set at launch, opens the help page in the overlay.
        main.findViewById(R.id.buttonQuick1).performClick();
        assertTrue(overlay(main), overlay(main).contains("swipe left or right to change the day"));
    }

    @Test
    public void weatherShowsCurrentConditionsForecastAndAlertsInTheOverlayAndItsTab() throws Exception {
        SchoolAppView main = AppHarness.launch().get();
        // Action 8 is the weather.
        quick(main, 8);
        // A page, whole past its colour codes and percent signs: no data URL to cut at a hash.
        String html = overlay(main);
        // Current conditions, the temperature as its own element's text, the forecast and the
        // alert must all appear.
        assertTrue(html, html.contains("Light Snow") && html.contains(">-3<") && html.contains("Snow in the morning.") && html.contains("Extreme cold warning"));

        // Tab 3 loads the same report with a base URL, and it must show the same temperature.
        main.moduleTabBar.setSelectedItemId(3);
        AppHarness.settle();
        WebView tab = (WebView) main.moduleFragments.get(3).getView().findViewById(R.id.webView);
        assertTrue(shadowOf(tab).getLastLoadDataWithBaseURL().data.contains(">-3<"));
    }

    @Test
    public void weatherShowsAWundergroundReport() throws Exception {
        // A school whose weather comes as a Wunderground report, shown in the same overlay.
        SchoolAppView main = AppHarness.launch("Cedar Middle School").get();
        quick(main, 8);
        assertTrue(overlay(main), overlay(main).contains("Cedar Falls") && overlay(main).contains("Rain in the afternoon."));
    }
}
