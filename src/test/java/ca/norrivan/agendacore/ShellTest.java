/*
 * Drives the app's outer screens under Robolectric: picking a school through nested list dialogs,
 * the module tab bar with back and menu keys, the notices on first start, the hourly refresh,
 * pushes turned into notifications and message dialogs, and the help screens. Each test acts, then
 * idles the main looper or calls AppHarness.settle so that posted work and requests finish before
 * it checks anything. Results are read from the default shared preferences, the latest dialog,
 * fragment visibility by tag, and the shadows of WebViews and started intents. A test that changes
 * the server's school JSON puts the old values back in a finally block, so the change does not
 * outlast that test.
 */
package ca.norrivan.agendacore;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.onesignal.OneSignal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's outer jobs: the school selector, the tab shell, first-run notices, pushes and help. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /**
     * The app's default preferences. Tests seed Channels here before launch and read back
     * CURRENTSCHOOL, useragreement and LastCalendarUpdateId.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * The most recently shown dialog of any kind, cast to AlertDialog; if the last dialog is of
     * another class, the cast throws ClassCastException.
     */
    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Copies the adapter's items in order, so a list dialog can be compared with an expected list
     * of labels; an adapter with no rows gives an empty list.
     */
    private static List<Object> rows(AlertDialog dialog) {
        ListAdapter adapter = dialog.getListView().getAdapter();
        List<Object> rows = new ArrayList<Object>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(adapter.getItem(i));
        }
        return rows;
    }

    /**
     * Moves the shared calendar to today plus the given number of days and collects the titles of
     * its allEvents for that day. For example, 2 selects the day after tomorrow, and a negative
     * number goes into the past.
     */
    private static List<String> eventTitles(int daysFromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, daysFromToday);
        PCoreFlexCalendar calendar = PCoreFlexCalendar.sharedCalendar();
        calendar.date(day);
        List<String> titles = new ArrayList<String>();
        for (SchoolEvent event : calendar.allEvents) {
            titles.add(event.title);
        }
        return titles;
    }

    /** The text of a message dialog of the main screen. */
    private static String messageOf(AlertDialog dialog) {
        // The dialog's custom view must be a WebView, or the cast fails; the message text is the
        // data of its last loadData call, so it arrives as HTML.
        WebView view = (WebView) shadowOf(dialog).getView();
        return shadowOf(view).getLastLoadData().data;
    }

    @Test
    public void pickingRegionDistrictAndSchoolOpensThatSchoolsMainScreen() throws Exception {
        // Subscribing to Rowing before launch lets the end of the test find the Rowing push tag
        // next to the everyone tag.
        prefs().edit().putString("Channels", "[Rowing]").commit();
        SchoolSelector selector = AppHarness.launcher().get();
        // The confirm button stays hidden until a school has been picked.
        assertEquals(View.GONE, selector.findViewById(R.id.confirm_school).getVisibility());

        // A null view starts the first level of the chain, the region list.
        selector.selectProvince(null);
        assertEquals(Arrays.asList("Coastal Region", "Northern Region"), rows(latest()));
        // Each pick opens the next level: region, then district, then the schools of that
        // district.
        AppHarness.pick("Northern Region");
        AppHarness.pick("Norrivan District");
        assertEquals(Arrays.asList("Lakeside Secondary", "Norrivan Demo School"), rows(latest()));
        // Cancel steps back a level: from the schools to the districts, then to the regions.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the cancel handler show the previous level's dialog before latest() reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Norrivan District"), rows(latest()));
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Coastal Region", "Northern Region"), rows(latest()));
        AppHarness.pick("Northern Region");
        AppHarness.pick("Norrivan District");
        AppHarness.pick("Lakeside Secondary");

        // After the last pick the confirm text names the chosen school and the confirm button
        // becomes visible.
        assertTrue(((TextView) selector.findViewById(R.id.confirm_school_text)).getText().toString().contains("Lakeside Secondary"));
        assertEquals(View.VISIBLE, selector.findViewById(R.id.confirm_school).getVisibility());
        // Picking alone stores nothing; the school is written only when the confirm button is
        // tapped.
        assertEquals("", prefs().getString("CURRENTSCHOOL", ""));
        selector.findViewById(R.id.confirm_school).performClick();
        // The stored key is not the display name. The application's static appname is set to that
        // same key, which later module and tag lookups use.
        assertEquals("LakesideSecondary", prefs().getString("CURRENTSCHOOL", ""));
        assertEquals("LakesideSecondary", AgendaApplication.appname);
        // The main screen is built after the confirm step, so it loads the school that was just
        // stored.
        SchoolAppView main = AppHarness.follow(selector).get();

        // The school's own modules and sidebar, its channel's events from the server, its push tags.
        assertEquals(Arrays.asList("HG.sidebar", "HG.calendar", "HG.news", "HG.notifications", "HG.config"), main.moduleNames);
        // Index 1 of the sidebar menu is its second row, which comes from this school's own
        // sidebar file.
        assertEquals("Global Notes", PCoreSchoolProfile.sharedSchoolProfile().sidebarMenu.get(1).get("title"));
        // The Rowing channel event sent by the server falls two days ahead, and it reached the
        // shared calendar.
        assertTrue(eventTitles(2).contains("Early practice on the lake"));
        assertEquals("yes", OneSignal.getTags().get("LakesideSecondary_Rowing"));
        // Push tags join the school key and the channel with an underscore; the everyone tag is
        // set as well as the chosen channel.
        assertEquals("yes", OneSignal.getTags().get("LakesideSecondary_---EVERYONE---"));
    }

    @Test
    public void laterStartSkipsTheSelectorAndOpensTheSameSchool() throws Exception {
        // The first run stores Cedar Middle School. Clearing appname and calling onCreate again
        // plays a fresh process, which must read the stored school back from preferences.
        AppHarness.launch("Cedar Middle School");
        // The process starts again: the application reads the school that was confirmed.
        AgendaApplication.appname = "";
        ((AgendaApplication) RuntimeEnvironment.getApplication()).onCreate();

        // A new selector is built from the launcher intent, as on a cold start.
        ActivityController<SchoolSelector> launcher = AppHarness.launcher();
        // With a school already stored, the selector finishes at once instead of showing its list
        // dialogs.
        assertTrue(launcher.get().isFinishing());
        SchoolAppView main = AppHarness.follow(launcher.get()).get();
        // Cedar's module list has a website tab and no news or notifications tabs, which shows the
        // stored school's config was read.
        assertEquals(Arrays.asList("HG.sidebar", "HG.calendar", "HG.website", "HG.config"), main.moduleNames);
        assertEquals("CedarMiddle", main.appName);
    }

    /** A main screen whose modules config also names a module that the app does not know. */
    public static class UnknownModuleView extends SchoolAppView {
        /**
         * Only the modules file is replaced, with one unknown name and one known name; every other
         * file comes from the normal loader.
         */
        @Override
        public String loadTextFile(String fileName) {
            // The replacement names neither the sidebar nor HG.config, so the test below also
            // shows which tabs the app adds by itself.
            return fileName.endsWith("modules.json") ? "[{\"name\":\"HG.unknown\"},{\"name\":\"HG.weather\"}]" : super.loadTextFile(fileName);
        }
    }

    @Test
    public void unknownModuleGetsNoTabAndTheLastTabOpensTheSettings() throws Exception {
        // Launching first stores a school, so the subclass built next can load that school's
        // files.
        AppHarness.launch();
        SchoolAppView main = Robolectric.buildActivity(UnknownModuleView.class).setup().get();
        AppHarness.settle();
        Menu tabs = main.moduleTabBar.getMenu();
        // The last menu item is selected by its own id. HG.unknown has no tab, and the HG.config
        // fragment shows even though the replaced list does not name it.
        main.moduleTabBar.setSelectedItemId(tabs.getItem(tabs.size() - 1).getItemId());
        AppHarness.settle();
        assertFalse(main.getFragmentManager().findFragmentByTag("HG.config").isHidden());
    }

    @Test
    public void darkColorsCountAsDark() {
        // A dark grey-blue and a light grey lie far on either side of the cut-off that isDarkColor
        // uses.
        assertTrue(SchoolAppView.isDarkColor(Color.rgb(30, 30, 40)));
        assertFalse(SchoolAppView.isDarkColor(Color.rgb(200, 200, 200)));
    }

    @Test
    public void tabsBackAndMenuKeyMoveBetweenModulesAndOverlays() throws Exception {
        SchoolAppView main = AppHarness.launch().get();
        // Tab item ids equal module indexes here: 2 and then 3 open HG.upcoming and then
        // HG.weather, as the fragment tags below show.
        main.moduleTabBar.setSelectedItemId(2);
        shadowOf(Looper.getMainLooper()).idle();
        main.moduleTabBar.setSelectedItemId(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getFragmentManager().findFragmentByTag("HG.upcoming").isHidden());
        assertFalse(main.getFragmentManager().findFragmentByTag("HG.weather").isHidden());

        // The first back press returns to the previous tab, upcoming, and hides weather; a second
        // press reaches the calendar at index 1. Each press steps back one tab in the history.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.getFragmentManager().findFragmentByTag("HG.upcoming").isHidden());
        assertTrue(main.getFragmentManager().findFragmentByTag("HG.weather").isHidden());
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, main.moduleCurrent.intValue());
        // After two back presses the calendar fragment is the one shown.
        assertFalse(main.getFragmentManager().findFragmentByTag("HG.calendar").isHidden());

        // The calendar's overlay closes first, and the calendar stays.
        ((ModuleCalendar) main.moduleFragments.get(1)).showOverlay("Title", "Text", false);
        main.onBackPressed();
        // Closing removes the popup layout from the calendar's popup container, so the lookup
        // returns null.
        assertNull(main.findViewById(R.id.calendar_page_popup).findViewById(R.id.popupLayout));
        assertEquals(1, main.moduleCurrent.intValue());

        // The menu key jumps to the sidebar at index 0; settle lets the tab switch finish.
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        AppHarness.settle();
        assertEquals(0, main.moduleCurrent.intValue());
        assertFalse(main.getFragmentManager().findFragmentByTag("HG.sidebar").isHidden());
        ModuleSidebar sidebar = (ModuleSidebar) main.moduleFragments.get(0);
        sidebar.showAbout();
        // showAbout opens the sidebar's popup as a visible layout inside the sidebar fragment.
        View popup = sidebar.getView().findViewById(R.id.popupLayout);
        assertEquals(View.VISIBLE, popup.getVisibility());
        // Back hides the sidebar popup by making it INVISIBLE; the view stays in place and the tab
        // stays at 0.
        main.onBackPressed();
        assertEquals(View.INVISIBLE, popup.getVisibility());
        assertEquals(0, main.moduleCurrent.intValue());
    }

    @Test
    public void hourlyTimerRefreshesProfileAndChannelEventsOnTheHour() throws Exception {
        // Band is subscribed, so a Band event added on the server can reach the calendar.
        prefs().edit().putString("Channels", "[Band]").commit();
        AppHarness.launch();
        JSONObject school = AppHarness.server().school("NorrivanDemo");
        JSONArray events = school.getJSONArray("channelevents");
        // The event is appended for day 1 and the profile's school name is changed, so a refresh
        // of either part can be seen.
        events.put(new JSONObject("{\"id\":\"199\",\"channel\":\"Band\",\"day\":1,\"time\":\"1200\",\"block\":\"\",\"title\":\"Band lunch jam\"}"));
        school.getJSONObject("profile").put("schoolname", "Norrivan Collegiate");
        try {
            // At 59 minutes the timer has not fired yet: the calendar lacks the event and the
            // profile keeps its old name.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59));
            AppHarness.settle();
            assertFalse(eventTitles(1).contains("Band lunch jam"));
            assertEquals("Norrivan Demo School", PCoreSchoolProfile.sharedSchoolProfile().schoolname);

            // One more minute reaches the hour. The refresh runs, and settle lets its requests for
            // the profile and channel events finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            AppHarness.settle();
        } finally {
            // Removing the last event and restoring the name in finally resets the server data
            // even when an assertion inside the try fails.
            events.remove(events.length() - 1);
            school.getJSONObject("profile").put("schoolname", "Norrivan Demo School");
        }
        // These checks read the app's copies, fetched before the restore, so they still hold the
        // new event and the new name.
        assertTrue(eventTitles(1).contains("Band lunch jam"));
        assertEquals("Norrivan Collegiate", PCoreSchoolProfile.sharedSchoolProfile().schoolname);
    }

    @Test
    public void firstStartShowsPrivacyOnceAndRecordsTheAgreement() throws Exception {
        SchoolSelector selector = AppHarness.launcher().get();
        // The school is picked on this selector, then the main screen is opened without agreeing
        // to anything.
        AppHarness.pickSchool(selector, "Norrivan Demo School");
        SchoolAppView main = AppHarness.open(selector).get();
        // A first start shows the overlay with the Privacy Policy title, and the overlay's WebView
        // holds the text of privacy.html.
        assertEquals(View.VISIBLE, main.findViewById(R.id.overlayLayout).getVisibility());
        assertEquals("Privacy Policy", ((TextView) main.findViewById(R.id.overlayTitle)).getText().toString());
        String privacy = main.loadTextFile("privacy.html");
        assertTrue(shadowOf((WebView) main.findViewById(R.id.overlayContent)).getLastLoadDataWithBaseURL().data.contains(privacy));

        // The agreement dialog opens on top of the overlay.
        AlertDialog agreement = latest();
        assertEquals(main.getString(R.string.agreement), shadowOf(agreement).getMessage().toString());
        // The start-up tasks wait for the agreement; its listener runs them: the calendar updates come.
        assertTrue(prefs().getString("LastCalendarUpdateId", "").isEmpty());
        agreement.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.settle();
        // Tapping agree records useragreement, and the start-up tasks run and set
        // LastCalendarUpdateId.
        assertTrue(prefs().getBoolean("useragreement", false));
        assertFalse(prefs().getString("LastCalendarUpdateId", "").isEmpty());
        // A date link in the overlay closes it; no viewer is sought for it.
        WebView overlay = (WebView) main.findViewById(R.id.overlayContent);
        // The overlay's WebView client takes a didtap link itself: the overlay hides and no
        // activity is started.
        shadowOf(overlay).getWebViewClient().shouldOverrideUrlLoading(overlay, "didtap://upcoming/2030-01-07");
        assertEquals(View.INVISIBLE, main.findViewById(R.id.overlayLayout).getVisibility());
        assertNull(shadowOf(main).getNextStartedActivity());

        // The next start shows neither.
        SchoolAppView again = Robolectric.buildActivity(SchoolAppView.class).setup().get();
        AppHarness.settle();
        assertNotEquals(View.VISIBLE, again.findViewById(R.id.overlayLayout).getVisibility());
        assertTrue(latest() == agreement);
    }

    /**
     * Taps a posted notification. Robolectric registers no receiver of a binary manifest, so the
     * broadcast goes to the receiver that the manifest declares for it, as Android delivers it.
     */
    private static void tap(Notification notification) throws Exception {
        // Sends the notification's PendingIntent and takes the broadcast recorded last. It then
        // looks up that broadcast's receiver in the package manager, creates the class by name and
        // calls onReceive; idling runs what the receiver posted.
        Application app = RuntimeEnvironment.getApplication();
        notification.contentIntent.send();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent broadcast = sent.get(sent.size() - 1);
        ActivityInfo receiver = app.getPackageManager().getReceiverInfo(broadcast.getComponent(), 0);
        ((BroadcastReceiver) Class.forName(receiver.name).newInstance()).onReceive(app, broadcast);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A push arrives: the push service hands its body to AgendaNotifications. */
    private static void push(String body) {
        // The body extra stands for the push payload. create followed by startCommand runs the
        // service once, with start id 1.
        Robolectric.buildService(AgendaNotifications.class, new Intent().putExtra("body", body)).create().startCommand(0, 1);
    }

    @Test
    public void pushIsPostedAndATapShowsItInTheMessageDialog() throws Exception {
        SchoolAppView main = AppHarness.launch().get();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // One push gives one posted notification whose content text is the push body.
        push("School closes at noon today");
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("School closes at noon today", shadowOf(posted.get(0)).getContentText().toString());

        // The tap shows the push in the main screen's message dialog while that screen is running.
        tap(posted.get(0));
        AlertDialog message = latest();
        assertTrue(messageOf(message).contains("School closes at noon today"));
        // The neutral button closes the message and cancels every posted notification.
        message.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        // With the main screen closed, the tap opens it with the message.
        main.finish();
        push("Buses run late");
        tap(shadowOf(manager).getAllNotifications().get(0));
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SchoolAppView.class.getName(), start.getComponent().getClassName());
        // The started intent carries the message, and the new main screen shows it in its dialog.
        Robolectric.buildActivity(SchoolAppView.class, start).setup();
        assertTrue(messageOf(latest()).contains("Buses run late"));
    }

    @Test
    public void messageExtrasOfAStartOrANewIntentShowTheMessageDialog() throws Exception {
        ActivityController<SchoolAppView> main = AppHarness.launch();
        // A message extra on a new intent to the running screen opens the message dialog.
        main.newIntent(new Intent(RuntimeEnvironment.getApplication(), SchoolAppView.class).putExtra("message", "Bring your forms"));
        assertTrue(messageOf(latest()).contains("Bring your forms"));

        // A later start from the launcher hands on a push's body.
        ActivityController<SchoolSelector> launcher = Robolectric.buildActivity(SchoolSelector.class,
                new Intent(Intent.ACTION_MAIN).putExtra("pushMessageBody", "Picture day tomorrow")).setup();
        AppHarness.follow(launcher.get());
        assertTrue(messageOf(latest()).contains("Picture day tomorrow"));
    }

    /**
     * HelpActivity, started as Android starts it (for its own component), noting where it goes
     * up to: Robolectric's system side does nothing with navigateUpTo.
     */
    public static class UpProbe extends HelpActivity {
        /**
         * The last intent given to navigateUpTo; it stays null until up navigation happens.
         */
        Intent up;

        @Override
        public boolean navigateUpTo(Intent upIntent) {
            up = upIntent;
            return super.navigateUpTo(upIntent);
        }
    }

    @Test
    public void helpActivityShowsHelpAndItsCloseIconGoesUp() throws Exception {
        UpProbe help = Robolectric.buildActivity(UpProbe.class,
                new Intent().setClassName(RuntimeEnvironment.getApplication(), HelpActivity.class.getName())).setup().get();
        // Setup loads help.html from the app's assets into the activity's webView.
        assertEquals("file:///android_asset/help.html", shadowOf(help.webView).getLastLoadedUrl());

        // The first ImageButton in the window, searched depth-first from the decor view, is taken
        // as the close icon.
        ImageButton up = findImageButton(help.getWindow().getDecorView());
        up.performClick();
        // The up target is the main screen.
        assertEquals(SchoolAppView.class.getName(), help.up.getComponent().getClassName());
    }

    /**
     * Depth-first search in child order that returns the first ImageButton found, or null when the
     * tree has none.
     */
    private static ImageButton findImageButton(View view) {
        if (view instanceof ImageButton) {
            return (ImageButton) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageButton found = findImageButton(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void imageDialogStepsThroughHelpImagesAndTheSixthTapCloses() throws Exception {
        ImageDialog dialog = Robolectric.buildActivity(ImageDialog.class).setup().get();
        ImageView image = (ImageView) dialog.findViewById(R.id.help_image);
        // The first image is help1. Each tap moves on one image, so five taps reach help6.
        assertEquals(R.drawable.help1, shadowOf(image.getDrawable()).getCreatedFromResId());
        for (int tap = 1; tap <= 5; tap++) {
            image.performClick();
        }
        assertEquals(R.drawable.help6, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertFalse(dialog.isFinishing());
        // A sixth tap past help6 finishes the activity.
        image.performClick();
        assertTrue(dialog.isFinishing());
    }
}
