/*
 * Starts the app at a chosen school and works the sidebar's rows and the news, notifications and
 * web tabs. Rows are tapped through the sidebar ListView's item click, popups and pages are read
 * back as the last HTML loaded into their WebViews, and started activities are taken from the main
 * screen's shadow. Spinner filters are driven by calling their listener directly, and dialogs are
 * reached as the latest AlertDialog. Tests that change the server's profile or school JSON restore
 * the old value in finally, and some also reset the app's cached profile.
 */
package ca.norrivan.agendacore;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static ca.norrivan.agendacore.HGSidebarIcon.IconImage.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The sidebar tab and the news, notifications and web module tabs, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SidebarTabTest {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * The profile object inside the server's NorrivanDemo school. Changing it alters what the
     * app's next profile request receives.
     */
    private static JSONObject profile() throws Exception {
        return AppHarness.server().school("NorrivanDemo").getJSONObject("profile");
    }

    /** The demo school's sidebar, started while the stand-in's profile sends this value under key. */
    private static SchoolAppView sidebarServing(String key, String value) throws Exception {
        JSONObject profile = profile();
        // opt returns null for a missing key. In finally, put with a null value removes the key
        // again, so both a present key and an absent key are restored.
        Object was = profile.opt(key);
        profile.put(key, value);
        try {
            // The sidebar is built while the changed value is served, so the app has already read
            // it when the profile is put back.
            return sidebar("Norrivan Demo School");
        } finally {
            profile.put(key, was);
        }
    }

    /** From the launcher to the school's main screen, then its sidebar tab. */
    private static SchoolAppView sidebar(String school) throws Exception {
        SchoolAppView main = AppHarness.launch(school).get();
        // Selects tab 0, the sidebar, once the main screen runs.
        tab(main, 0);
        return main;
    }

    private static View tab(SchoolAppView main, int index) {
        // Item ids equal module indexes, so the index selects that module's tab; settle lets the
        // module load before its view is returned.
        main.moduleTabBar.setSelectedItemId(index);
        AppHarness.settle();
        return main.moduleFragments.get(index).getView();
    }

    private static <T extends View> T find(SchoolAppView main, int id) {
        // Looks only inside module 0's view, the sidebar. The generic return type lets callers
        // assign without a cast, and a wrong type fails with ClassCastException at the caller.
        return main.moduleFragments.get(0).getView().findViewById(id);
    }

    private static List<Object> items(Adapter adapter) {
        List<Object> items = new ArrayList<Object>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return items;
    }

    /** Taps the sidebar row with this label. */
    private static void tap(SchoolAppView main, String label) {
        ListView list = find(main, R.id.sidebar_list);
        // indexOf compares labels with equals; a missing label gives -1 and fails the assertion,
        // with the label as its message.
        int row = items(list.getAdapter()).indexOf(label);
        assertTrue(label, row >= 0);
        // A null view is passed, with both position and id set to the row index.
        list.performItemClick(null, row, row);
        AppHarness.settle();
    }

    private static String popup(SchoolAppView main) {
        // The data of the last loadDataWithBaseURL into the sidebar's popup WebView.
        return shadowOf((WebView) find(main, R.id.popupContent)).getLastLoadDataWithBaseURL().data;
    }

    private static String page(View module) {
        // The same read for a module tab's own webView.
        return shadowOf((WebView) module.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
    }

    private static void choose(Spinner filter, int position) {
        // Calling the listener skips setSelection and its deferred callback, so the handler runs
        // at once for that position; settle waits for the reload it starts.
        filter.getOnItemSelectedListener().onItemSelected(filter, null, position, position);
        AppHarness.settle();
    }

    /** The last activity the app started. */
    private static Intent started(SchoolAppView main) {
        // Each call removes the returned intent from the shadow's queue, so a second call gives
        // the next intent or null.
        return shadowOf(main).getNextStartedActivity();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types the code into the channel code dialog on screen and taps Validate. */
    private static void enterCode(String code) {
        // The code dialog's custom view is taken as the EditText; positive is the Validate button.
        AlertDialog ask = dialog();
        ((EditText) shadowOf(ask).getView()).setText(code);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.settle();
    }

    private static void tapChannel(String channel) {
        // Scans each group's children for an exact match. It expands that group so the child has a
        // row in the flat list, then clicks that row; with no match the test fails and names the
        // channel.
        ExpandableListView list = (ExpandableListView) shadowOf(dialog()).getView();
        android.widget.ExpandableListAdapter rows = list.getExpandableListAdapter();
        for (int g = 0; g < rows.getGroupCount(); g++) {
            for (int c = 0; c < rows.getChildrenCount(g); c++) {
                if (channel.equals(rows.getChild(g, c))) {
                    list.expandGroup(g);
                    // The packed child position becomes a flat row index, which exists only after
                    // expandGroup.
                    list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), c);
                    AppHarness.settle();
                    return;
                }
            }
        }
        fail("no channel " + channel);
    }

    private static String badge(SchoolAppView main) {
        ListView list = find(main, R.id.sidebar_list);
        // Row 0 is built fresh and its count text read. An unread count shows as the number
        // followed by a space, for example "3 ", and the text is empty when nothing is unread.
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.count)).getText().toString();
    }

    /** FileProvider keeps the roots it first found, and each test has its own files folder. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // Reflection on the private static sCache. Clearing it makes the provider resolve its
        // roots again against this test's folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void menuRowsShowLabelsIconsAndTheSchoolsPosts() throws Exception {
        SchoolAppView main = sidebar("Lakeside Secondary");
        ListView list = find(main, R.id.sidebar_list);
        // The news row takes the title of the school's daily update; the globalnotes row shows its
        // title, and the rows after it keep their own label, icon and action.
        assertEquals(Arrays.asList("Lakeside News", "Global Notes", "Notifications", "School Website", "Settings", "About/Feedback"), items(list.getAdapter()));
        // Each row's HGSidebarIcon exposes its chosen image as a field, read here in row order.
        List<HGSidebarIcon.IconImage> icons = new ArrayList<HGSidebarIcon.IconImage>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            icons.add(((HGSidebarIcon) list.getAdapter().getView(i, null, list).findViewById(R.id.lvicon)).image);
        }
        assertEquals(Arrays.asList(News, Handbook, Notifications, Website, Settings, Help), icons);
        tap(main, "Notifications");
        // The notifications row opens a popup that lists the school's posted notice.
        assertTrue(popup(main).contains("Early dismissal today"));

        // The tweet stream's loaded data is cached whole under TweetCache, so the two strings
        // compare equal.
        String stream = shadowOf((WebView) find(main, R.id.tweetStream)).getLastLoadDataWithBaseURL().data;
        assertTrue(stream, stream.contains("Go Lakers!"));
        assertEquals(stream, prefs().getString("TweetCache", ""));
    }

    @Test
    public void newsRowShowsStoriesNewestFirstAndFiltersByChannel() throws Exception {
        // Band is subscribed, so the news filter gains a Band entry.
        prefs().edit().putString("Channels", "[Band]").commit();
        SchoolAppView main = sidebar("Norrivan Demo School");
        tap(main, "School News");

        String news = popup(main);
        String newest = prefs().getString("LastReadNews", "");
        // Positions of three stories in the popup HTML. The check needs the office story first,
        // then the newest time, then athletics, then the district story, and every index above
        // zero.
        int office = news.indexOf("Report cards"), athletics = news.indexOf("Tryouts"), district = news.indexOf("Winter break");
        // The newest story's time, its footer, is what was last read.
        assertTrue(news, 0 < office && office < news.indexOf(newest) && news.indexOf(newest) < athletics && athletics < district);
        // The popup ends with a link to the school's news archive, built from the school key.
        assertTrue(news, news.contains("/webui/dailynews/?app=NorrivanDemo\">News Archive</a>"));
        assertTrue(news.contains(prefs().getString("NewsCache", "-")));

        Spinner filter = find(main, R.id.popupSpinner);
        // Two fixed views come first, then one entry per subscribed channel; position 2 is Band.
        assertEquals(Arrays.asList("News", "News without channels", "Band"), items(filter.getAdapter()));
        choose(filter, 2);
        // The Band view shows the Band story and drops the office story.
        assertTrue(popup(main).contains("Bring your music folders"));
        assertFalse(popup(main).contains("Report cards"));
    }

    @Test
    public void newsRowOpensTheNewsLinkWhenTheProfileSaysDirect() throws Exception {
        JSONObject profile = profile();
        // With both keys set, the news row opens the link in a browser instead of a popup.
        profile.put("newslinkdirect", "yes").put("newslink", "https://news.norrivan-demo.example/");
        try {
            SchoolAppView main = sidebar("Norrivan Demo School");
            tap(main, "School News");
            Intent browser = started(main);
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("https://news.norrivan-demo.example/", browser.getDataString());
        } finally {
            profile.remove("newslinkdirect");
            profile.remove("newslink");
            // The app's profile object keeps the direct flag after the server keys are removed, so
            // it is cleared here and later tests start without it.
            PCoreSchoolProfile.sharedSchoolProfile().newslinkdirect = false;
        }
    }

    @Test
    public void newsBadgeCountsUnreadStoriesUntilTheyAreRead() throws Exception {
        SchoolAppView main = sidebar("Norrivan Demo School");
        // The school's two stories and the district's one.
        assertEquals("3 ", badge(main));
        tap(main, "School News");
        // Opening the news marks every story read, and the badge text becomes empty.
        assertEquals("", badge(main));
        // A later check finds the same stories, still read.
        Thread.sleep(1100);
        main.moduleFragments.get(0).refresh();
        AppHarness.settle();
        assertEquals("", badge(main));
    }

    @Test
    public void notificationsFollowTheFilterRulesAndClearThePushes() throws Exception {
        prefs().edit().putString("Channels", "[Band]").commit();
        SchoolAppView main = sidebar("Norrivan Demo School");
        NotificationManager pushes = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sends a notification before opening. Opening the notifications row cancels everything
        // the manager holds, leaving zero.
        pushes.notify(1, new Notification());
        tap(main, "Notifications");
        assertEquals(0, shadowOf(pushes).size());

        // Own channels plus the general ones.
        String own = popup(main);
        // The default view keeps Band and channel-less notices and leaves out other channels such
        // as Basketball.
        assertTrue(own, own.contains("School is open") && own.contains("Band rehearsal") && !own.contains("Basketball"));
        assertTrue(own.contains(prefs().getString("NotificationsCache", "-")));

        Spinner filter = find(main, R.id.popupSpinner);
        // Three fixed views come before Band, so positions 1 to 3 select all public notices,
        // notices without channels, and Band.
        assertEquals(Arrays.asList("Notifications", "All public notifications", "Notifications without channels", "Band"), items(filter.getAdapter()));
        choose(filter, 1);
        assertTrue(popup(main).contains("Basketball practice"));
        choose(filter, 2);
        assertTrue(popup(main).contains("School is open") && !popup(main).contains("Band rehearsal"));
        choose(filter, 3);
        assertTrue(popup(main).contains("Band rehearsal") && !popup(main).contains("School is open"));
    }

    @Test
    public void notificationsShowAllOnceSetAndKeepTheirCacheWhenTheRequestFails() throws Exception {
        // With ShowAllNotifications set, the first view includes every public channel, so
        // Basketball practice is cached.
        prefs().edit().putBoolean("ShowAllNotifications", true).commit();
        SchoolAppView main = sidebar("Norrivan Demo School");
        tap(main, "Notifications");
        // What the next opening shows first.
        assertTrue(prefs().getString("NotificationsCache", "-").contains("Basketball practice"));

        JSONObject school = AppHarness.server().school("NorrivanDemo");
        // Removing the notifications key makes the next fetch fail. remove returns the old value,
        // which is restored in finally.
        Object was = school.remove("notifications");
        try {
            tap(main, "Notifications");
        } finally {
            school.put("notifications", was);
        }
        // The failed fetch leaves the cache from the earlier opening in place.
        assertTrue(prefs().getString("NotificationsCache", "-").contains("Basketball practice"));
    }

    @Test
    public void newsAndNotificationsTabsListTheChannelsChosenSinceTheStart() throws Exception {
        SchoolAppView main = AppHarness.launch("Lakeside Secondary").get();
        // No sidebar tap here: tab 2 of Lakeside is news, and its spinner is visible.
        View news = tab(main, 2);
        Spinner filter = news.findViewById(R.id.moduleSpinner);
        assertEquals(View.VISIBLE, filter.getVisibility());
        // With no channel subscribed, only the two fixed views are listed.
        assertEquals(Arrays.asList("News", "News without channels"), items(filter.getAdapter()));
        assertTrue(page(news).contains("Parent-teacher interviews"));

        // As the channel picker saves a choice.
        prefs().edit().putString("Channels", "[Rowing]").commit();
        View notifications = tab(main, 3);
        assertTrue(page(notifications).contains("Rowing practice"));
        // Item 3 of the notifications filter is the first channel, after the three fixed views.
        assertEquals("Rowing", ((Spinner) notifications.findViewById(R.id.moduleSpinner)).getAdapter().getItem(3));
        tab(main, 2);
        // Selecting the news tab again refills the same adapter, which now has Rowing at position
        // 2.
        assertEquals(Arrays.asList("News", "News without channels", "Rowing"), items(filter.getAdapter()));
        choose(filter, 2);
        assertTrue(page(news).contains("Regatta results"));
    }

    @Test
    public void channelsSubscribePublicOnesAndPrivateOnesByTheirCode() throws Exception {
        SchoolAppView main = sidebar("Norrivan Demo School");
        tap(main, "Select Channels");
        ExpandableListView picker = (ExpandableListView) shadowOf(dialog()).getView();
        // Group 0 has an empty name and holds the channels without a category; the named groups
        // follow.
        assertEquals(Arrays.asList("", "Athletics", "Clubs", "Music"), Arrays.asList(picker.getExpandableListAdapter().getGroup(0),
                picker.getExpandableListAdapter().getGroup(1), picker.getExpandableListAdapter().getGroup(2), picker.getExpandableListAdapter().getGroup(3)));

        // A public channel toggles. The first tap stores it and sets the push tag of school key
        // and channel, and a second tap removes both.
        tapChannel("Basketball");
        assertEquals("[Basketball]", prefs().getString("Channels", ""));
        assertEquals("yes", OneSignal.getTags().get("NorrivanDemo_Basketball"));
        tapChannel("Basketball");
        assertEquals("[]", prefs().getString("Channels", ""));
        assertNull(OneSignal.getTags().get("NorrivanDemo_Basketball"));

        // A private row asks for its code. A wrong code shows a message naming the channel and
        // sets no tag; the right code sets the tag.
        tapChannel("Student Council (private)");
        enterCode("SC1999");
        assertEquals("Incorrect code for \"Student Council\", please try again.", shadowOf(dialog()).getMessage().toString());
        assertNull(OneSignal.getTags().get("NorrivanDemo_Student Council"));
        enterCode("SC2026");
        assertEquals("yes", OneSignal.getTags().get("NorrivanDemo_Student Council"));

        // The picker's positive button saves the channel list. ChannelEvents for the school then
        // returns that channel's events.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.settle();
        assertEquals("[Student Council]", prefs().getString("Channels", ""));
        List<String> events = new ArrayList<String>();
        for (ChannelEventItem event : new ChannelEvents(main, "NorrivanDemo").findAll()) {
            events.add(event.title);
        }
        assertTrue(events.toString(), events.contains("Council meeting"));
    }

    @Test
    public void addPrivateChannelFindsTheChannelByItsCodeAlone() throws Exception {
        SchoolAppView main = sidebar("Norrivan Demo School");
        tap(main, "Select Channels");
        // The neutral button opens entry by code alone, where no channel is named first.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppHarness.settle();
        enterCode("NOPE");
        // A code that matches no channel gets a message saying so; a matching code subscribes its
        // channel.
        assertEquals("Incorrect code - no matching channels found, please try again.", shadowOf(dialog()).getMessage().toString());
        enterCode("SC2026");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.settle();
        assertEquals("[Student Council]", prefs().getString("Channels", ""));
    }

    @Test
    public void websiteRowOpensTheSiteAndTheWebTabAsksBeforeLoading() throws Exception {
        SchoolAppView main = sidebar("Cedar Middle School");
        tap(main, "School Website");
        // The website row starts a browser on the profile's site address.
        assertEquals("http://cedar.example", started(main).getDataString());

        View module = tab(main, 2);
        WebView web = module.findViewById(R.id.webView);
        // Before agreement the web tab shows a local notice with the school name in bold and loads
        // no URL.
        assertTrue(shadowOf(web).getLastLoadData().data.contains("<strong>Cedar Middle School</strong>"));
        assertNull(shadowOf(web).getLastLoadedUrl());
        module.findViewById(R.id.agreebuttonweb).performClick();
        // Agreement is stored per tab, under a key built from the school's display name.
        assertTrue(prefs().getBoolean("TAB_AGREED__Cedar Middle School", false));
        assertEquals("https://cedar.example/", shadowOf(web).getLastLoadedUrl());

        // A link followed inside the site.
        web.getWebViewClient().shouldOverrideUrlLoading(web, "https://cedar.example/news");
        // The host's WebView keeps no history of its own: the two pages seen.
        shadowOf(web).pushEntryToHistory("https://cedar.example/");
        shadowOf(web).pushEntryToHistory("https://cedar.example/news");
        // With the history now holding two pages, the back button calls goBack once.
        module.findViewById(R.id.web_back).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        web.getWebViewClient().shouldOverrideUrlLoading(web, "https://cedar.example/news");
        // Reload goes back to the site's start URL, not to the last followed link.
        module.findViewById(R.id.web_reload).performClick();
        assertEquals("https://cedar.example/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void handbookIsCopiedAtStartAndItsFileRowOpensItThroughTheFileProvider() throws Exception {
        // Storage permission lets the handbook be copied into the external files folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SchoolAppView main = sidebarServing("sidebarmenu",
                "[{\"action\":\"file://handbook.pdf\",\"title\":\"Handbook PDF\"},{\"action\":\"handbook\"},{\"action\":\"about\"}]");
        // The bundled asset must equal the schoolhandbook.pdf copied at start into the external
        // files folder.
        InputStream asset = main.getAssets().open("NorrivanDemo/handbook.pdf");
        byte[] handbook = new byte[asset.available()];
        asset.read(handbook);
        assertArrayEquals(handbook, Files.readAllBytes(new File(main.getExternalFilesDir(null), "schoolhandbook.pdf").toPath()));

        // A file action opens the copied file through the provider, as a PDF content URI with read
        // permission granted.
        tap(main, "Handbook PDF");
        Intent pdf = started(main);
        assertEquals("application/pdf", pdf.getType());
        assertEquals("content://ca.norrivan.agendacore.provider/external_files/schoolhandbook.pdf", pdf.getDataString());
        assertTrue(pdf.getFlags() + "", (pdf.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The handbook action opens a download address built from the school key.
        tap(main, "School Handbook");
        assertEquals("https://downloads.example/NorrivanDemo/handbook.pdf", started(main).getDataString());
    }

    @Test
    public void documentsListTheDocLinksAndCopyABundledFileBeforeOpeningIt() throws Exception {
        // doclinks holds title and link pairs separated by commas. Appending Privacy and a file
        // link gives a third row, whose link is a bundled file.
        SchoolAppView main = sidebarServing("doclinks", profile().getString("doclinks") + ",Privacy,file://privacy.html");
        tap(main, "School Documents");
        ListView list = (ListView) shadowOf(dialog()).getView();
        assertEquals(Arrays.asList("Handbook", "Bell Times", "Privacy"), items(list.getAdapter()));
        // Row 1, Bell Times, opens its web link.
        list.performItemClick(null, 1, 1);
        assertEquals("https://norrivan-demo.example/bells", started(main).getDataString());

        tap(main, "School Documents");
        ((ListView) shadowOf(dialog()).getView()).performItemClick(null, 2, 2);
        Intent copy = started(main);
        assertEquals("content://ca.norrivan.agendacore.provider/external_files/privacy.html", copy.getDataString());
        assertTrue(copy.getFlags() + "", (copy.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(new File(main.getExternalFilesDir(null), "privacy.html").length() > 0);
    }

    @Test
    public void moreLinksListEachLinkAndASingleQuickLinkOpensTheBrowser() throws Exception {
        // A single quicklinks pair becomes its own sidebar row labelled Library. More Links shows
        // the other links as HTML in a WebView dialog.
        SchoolAppView main = sidebarServing("quicklinks", "Library,https://library.norrivan-demo.example");
        tap(main, "More Links");
        String links = shadowOf((WebView) shadowOf(dialog()).getView()).getLastLoadDataWithBaseURL().data;
        assertTrue(links, links.contains("<a href=\"https://athletics.norrivan-demo.example\">") && links.contains("Counselling</div></a>"));

        tap(main, "Library");
        assertEquals("https://library.norrivan-demo.example", started(main).getDataString());
    }

    @Test
    public void contactsShowTheProfilesContactsAndTheAbsenceButtonWritesAMail() throws Exception {
        SchoolAppView main = sidebar("Norrivan Demo School");
        tap(main, "School Contacts");
        // The contacts popup carries an absence link in the didtap scheme.
        assertTrue(popup(main), popup(main).contains("Ms. Okafor") && popup(main).contains("href='didtap://absence'"));

        WebView overlay = find(main, R.id.popupContent);
        // Handling the absence link starts a SENDTO mail to the attendance address, with a fixed
        // subject and a body naming the school.
        overlay.getWebViewClient().shouldOverrideUrlLoading(overlay, "didtap://absence");
        Intent mail = started(main);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:attendance@norrivan-demo.example", mail.getDataString());
        assertEquals("Student Absence", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Sent using the Norrivan Demo School school app."));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void studentIdTakesBothPhotosWithTheCameraAndOpensOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A camera activity is registered, so the image capture intent resolves to something.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        SchoolAppView main = sidebar("Norrivan Demo School");
        tap(main, "Student ID");

        AlertDialog ids = dialog();
        ListView photos = ids.findViewById(R.id.photoList);
        // Two photo rows, one for each side of the ID. Before any photo is taken, row 0 shows the
        // school's watermark.
        assertEquals(2, photos.getAdapter().getCount());
        // The school's watermark until a photo is taken.
        assertNotNull(((ImageView) photos.getAdapter().getView(0, null, photos).findViewById(R.id.idPhoto)).getDrawable());

        ids.findViewById(R.id.addIdButton).performClick();
        // Each pass skips other started intents until the capture intent. It checks that the
        // output URI ends in studentID plus the pass number, writes a 640 by 480 JPEG there as a
        // camera would, and returns RESULT_OK.
        for (int n = 0; n < 2; n++) {
            ShadowActivity.IntentForResult shot;
            do {
                shot = shadowOf(main).getNextStartedActivityForResult();
            } while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(shot.intent.getAction()));
            assertEquals("content://ca.norrivan.agendacore.provider/external_files/NorrivanDemo_studentID" + n,
                    shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
            // The camera writes a 640 by 480 photo.
            try (FileOutputStream photo = new FileOutputStream(new File(main.getExternalFilesDir(null), "NorrivanDemo_studentID" + n))) {
                Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
            }
            shadowOf(main).receiveResult(shot.intent, Activity.RESULT_OK, null);
            AppHarness.settle();
        }
        // The row shows the photo read at a sixteenth of its size.
        Drawable row = ((ImageView) photos.getAdapter().getView(1, null, photos).findViewById(R.id.idPhoto)).getDrawable();
        // The row decodes the photo at a sixteenth of its size, which here gives a width of 640 /
        // 16 = 40 pixels.
        assertEquals(40, ((BitmapDrawable) row).getBitmap().getWidth());

        // Tapping row 1 starts ImageViewer with that file's path, and the viewer shows the photo
        // at its full 640-pixel width.
        photos.performItemClick(null, 1, 1);
        Intent viewer = started(main);
        assertEquals(ImageViewer.class.getName(), viewer.getComponent().getClassName());
        assertEquals(new File(main.getExternalFilesDir(null), "NorrivanDemo_studentID1").getPath(), viewer.getStringExtra("imagepath"));
        ImageViewer shown = Robolectric.buildActivity(ImageViewer.class, viewer).setup().get();
        ImageView photo = (ImageView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(640, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aboutShowsTheSchoolsTextAndVersionFeedbackWritesAMailAndSettingsOpensItsTab() throws Exception {
        SchoolAppView main = sidebar("Norrivan Demo School");
        tap(main, "About/Feedback");
        String about = popup(main);
        // The about popup joins the school's own text and the app's release notes.
        assertTrue(about, about.contains("<p>Norrivan Demo School serves grades 8 to 12.</p><p>This app is the school agenda of Norrivan Demo School. It shows"));
        assertTrue(about, about.contains("<h3>Release notes</h3>"));
        // The popup ends with the school key, the version name 1.0 and the version code 1.
        assertTrue(about, about.contains("NorrivanDemo<br />version 1.0 (1)"));

        WebView overlay = find(main, R.id.popupContent);
        // The feedback link starts a mail whose subject comes from the school key and whose body
        // carries the version as 1.0(1).
        overlay.getWebViewClient().shouldOverrideUrlLoading(overlay, "didtap://feedback");
        Intent mail = started(main);
        assertEquals("mailto:apps@vendor.example", mail.getDataString());
        assertEquals("NorrivanDemo app feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("App version 1.0(1)"));

        // The settings row switches the tab bar to the HG.config module, whose item id equals its
        // module index.
        tap(main, "Settings");
        assertEquals(main.moduleNames.indexOf("HG.config"), main.moduleTabBar.getSelectedItemId());
        assertTrue(main.moduleFragments.get(main.moduleNames.indexOf("HG.config")).isVisible());
    }
}
