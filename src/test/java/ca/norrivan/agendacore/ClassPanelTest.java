package ca.norrivan.agendacore;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ActivityChooserModel;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ShareActionProvider;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The class panel (a tap on a block of the day page) and the all to-dos quick action. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPackageMonitor.class)
public class ClassPanelTest {

    /**
     * Kept so a test can recreate the activity; main must be fetched again afterwards.
     */
    private ActivityController<SchoolAppView> controller;
    private SchoolAppView main;
    /**
     * The first of the calendar's page fragments, the day page whose zoneLabels hold one label per
     * block.
     */
    private DayView day;

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** From the launcher to the day page, past the first-run privacy notice, on a school day (of that weekday, if given). */
    private void start(int weekday) throws Exception {
        // Clicking the overlay layout's first child dismisses the notice before any block is
        // touched.
        controller = AppHarness.launch();
        main = controller.get();
        ((ViewGroup) main.findViewById(R.id.overlayLayout)).getChildAt(0).performClick();
        day = (DayView) SchoolAppView.calendarModule.calendarPageFragments.get(0);
        PCoreFlexCalendar calendar = PCoreFlexCalendar.sharedCalendar();
        // The shared calendar is pointed at the page's date so isSpecialDay answers for the day
        // shown.
        calendar.date(day.currentDate);
        // At most 30 steps forward; weekday 0 accepts any day, otherwise the loop also waits for
        // that Calendar weekday, and after 30 steps it stops without failing.
        for (int i = 0; i < 30 && (calendar.isSpecialDay() || (weekday > 0 && day.currentDate.get(Calendar.DAY_OF_WEEK) != weekday)); i++) {
            day.nextDay(null);
        }
        AppHarness.settle();
    }

    /** What the block of zone Zn shows. */
    private String block(int zone) {
        // Zones are numbered from 1 while zoneLabels is indexed from 0, so Z2 is element 1.
        return ((TextView) day.zoneLabels.get(zone - 1)).getText().toString();
    }

    /** A finger on the block of zone Zn, a moment after the last touch, lifted at once or held for a long press. */
    private void press(int zone, boolean hold) {
        // The one-second wait lets the previous gesture's timers expire before this press begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View block = (View) day.zoneLabels.get(zone - 1);
        int[] at = new int[2];
        block.getLocationOnScreen(at);
        // The label's centre in screen coordinates, sent to the decor view so the whole hierarchy
        // routes the touch as for a real finger.
        float x = at[0] + block.getWidth() / 2f, y = at[1] + block.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View screen = main.getWindow().getDecorView();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (hold) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        screen.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        AppHarness.settle();
    }

    /** A finger moved across a row from fromX to toX: a tap when both are the same. */
    private static void swipe(View row, float fromX, float toX) {
        // All three events share one timestamp. From 310 to 5 is a 305 px left move, which task
        // rows take as delete; 100 to 100 is a tap, which toggles.
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, toX, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, 10, 0));
        AppHarness.settle();
    }

    /** The row of a task list with this title. */
    private static View row(ListView list, String title) {
        // Only rows laid out as list children are searched, so the task must be on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.tv)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The next day and back, as two swipes: the day page draws its blocks again. */
    private void redraw() {
        // Leaving the day and coming back rebuilds the block labels, so tags from newly saved
        // notes, tasks or events show up.
        day.nextDay(null);
        day.prevDay(null);
        AppHarness.settle();
    }

    private TabbedNotes panel() {
        // Searches the framework fragment manager; null means the panel has been closed.
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (f instanceof TabbedNotes) {
                return (TabbedNotes) f;
            }
        }
        return null;
    }

    /** The text of the share action's intent. */
    private String shared() {
        // The intent held by the default share history's chooser model, which the panel fills with
        // the current notes, tasks or course details.
        return ActivityChooserModel.get(main, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME).getIntent().getStringExtra(Intent.EXTRA_TEXT);
    }

    private void click(View view) {
        view.performClick();
        AppHarness.settle();
    }

    private static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    /** "title:checked" for every task of the class, as stored in `tasks`. */
    private List<String> tasks(String className) {
        List<String> found = new ArrayList<String>();
        for (TodoItem item : new TodoProvider(main, className).findAll()) {
            found.add(item.title + ":" + item.checked);
        }
        return found;
    }

    @Test
    public void tapOpensTheClassPanelOnThePreferredTabAndItsIconsAndCloseButtonWork() throws Exception {
        // InfoPreference 1 makes the tap open the panel on the notes page, as asserted below.
        prefs().edit().putInt("InfoPreference", 1).commit();
        start(0);
        // The block label holds the class name before any tag is added.
        String className = block(5);

        press(5, false);
        TabbedNotes panel = panel();
        assertEquals(className, ((TextView) panel.getView().findViewById(R.id.notesTitle)).getText().toString());
        assertTrue(panel.fragmentClassNotes.isVisible());

        // Each selector icon swaps which page is visible in the panel.
        click(panel.getView().findViewById(R.id.notesSelectorTodo));
        assertTrue(panel.fragmentClassTodos.isVisible());
        assertFalse(panel.fragmentClassNotes.isVisible());

        click(panel.getView().findViewById(R.id.notesCloseButton));
        // Closing removes the panel, and its to-dos page is no longer added either.
        assertNull(panel());
        assertFalse(panel.fragmentClassTodos.isAdded());
    }

    @Test
    public void notesAreKeptSharedReloadedAndTaggedOnTheBlock() throws Exception {
        // ShowNotesTag makes a block with notes carry a tag after its name.
        prefs().edit().putInt("InfoPreference", 1).putBoolean("ShowNotesTag", true).commit();
        start(0);
        String className = block(2);
        press(2, false);

        ((EditText) panel().getView().findViewById(R.id.notesFragText)).setText("Read chapter 4");
        // Typing alone saves the text under the key made of the class name and -NOTES; there is no
        // save step.
        assertEquals("Read chapter 4", prefs().getString(className + "-NOTES", ""));
        // Once notes exist, the options menu has the share item, and its intent carries the note
        // text.
        assertNotNull(shadowOf(main).getOptionsMenu().findItem(R.id.menu_share));
        Intent share = ActivityChooserModel.get(main, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME).getIntent();
        assertEquals("Read chapter 4", share.getStringExtra(Intent.EXTRA_TEXT));

        click(panel().getView().findViewById(R.id.notesCloseButton));
        redraw();
        // After a redraw the label is the class name, a space and the notes tag.
        assertEquals(className + " \uD83D\uDCDD", block(2));
        press(2, false);
        // Opening the panel again reloads the saved text into the field.
        assertEquals("Read chapter 4", ((EditText) panel().getView().findViewById(R.id.notesFragText)).getText().toString());
    }

    @Test
    public void todosAreAddedToggledAndDeletedAndOpenOnesTagTheBlock() throws Exception {
        prefs().edit().putBoolean("ShowTodosTag", true).commit();
        start(0);
        String className = block(2);
        press(2, false);
        View page = panel().fragmentClassTodos.getView();
        EditText entry = (EditText) page.findViewById(R.id.newItemf);
        ListView list = (ListView) page.findViewById(R.id.taskListf);

        entry.setText("Worksheet");
        // The keyboard's Done action adds the typed text as a task, like the add button below.
        entry.onEditorAction(EditorInfo.IME_ACTION_DONE);
        entry.setText("Lab report");
        click(page.findViewById(R.id.addButtonf));
        assertEquals(Arrays.asList("Worksheet:false", "Lab report:false"), tasks(className));

        // A tap toggles the row's checked state.
        swipe(row(list, "Worksheet"), 100, 100);
        assertEquals(Arrays.asList("Worksheet:true", "Lab report:false"), tasks(className));
        redraw();
        // Lab report is still open, so the label carries the to-do tag.
        assertEquals(className + " \u2611\uFE0F", block(2));

        // A left swipe asks before deleting, with "Delete task:" as the dialog title.
        swipe(row(list, "Lab report"), 310, 5);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete task:", title(ask));
        click(ask.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(Arrays.asList("Worksheet:true"), tasks(className));
        redraw();
        // Only a checked task is left, so the to-do tag is gone.
        assertEquals(className, block(2));

        // A hardware Enter adds once, an empty field nothing, and the share action lists the tasks.
        entry.setText("Quiz");
        // Enter is sent as a key down and key up, then Done is tried again on the same field.
        entry.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        entry.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        entry.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(Arrays.asList("Worksheet:true", "Quiz:false"), tasks(className));
        // The shared text lists every task title, checked or not, each followed by a newline.
        assertEquals("Worksheet\nQuiz\n", shared());
        AppHarness.settle();
        swipe(row(list, "Quiz"), 310, 5);
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // Deleting Quiz updates the shared text at once.
        assertEquals("Worksheet\n", shared());
    }

    @Test
    public void allTodosQuickActionListsEveryClassWithToggleAndDelete() throws Exception {
        start(0);
        new TodoProvider(main, "Block 1").addTask("Essay", false);
        new TodoProvider(main, "Block 2").addTask("Quiz review", false);

        click(SchoolAppView.calendarModule.getView().findViewById(R.id.buttonQuick3));
        AllTodos overlay = (AllTodos) ModuleCalendar.popupFragment;
        ListView list = (ListView) overlay.getView().findViewById(R.id.taskListf);
        // One row per task across both classes.
        assertEquals(2, list.getChildCount());

        swipe(row(list, "Essay"), 100, 100);
        assertEquals(Arrays.asList("Essay:true"), tasks("Block 1"));
        swipe(row(list, "Quiz review"), 310, 5);
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // Deleting the only task of Block 2 leaves its store empty.
        assertEquals(Arrays.asList(), tasks("Block 2"));
    }

    @Test
    public void photoAddStartsTheCameraAndTheGridShowsOpensAndDeletesTheCapture() throws Exception {
        prefs().edit().putInt("InfoPreference", 2).commit();
        // A camera activity is registered with an IMAGE_CAPTURE filter in the DEFAULT category,
        // which an implicit activity intent needs in order to resolve.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, capturing);
        start(0);
        String className = block(2);
        press(2, false);
        View page = panel().fragmentClassPhotos.getView();
        GridView grid = (GridView) page.findViewById(R.id.gridview);

        // The add button on the photos page starts the capture with an output Uri.
        click(page.findViewById(R.id.addButtonf));
        Intent capture = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("ca.norrivan.agendacore.provider", output.getAuthority());
        // The start copied the handbook there too; the capture is the one photo note.
        File[] files = main.getExternalFilesDir(null).listFiles((dir, name) -> name.contains("_PHOTONOTE_"));
        // Exactly one file matches the photo-note pattern, named from the school and the class of
        // the pressed block.
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().startsWith("NorrivanDemo_" + className + "_PHOTONOTE_"));

        // The camera writes the picture and returns.
        FileOutputStream out = new FileOutputStream(files[0]);
        // A small JPEG written to the file plays the camera's part before the result comes back.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The result carries no data intent; the grid then shows the one photo.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        AppHarness.settle();
        assertEquals(1, grid.getAdapter().getCount());

        // A click on item 0 opens ImageViewer with the file's absolute path in the imagepath
        // extra.
        grid.performItemClick(null, 0, 0);
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(ImageViewer.class.getName(), viewer.getComponent().getClassName());
        assertEquals(files[0].getAbsolutePath(), viewer.getStringExtra("imagepath"));

        // A long click asks with the image's 1-based number; the negative button is the one that
        // deletes the file and empties the grid here.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete Image 1", String.valueOf(shadowOf(ask).getMessage()));
        click(ask.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertFalse(files[0].exists());
        assertEquals(0, grid.getAdapter().getCount());
    }

    @Test
    public void photoGridShowsMoreThanAHundredPhotos() throws Exception {
        prefs().edit().putInt("InfoPreference", 2).commit();
        start(0);
        String className = block(2);
        // 101 empty files named like photo notes, each with its own index suffix.
        for (int i = 0; i < 101; i++) {
            new File(main.getExternalFilesDir(null), "NorrivanDemo_" + className + "_PHOTONOTE_20260105_1015" + i + ".jpg").createNewFile();
        }
        press(2, false);
        // All 101 are counted, so the grid has no limit at 100.
        assertEquals(101, ((GridView) panel().fragmentClassPhotos.getView().findViewById(R.id.gridview)).getAdapter().getCount());
    }

    @Test
    public void panelShowsItsOwnPagesAfterTheActivityIsRecreated() throws Exception {
        prefs().edit().putInt("InfoPreference", 1).commit();
        start(0);
        press(2, false);
        // The panel is restored with the recreated activity, and the stale main reference is
        // replaced.
        controller.recreate();
        AppHarness.settle();
        main = controller.get();
        TabbedNotes panel = panel();
        click(panel.getView().findViewById(R.id.notesSelectorTodo));
        List<Fragment> shown = new ArrayList<Fragment>();
        // After switching to to-dos, only that page may be visible in notes_container, so pages
        // from before the recreation must not show beside it.
        for (Fragment page : main.getFragmentManager().getFragments()) {
            if (page.getId() == R.id.notes_container && page.isVisible()) {
                shown.add(page);
            }
        }
        assertEquals(Arrays.asList(panel.fragmentClassTodos), shown);
    }

    @Test
    public void infoPageShowsTheLinkedCourseWithOnlyTheContactLinesItHas() throws Exception {
        start(0);
        String className = block(2);
        // As the class editor of the settings tab saves a picked course (English 10).
        prefs().edit().putInt(className + "-COURSE", 1).commit();
        // The course number saved under the class name and -COURSE links the class to that
        // course's details.
        press(2, false);
        click(panel().getView().findViewById(R.id.notesSelectorInfo));

        WebView info = (WebView) panel().fragmentClassInfo.getView().findViewById(R.id.infoHtml);
        String html = shadowOf(info).getLastLoadData().data;
        for (String shown : new String[] {"English 10", "ENG10", "Ms. Chen", "Room 204", "Reading, writing and speaking.",
                "chen@norrivan-demo.example", "555-0104", "https://eng.norrivan-demo.example"}) {
            // Name, code, teacher, room, description and each contact line the course has must all
            // appear.
            assertTrue(shown, html.contains(shown));
        }
        // The course has no social link, so its heading is left out.
        assertFalse(html, html.contains(main.getString(R.string.str_ci_social)));
        // The share text carries the course details, including the teacher.
        assertTrue(shared(), shared().contains("Ms. Chen"));
    }

    @Test
    public void longPressOpensRemindersWhereBlockEventsAreSavedShownAndDeleted() throws Exception {
        // Tuesday is needed because the block choices come from the Tuesday event list.
        start(Calendar.TUESDAY);
        String className = block(2);
        // Block events are saved per date and zone, as yyyy-MM-dd.EVENT.Z2 for the second block.
        String key = new SimpleDateFormat("yyyy-MM-dd").format(day.currentDate.getTime()) + ".EVENT.Z2";

        // A long press opens the panel on the reminders page.
        press(2, true);
        FragmentClassReminders reminders = panel().fragmentClassReminder;
        assertTrue(reminders.isVisible());
        View page = reminders.getView();
        Spinner events = (Spinner) page.findViewById(R.id.eventSpinner);
        List<Object> choices = new ArrayList<Object>();
        for (int i = 0; i < events.getCount(); i++) {
            choices.add(events.getItemAtPosition(i));
        }
        // Column Z2 of eventlist_tuesday.csv, then the standard choices.
        assertEquals(Arrays.asList("Ms. Chen: ", "Mr. Dubois: Sectionals", "Assignment"), choices.subList(0, 3));

        events.setSelection(1);
        click(page.findViewById(R.id.saveEventButton));
        // The chosen entry's text is saved under the key, and a dialog confirms it.
        assertEquals("Mr. Dubois: Sectionals", prefs().getString(key, ""));
        assertEquals("Event Saved", title(ShadowAlertDialog.getLatestAlertDialog()));
        redraw();
        // After a redraw the label shows the class, a bullet and the event.
        assertEquals(className + " \u2022 Mr. Dubois: Sectionals", block(2));

        ((EditText) page.findViewById(R.id.eventUserEntered)).setText("Permission slip");
        // Typed text is saved in place of the spinner's choice, which is still on entry 1.
        click(page.findViewById(R.id.saveEventButton));
        assertEquals("Permission slip", prefs().getString(key, ""));

        ((EditText) page.findViewById(R.id.eventUserEntered)).setText("");
        // An empty field and the none entry remove the key, with exactly one new dialog confirming
        // it.
        events.setSelection(choices.indexOf("-- NONE --"));
        int shown = ShadowDialog.getShownDialogs().size();
        click(page.findViewById(R.id.saveEventButton));
        assertFalse(prefs().contains(key));
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertEquals("Event Deleted", title(ShadowAlertDialog.getLatestAlertDialog()));

        // A panel opened with no block key keeps its event under Z1.
        click(panel().getView().findViewById(R.id.notesCloseButton));
        // A panel added directly with a class name and preference 4, and no block key.
        TabbedNotes panel = new TabbedNotes();
        panel.className = className;
        panel.preference = 4;
        main.getFragmentManager().beginTransaction().add(R.id.module_container, panel).commit();
        AppHarness.settle();
        page = panel.fragmentClassReminder.getView();
        ((EditText) page.findViewById(R.id.eventUserEntered)).setText("Permission slip");
        click(page.findViewById(R.id.saveEventButton));
        // Same date, saved under Z1.
        assertEquals("Permission slip", prefs().getString(key.replace("Z2", "Z1"), ""));
    }

    @Test
    public void reminderButtonOpensTheCalendarEditorOrSaysThereIsNone() throws Exception {
        start(0);
        String className = block(2);
        press(2, true);
        View button = panel().fragmentClassReminder.getView().findViewById(R.id.addReminderButton);

        click(button);
        // An edit intent on the Events content URI, with the class as title and a begin time on
        // the shown day at hour 8.
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, edit.getData());
        assertEquals(className, edit.getStringExtra(CalendarContract.Events.TITLE));
        Calendar begin = Calendar.getInstance();
        begin.setTimeInMillis(edit.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(day.currentDate.get(Calendar.DAY_OF_YEAR), begin.get(Calendar.DAY_OF_YEAR));
        assertEquals(8, begin.get(Calendar.HOUR_OF_DAY));

        // checkActivities(true) makes startActivity fail when nothing resolves, so the second
        // click reaches the message about calendar settings.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(button);
        assertEquals("Unable to add reminder - check calendar settings", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }
}
