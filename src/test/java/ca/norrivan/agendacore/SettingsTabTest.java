/*
 * Robolectric tests that start the app and drive the settings module. They cover switching
 * settings pages with the page icons and Back, and editing class names, colours and activity rows,
 * checking both what lands in the default SharedPreferences and what the calendar's day page then
 * shows. They also cover the separate tabbed settings activity and the file transfer to and from a
 * companion app through the public Downloads folder. The helpers form one path: AppHarness.launch
 * gives the main view, tab and settings switch modules, row and type find and edit a labelled row,
 * and dayPage and block read the result back. Each UI action is followed by AppHarness.settle so
 * fragment transactions and posted work finish before asserting. Tests that change shared
 * singletons (the school profile, the shared calendar, the default locale) put them back in
 * finally blocks.
 */
package ca.norrivan.agendacore;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings tab, TabbedConfig and the transfer to and from the companion app, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPackageMonitor.class)
public class SettingsTabTest {

    /**
     * The same default preferences the app writes to, so asserting on a key checks what the UI
     * actually stored; several tests also seed keys here before launch so the app reads them on
     * start.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Taps the bottom tab of the named module. */
    private static void tab(SchoolAppView main, String module) {
        // The bar's item id is the module's position in moduleNames, so indexOf turns the name
        // into the id; a name not in the list gives -1.
        main.moduleTabBar.setSelectedItemId(main.moduleNames.indexOf(module));
        // Settling here lets the tab switch's fragment work finish, so callers can read the
        // module's fragments right away.
        AppHarness.settle();
    }

    /**
     * The settings module's configPageFragments are used by the tests as: 0 classes, 1 mornings, 2
     * lunch, 3 afternoons and 4 the general settings page.
     */
    private static ModuleConfig settings(SchoolAppView main) {
        tab(main, "HG.config");
        return main.cfgModule;
    }

    /** The row of a settings page whose label reads this text. */
    private static ViewGroup row(FragmentModule page, String label) {
        // Rows sit in the first child of the page's root view, and a labelled row is a ViewGroup
        // whose first child is its label.
        ViewGroup rows = (ViewGroup) ((ViewGroup) page.getView()).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Children that are not groups, such as the alternate-schedule checkbox, or whose
            // first child is not a TextView are passed over; the first exact label match is
            // returned.
            if (row instanceof ViewGroup && ((ViewGroup) row).getChildAt(0) instanceof TextView
                    && label.equals(((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString())) {
                return (ViewGroup) row;
            }
        }
        // Failing with the label names the missing row instead of giving a cast or null error
        // later.
        throw new AssertionError("no row " + label);
    }

    /** Types into the row's field and presses the keyboard's Done. */
    private static void type(ViewGroup row, String text) {
        // The row's edit field is taken to be its last child, whatever sits between it and the
        // label.
        EditText field = (EditText) row.getChildAt(row.getChildCount() - 1);
        field.setText(text);
        // The tests assert on preferences right after this call without settling, so the value is
        // taken to be saved by this editor action rather than by the text change alone.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** A school day after today: a weekday, not the stand-in's PD day (today + 3). */
    private static Calendar schoolDay() {
        // Starts from today and moves forward one day per pass, so the result is never today
        // itself.
        Calendar day = Calendar.getInstance();
        for (int offset = 1; ; offset++) {
            day.add(Calendar.DATE, 1);
            int weekday = day.get(Calendar.DAY_OF_WEEK);
            // Skips weekends and the third day ahead. Example: if today is Friday, offset 1 is
            // Saturday, 2 Sunday, 3 Monday (skipped), 4 Tuesday, which is returned. Among any five
            // offsets past the third there is a weekday, so the loop always ends.
            if (offset != 3 && weekday != Calendar.SATURDAY && weekday != Calendar.SUNDAY) {
                return day;
            }
        }
    }

    /** Opens the calendar tab on that day; the day page. */
    private static DayView dayPage(SchoolAppView main, Calendar day) {
        // The shared calendar is moved before the tab opens, so the calendar module builds its
        // first page for that day and entry 0 of calendarPageFragments is that day's page.
        PCoreFlexCalendar.sharedCalendar().date(day);
        tab(main, "HG.calendar");
        return (DayView) SchoolAppView.calendarModule.calendarPageFragments.get(0);
    }

    /**
     * Looks for an exact match among the day page's zone labels; every text passed is gathered so
     * a failure shows everything the page displayed.
     */
    private static TextView block(DayView page, String text) {
        List<String> shown = new ArrayList<String>();
        for (Object label : page.zoneLabels) {
            shown.add(((TextView) label).getText().toString());
            if (((TextView) label).getText().toString().equals(text)) {
                return (TextView) label;
            }
        }
        throw new AssertionError(text + " not in " + shown);
    }

    private static AlertDialog dialog() {
        // The cast assumes the newest dialog Robolectric has seen is an AlertDialog; after a
        // dialog closes, the one beneath it becomes the latest again.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void pageIconsShowTheirPagesAndBackReturnsToThePageBefore() throws Exception {
        // The settings tab opens on its first page, the classes.
        SchoolAppView main = AppHarness.launch().get();
        ModuleConfig config = settings(main);
        assertTrue(config.configPageFragments.get(0).isVisible());

        // The morning icon swaps the visible page to entry 1, and the selected icon takes the dark
        // notch background while the others take the empty one.
        config.pageIconAM.performClick();
        AppHarness.settle();
        assertTrue(config.configPageFragments.get(1).isVisible());
        assertFalse(config.configPageFragments.get(0).isVisible());
        assertEquals(R.drawable.tabiconnotchdark, shadowOf(config.pageIconAM.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.tabiconnotchnone, shadowOf(config.pageIconClass.getBackground()).getCreatedFromResId());

        // Back first undoes the page switch, restoring the classes page.
        main.onBackPressed();
        AppHarness.settle();
        assertTrue(config.configPageFragments.get(0).isVisible());
        assertFalse(config.configPageFragments.get(1).isVisible());
        // The first page shown left nothing to go back to: the next Back leaves the tab.
        main.onBackPressed();
        AppHarness.settle();
        assertFalse(config.isVisible());
        // Leaving settings with Back lands on the calendar module.
        assertTrue(SchoolAppView.calendarModule.isVisible());
    }

    @Test
    public void renamedAndRecolouredClassShowsOnTheDayPageOfTheCurrentStudent() throws Exception {
        // Setting the current student before launch makes the class keys carry the suffix
        // _STUDENT2.
        prefs().edit().putInt("CurrentStudent", 2).commit();
        SchoolAppView main = AppHarness.launch().get();
        FragmentModule classes = settings(main).configPageFragments.get(0);

        ViewGroup block1 = row(classes, "Block 1");
        type(block1, "Chemistry");
        ((Spinner) block1.getChildAt(1)).setSelection(3);
        AppHarness.settle();
        // The spinner position is stored as a string, "3", under the name key plus "color"; the
        // plain CLASS1 key, used when no student is chosen, stays absent.
        assertEquals("Chemistry", prefs().getString("CLASS1_STUDENT2", ""));
        assertEquals("3", prefs().getString("CLASS1_STUDENT2color", ""));
        assertFalse(prefs().contains("CLASS1"));

        TextView shown = block(dayPage(main, schoolDay()), "Chemistry");
        // The block's background is the palette colour at the stored index with alpha 102 of 255,
        // that is 40% opacity over the same red, green and blue.
        int colour = HGACoreUtils.colorArray[3];
        assertEquals(Color.argb(102, Color.red(colour), Color.green(colour), Color.blue(colour)),
                ((ColorDrawable) shown.getBackground()).getColor());
    }

    @Test
    public void courseLinkedInTheClassEditorShowsOnTheInfoPage() throws Exception {
        SchoolAppView main = AppHarness.launch().get();
        FragmentModule classes = settings(main).configPageFragments.get(0);

        // Clicking the row's label, its child 0, opens the full class editor dialog instead of the
        // inline field.
        row(classes, "Block 1").getChildAt(0).performClick();
        AppHarness.settle();
        AlertDialog editor = dialog();
        ((EditText) editor.findViewById(R.id.classname)).setText("English");
        ((Spinner) editor.findViewById(R.id.colors)).setSelection(5);
        AppHarness.settle();
        // The pick is kept under the class's colour key, as a row's spinner keeps it.
        assertEquals("5", prefs().getString("CLASS1color", ""));
        // The course search button opens a second dialog on top of the editor.
        editor.findViewById(R.id.searchCoursesButton).performClick();
        AppHarness.settle();

        AlertDialog selector = dialog();
        ((EditText) selector.findViewById(R.id.searchtext)).setText("Chen");
        selector.findViewById(R.id.searchButton).performClick();
        AppHarness.settle();
        ListView results = (ListView) selector.findViewById(R.id.resultsList);
        int english = -1;
        // Scans every result and keeps the last whose text starts with the course title line; if
        // none matches, english stays -1.
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            if (results.getAdapter().getItem(i).toString().startsWith("English 10\n")) {
                english = i;
            }
        }
        // Picking a result closes the selector and leaves the editor as the latest dialog, now
        // filled with that course.
        results.performItemClick(results.getChildAt(english), english, english);
        AppHarness.settle();

        editor = dialog();
        assertTrue(editor.isShowing());
        assertEquals("English", ((EditText) editor.findViewById(R.id.classname)).getText().toString());
        // The editor's WebView is loaded with the course details, which must carry the teacher's
        // name and the course code.
        String details = shadowOf((WebView) editor.findViewById(R.id.detailHtml)).getLastLoadData().data;
        assertTrue(details, details.contains("Ms. Chen") && details.contains("ENG10"));
        editor.findViewById(R.id.dialogButtonOK).performClick();
        AppHarness.settle();
        // OK saves the typed name, keeps the colour already stored by the spinner, and writes the
        // integer 1 under the class name plus "-COURSE".
        assertEquals("English", prefs().getString("CLASS1", ""));
        assertEquals("5", prefs().getString("CLASS1color", ""));
        assertEquals(1, prefs().getInt("English-COURSE", 0));
        // The Block 1 row's text field, its child 3, shows the new name after the editor closes.
        assertEquals("English", ((EditText) row(classes, "Block 1").getChildAt(3)).getText().toString());

        block(dayPage(main, schoolDay()), "English");
        // The class panel of that block, opened on its Info page (as DayView.notesView adds it).
        TabbedNotes panel = new TabbedNotes();
        panel.className = "English";
        panel.preference = 3;
        main.getFragmentManager().beginTransaction().add(R.id.module_container, panel).commit();
        AppHarness.settle();
        // The Info page's WebView shows the linked course's teacher.
        String info = shadowOf((WebView) panel.fragmentClassInfo.getView().findViewById(R.id.infoHtml)).getLastLoadData().data;
        assertTrue(info, info.contains("Ms. Chen"));
    }

    @Test
    public void morningLunchAndAfternoonActivitiesShowInTheirBlocks() throws Exception {
        SchoolAppView main = AppHarness.launch().get();
        ModuleConfig config = settings(main);
        Calendar day = schoolDay();
        // The weekday name in the default locale, which labels the activity rows and forms the
        // keys "AM-", "LUNCH-" and "PM-" plus that name.
        String weekday = new SimpleDateFormat("EEEE").format(day.getTime());

        // Each page icon must be tapped and settled before its page has a view for row to search.
        config.pageIconAM.performClick();
        AppHarness.settle();
        type(row(config.configPageFragments.get(1), weekday), "Drama club");
        config.pageIconLunch.performClick();
        AppHarness.settle();
        type(row(config.configPageFragments.get(2), weekday), "Chess");
        config.pageIconPM.performClick();
        AppHarness.settle();
        type(row(config.configPageFragments.get(3), weekday), "Soccer");
        assertEquals("Drama club", prefs().getString("AM-" + weekday, ""));
        assertEquals("Chess", prefs().getString("LUNCH-" + weekday, ""));
        assertEquals("Soccer", prefs().getString("PM-" + weekday, ""));

        DayView page = dayPage(main, day);
        block(page, "Drama club");
        block(page, "Chess");
        block(page, "Soccer");

        // In French too; and a class in a lunch block keeps its block name before the lunch entry.
        PCoreFlexCalendar calendar = PCoreFlexCalendar.sharedCalendar();
        // Marking Block 2 as a lunch block makes the calendar attach the lunch activity to that
        // block.
        calendar.currentTimetable.put("lunchblocks", new JSONArray().put("Block 2"));
        Locale before = Locale.getDefault();
        // The entries were saved under a weekday name formatted before the switch; the calendar
        // must still find them while French is the default.
        Locale.setDefault(Locale.FRENCH);
        try {
            calendar.date(day);
            assertTrue(calendar.blocks.toString(), calendar.blocks.containsValue("Drama club"));
            // A lunch entry in a lunch block keeps the block name in front, giving "Block 2Chess",
            // and blocksPrefixed puts the block name in front once more.
            assertTrue(calendar.blocks.toString(), calendar.blocks.containsValue("Block 2Chess"));
            for (String zone : calendar.blocks.keySet()) {
                if ("Block 2Chess".equals(calendar.blocks.get(zone))) {
                    assertEquals("Block 2Block 2Chess", calendar.blocksPrefixed.get(zone));
                }
            }
        } finally {
            // Restoring the locale, the timetable entry and the calendar's lunchBlocks keeps the
            // lunch block and the French locale out of later tests.
            Locale.setDefault(before);
            calendar.currentTimetable.remove("lunchblocks");
            calendar.lunchBlocks.clear();
        }
    }

    @Test
    public void timetableGivesSemesterSectionsAltScheduleCheckboxAndScheduleDayFields() throws Exception {
        SchoolAppView main = AppHarness.launch().get();
        PCoreSchoolProfile profile = PCoreSchoolProfile.sharedSchoolProfile();
        // The profile's timetable is kept so the finally block can put it back.
        String original = profile.timetableJSON;
        // One day type, titled Day A, with one morning block, enough for loadDayTypes to accept
        // the timetable.
        String day = "{\"title\":\"Day A\",\"blocks\":[{\"class\":\"AM\",\"start\":\"8:00\",\"end\":\"8:30\"}]}";
        // A timetable as the school's server sends it (PCoreSchoolProfile's update).
        profile.timetableJSON = "{\"timetable2018\":{\"altschedule\":\"Late Start\",\"daytypes\":{\"A\":" + day + "},"
                + "\"extracurricular\":{\"scheduleday\":{\"A\":{},\"B\":{}}},"
                + "\"semesters\":{\"semester1\":{\"blocknames\":[\"Block 1\",\"Block 2\"]},"
                + "\"semester2\":{\"starts\":\"2027-02-01\",\"blocknames\":[\"Block 5\",\"Block 6\"]},\"semester3\":null}}}";
        try {
            // Reloading day types makes the calendar and profile read the new timetable before the
            // settings page builds its rows.
            PCoreFlexCalendar.sharedCalendar().loadDayTypes();
            ModuleConfig config = settings(main);
            FragmentModule classes = config.configPageFragments.get(0);
            ViewGroup rows = (ViewGroup) ((ViewGroup) classes.getView()).getChildAt(0);
            List<String> labels = new ArrayList<String>();
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                // The checkbox, a section's title (under its two lines) or a row's block name.
                labels.add(row instanceof TextView ? ((TextView) row).getText().toString()
                        : ((TextView) ((ViewGroup) row).getChildAt(((LinearLayout) row).getOrientation() == LinearLayout.VERTICAL ? 2 : 0)).getText().toString());
            }
            // The alt-schedule name becomes a checkbox at the top, each semester with block names
            // gets a section title followed by its block rows, and the null semester3 adds
            // nothing.
            assertEquals(Arrays.asList("Late Start", "Semester 1", "Block 1", "Block 2", "Semester 2", "Block 5", "Block 6"), labels);
            ((CheckBox) rows.getChildAt(0)).performClick();
            assertTrue(prefs().getBoolean("usingAltSchedule", false));
            type(row(classes, "Block 5"), "Art");
            // Block 5, the first block of the second semester, is stored under the key CLASS201.
            assertEquals("Art", prefs().getString("CLASS201", ""));

            config.pageIconAM.performClick();
            AppHarness.settle();
            // The morning page keeps its weekday rows, such as Friday, and adds one row for each
            // schedule day, such as B, keyed the same way as "AM-B".
            row(config.configPageFragments.get(1), "Friday");
            type(row(config.configPageFragments.get(1), "B"), "Band practice");
            assertEquals("Band practice", prefs().getString("AM-B", ""));

            // The settings page's morning-activity row of the first schedule day, edited with Ok.
            config.pageIconSettings.performClick();
            AppHarness.settle();
            FragmentConfigSettings settings = (FragmentConfigSettings) config.configPageFragments.get(4);
            // Position 5 of the settings list is the first schedule day's morning row; the call is
            // made directly with null views, and it opens a dialog whose input field is then
            // filled.
            settings.onItemClick(null, null, 5, 0);
            settings.input.setText("Robotics");
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppHarness.settle();
            // The value is stored under "AM-" plus the first entry of timetableXCDayList.
            assertEquals("Robotics", prefs().getString("AM-" + profile.timetableXCDayList.get(0), ""));
        } finally {
            // Putting back the timetable, clearing both flags and reloading day types returns the
            // profile and calendar to their usual state for later tests.
            profile.timetableJSON = original;
            profile.hasAltSchedule = profile.timetableXCDays = false;
            PCoreFlexCalendar.sharedCalendar().loadDayTypes();
        }
    }

    @Test
    public void pagesShowAgainAfterTheActivityIsRecreated() throws Exception {
        ActivityController<SchoolAppView> controller = AppHarness.launch();
        settings(controller.get()).pageIconAM.performClick();
        AppHarness.settle();
        // Recreating the activity destroys the fragments seen so far, leaving only what the
        // fragment manager restores.
        controller.recreate();
        AppHarness.settle();
        SchoolAppView main = controller.get();
        tab(main, "HG.config");
        // The settings screen that the manager restored.
        ModuleConfig config = (ModuleConfig) main.getFragmentManager().findFragmentByTag("HG.config");
        config.pageIconLunch.performClick();
        AppHarness.settle();
        // Gathers every visible fragment in the page container, so a restored page still showing
        // next to the new one would be caught.
        List<Fragment> shown = new ArrayList<Fragment>();
        for (Fragment page : main.getFragmentManager().getFragments()) {
            if (page.getId() == R.id.config_page_container && page.isVisible()) {
                shown.add(page);
            }
        }
        // Only the lunch page of the restored module's own list is visible after its icon is
        // tapped.
        assertEquals(Arrays.asList(config.configPageFragments.get(2)), shown);
    }

    @Test
    public void darkModeTurnsTheDayPageDark() throws Exception {
        SchoolAppView main = AppHarness.launch().get();
        ModuleConfig config = settings(main);
        config.pageIconSettings.performClick();
        AppHarness.settle();

        // The always-dark option saves DarkModeAlways when clicked, without a settle.
        config.configPageFragments.get(4).getView().findViewById(R.id.darkModeAlways).performClick();
        assertTrue(prefs().getBoolean("DarkModeAlways", false));
        // The day page's info HTML must start with the profile's htmlBody prefix once dark mode is
        // on.
        String html = shadowOf((WebView) dayPage(main, schoolDay()).getView().findViewById(R.id.dayInfo)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.startsWith(PCoreSchoolProfile.htmlBody()));
    }

    @Test
    public void displaySettingsReachTheTagsThePanelAndTheLandscapePage() throws Exception {
        ActivityController<SchoolAppView> controller = AppHarness.launch();
        SchoolAppView main = controller.get();
        ModuleConfig config = settings(main);
        config.pageIconSettings.performClick();
        AppHarness.settle();
        View page = config.configPageFragments.get(4).getView();
        // Without the companion app there is nothing to transfer to.
        assertEquals(View.GONE, page.findViewById(R.id.transferToMSD).getVisibility());

        // Each option is clicked once, turning it from its default.
        for (int id : new int[] {R.id.showNotesTag, R.id.showTodosTag, R.id.showPhotosTag, R.id.classInfoNotes, R.id.landscape30,
                R.id.showBlockTimes, R.id.showBlockNames}) {
            page.findViewById(id).performClick();
        }
        assertTrue(prefs().getBoolean("ShowNotesTag", false) && prefs().getBoolean("ShowTodosTag", false) && prefs().getBoolean("ShowPhotosTag", false));
        // The class-info option stores InfoPreference as 1 and the landscape option stores
        // LandscapePreference as 99.
        assertEquals(1, prefs().getInt("InfoPreference", 0));
        assertEquals(99, prefs().getInt("LandscapePreference", 0));

        // Block 1 with a note, an open to-do and a photo note shows the three tags, after its block
        // name, and no times.
        prefs().edit().putString("Block 1-NOTES", "Bring a lab coat").commit();
        new TodoProvider(main, "").addTask("Lab report", "Block 1", false);
        new File(main.getExternalFilesDir(null), "NorrivanDemo_Block 1_PHOTONOTE_20260105_101500_1.jpg").createNewFile();
        DayView day = dayPage(main, schoolDay());
        // The label text is the block name twice, then a space and the three tag characters in the
        // order notes, to-dos, photos.
        TextView label = block(day, "Block 1Block 1 \uD83D\uDCDD\u2611\uFE0F\uD83D\uDCF7");
        // The start-time label at the same index as the block label is empty.
        assertEquals("", ((TextView) day.zoneStarts.get(day.zoneLabels.indexOf(label))).getText().toString());
        // No preference is set on this panel, so it opens on the page InfoPreference chooses, the
        // notes.
        TabbedNotes panel = new TabbedNotes();
        panel.className = "Block 1";
        main.getFragmentManager().beginTransaction().add(R.id.module_container, panel).commit();
        AppHarness.settle();
        assertTrue(panel.fragmentClassNotes.isVisible());

        // Switching to landscape and applying the change makes the calendar pick the month view
        // per LandscapePreference.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        AppHarness.settle();
        assertTrue(SchoolAppView.calendarModule.selectedPageFragment instanceof MonthView);
    }

    @Test
    public void tabbedConfigShowsFourTabsAndItsCloseIconFinishesIt() throws Exception {
        // The app is launched first so the app state that TabbedConfig uses exists before it
        // starts.
        AppHarness.launch();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TabbedConfig.class)
                .putExtra("APPCOLOR", Color.BLUE).putExtra("APPNAME", "Norrivan Demo School");
        // setup runs the activity through create, start and resume, so its action bar tabs exist.
        TabbedConfig config = Robolectric.buildActivity(TabbedConfig.class, intent).setup().get();
        AppHarness.settle();

        ActionBar bar = config.getActionBar();
        List<String> tabs = new ArrayList<String>();
        for (int i = 0; i < bar.getTabCount(); i++) {
            tabs.add(bar.getTabAt(i).getText().toString());
        }
        assertEquals(Arrays.asList("Classes", "Mornings", "Lunch", "Afternoons"), tabs);
        row(config.fragmentClassTab, "Block 1");
        // Selecting the Lunch tab removes the class tab's fragment and attaches the lunch fragment
        // with its weekday rows.
        bar.selectTab(bar.getTabAt(2));
        AppHarness.settle();
        assertFalse(config.fragmentClassTab.isAdded());
        row(config.fragmentLunchTab, "Monday");

        // The action bar's home item finishes the activity.
        shadowOf(config).clickMenuItem(android.R.id.home);
        assertTrue(config.isFinishing());
    }

    private static File download(String name) {
        // Transfer files live in the public Downloads folder, which the companion app also reads.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(download(name).toPath()), "UTF-8");
    }

    private static void write(String name, String text) throws Exception {
        // Parent folders are created first because that folder may not exist yet.
        download(name).getParentFile().mkdirs();
        Files.write(download(name).toPath(), text.getBytes("UTF-8"));
    }

    @Test
    public void transferOutWritesTheFourFilesAndLaunchesTheCompanionApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registering a launcher activity for the companion package makes the app treat the
        // companion as installed, which shows the transfer button.
        ComponentName companion = new ComponentName("ca.norrivan.hgschoolapp", "ca.norrivan.hgschoolapp.Start");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(companion);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(companion,
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        prefs().edit().putString("Channels", "[Band, Choir]").putString("Block 1-NOTES", "Bring a lab coat")
                .putString("CLASS1", "Chemistry").putString("AM-Monday", "Drama club").commit();
        SchoolAppView main = AppHarness.launch().get();
        new TodoProvider(main, "").addTask("Read chapter 3", "Chemistry", false);
        // A small real JPEG in the app's external files folder, named with the class name, serves
        // as the class's photo note.
        Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(main.getExternalFilesDir(null), "NorrivanDemo_Chemistry_PHOTONOTE_20260105_101500_1.jpg"))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ModuleConfig config = settings(main);
        config.pageIconSettings.performClick();
        AppHarness.settle();
        View transfer = config.configPageFragments.get(4).getView().findViewById(R.id.transferToMSD);
        assertEquals(View.VISIBLE, transfer.getVisibility());

        // Without the storage permission it only asks for it.
        transfer.performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Without the permission, no transfer file is written.
        assertFalse(download("myschoolday_xfer_channels.json").exists());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        transfer.performClick();
        AppHarness.settle();
        // The Channels preference, stored as "[Band, Choir]", is written out as a JSON array of
        // strings.
        assertEquals("[\"Band\",\"Choir\"]", read("myschoolday_xfer_channels.json"));
        JSONObject todo = new JSONArray(read("myschoolday_xfer_todo.json")).getJSONObject(0);
        assertEquals("Read chapter 3", todo.getString("title"));
        assertEquals("Chemistry", todo.getString("course"));
        assertEquals("{\"Block 1-NOTES\":\"Bring a lab coat\"}", read("myschoolday_xfer_notes.json"));
        JSONObject classes = new JSONObject(read("myschoolday_xfer_classes.json"));
        // Class settings are grouped per student index, "0" holding the unsuffixed keys, and each
        // student's name is kept under its own key.
        assertEquals("Chemistry", classes.getJSONObject("0").getString("CLASS1"));
        assertEquals("Drama club", classes.getJSONObject("0").getString("AM-Monday"));
        assertEquals("Student1", classes.getString("Student1"));
        // The photo note went to the gallery under its own name.
        assertEquals("NorrivanDemo_Chemistry_PHOTONOTE_20260105_101500_1.jpg", shadowOf(app.getContentResolver())
                .getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));

        // After writing the files, the app launches the companion with the extra "myschoolday:"
        // set to "import".
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(companion, started.getComponent());
        assertEquals("import", started.getStringExtra("myschoolday:"));
    }

    @Test
    public void transferInImportsEachToDoOnceAndKeepsTheChannelsAlreadyChosen() throws Exception {
        // An already chosen channel, to check that the import merges instead of replacing it.
        prefs().edit().putString("Channels", "[Band]").commit();
        AppHarness.launch();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        write("myschoolday_xfer_todo.json", "[{\"checked\":false,\"title\":\"Essay\",\"todo_id\":7,\"course\":\"History\"}]");
        write("myschoolday_xfer_notes.json", "{\"History-NOTES\":\"MLA format\"}");
        write("myschoolday_xfer_channels.json", "[\"Choir\"]");
        JSONObject classes = new JSONObject();
        // Entries "0" to "4" hold each student's classes, with the colour given as a number, and
        // Student1 to Student4 hold the names.
        for (int student = 0; student < 5; student++) {
            classes.put(String.valueOf(student), new JSONObject().put("CLASS2", "History").put("CLASS2color", 4));
        }
        for (int student = 1; student < 5; student++) {
            classes.put("Student" + student, "Student" + student);
        }
        write("myschoolday_xfer_classes.json", classes.toString());

        // The companion's launch intent reaches this app's launcher.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("myschoolday:", "import");
        // The companion's intent starts the school selector, and follow carries the run through to
        // the main view it opens.
        ActivityController<SchoolAppView> controller = AppHarness.follow(Robolectric.buildActivity(SchoolSelector.class, intent).setup().get());
        ShadowAlertDialog done = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Transfer complete!", done.getTitle().toString());
        // The dialog lists each kind of data that was imported.
        assertEquals("Transferred: \n\n- To Do items\n- Notes\n- Channels\n- Class names\n", done.getMessage().toString());
        assertEquals("MLA format", prefs().getString("History-NOTES", ""));
        // Entry "3" is stored with the suffix _STUDENT3, and its numeric colour 4 is saved as the
        // string "4".
        assertEquals("History", prefs().getString("CLASS2_STUDENT3", ""));
        assertEquals("4", prefs().getString("CLASS2_STUDENT3color", ""));
        // The imported Choir is appended after the existing Band, with no duplicates.
        assertEquals("[Band, Choir]", prefs().getString("Channels", ""));

        // Pausing and resuming runs the main view's resume work again; the to-do must still appear
        // just once.
        controller.pause().resume();
        AppHarness.settle();
        ArrayList<TodoItem> todos = new TodoProvider(RuntimeEnvironment.getApplication(), "").findAll();
        assertEquals(1, todos.size());
        assertEquals("Essay", todos.get(0).title);
    }
}
