/*
 * Shows one school day as a column of timetable blocks under a web-rendered event summary, and
 * hosts the dialogs and background loaders the day screen reaches: block events, local events,
 * notes, reminders, channels, students, news, notifications, the social feed and calendar updates.
 * onCreateView builds the block rows once and wires swipe, tap and long-press gestures. Every
 * later date change goes through showInfoForDate, which points the shared PCoreFlexCalendar at the
 * date and repaints labels, times, colours and the summary from it. State is shared through
 * default SharedPreferences (current date, selected channels, quick action, caches, per-block
 * events) and through outer fields that the inner AsyncTasks write in the background and read back
 * in onPostExecute. Dialogs that change data finish by calling showInfoForDate so the screen
 * matches what was saved.
 */
package ca.norrivan.agendacore;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for the day screen. It registers itself as a preference listener, but its callback is
 * empty; showInfoForDate still unregisters it around its own writes. onTouch returns false, so
 * touches pass on to the gesture listeners set in onCreateView. As a spinner listener it records
 * the colour chosen for new local events.
 */
public class DayView extends FragmentModule implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnTouchListener, AdapterView.OnItemSelectedListener, OneSignal.NotificationOpenedHandler {

    private static final String DEBUG_TAG = "Gestures";

    String tweetContent;
    /**
     * Thin separators placed between consecutive block rows. The first row gets none, so this list
     * holds one fewer entry than zonesMax and its indexes do not line up with the other zone
     * lists.
     */
    ArrayList blockDividers;
    /**
     * Last notifications response. LoadNotifications writes it in the background, and
     * processNotificationJson re-filters it when the Show All box changes, without a new request.
     */
    JSONObject notificationJSON;
    ArrayList<HashMap<String, String>> notificationList;
    /**
     * Shared calendar singleton. Calling date() on it loads that day's blocks, times, colours and
     * events, which every render step in this class then reads.
     */
    PCoreFlexCalendar theCalendar;
    PCoreSchoolProfile schoolProfile;
    public static boolean firstLaunch = false;
    private ProgressDialog pDialog;
    static final int DATE_DIALOG_ID = 999;
    boolean sidebarOpen, gettingOrientationChanges, helpShowing;
    String newsContent, notificationContent, schoolName;
    /**
     * Unread news count read by the sidebar adapter. CheckNews recounts it against LastReadNews,
     * and LoadNews resets it to zero once news has been shown.
     */
    public static int newsCountCombined = 0;
    String localEventColor = "";
    View mView;
    View overlayView;
    int currentStudent;
    boolean handlingPush;
    /**
     * Date on screen. showInfoForDate assigns it, and nextDay and prevDay shift it in place by one
     * day.
     */
    Calendar currentDate;
    /**
     * Date remembered before leaving for notes, reminders, help or the system calendar editor.
     */
    Calendar savedDate;
    int titleColor;
    CourseInfo courseInfoMgr;
    ChannelEvents channelEventsMgr;
    ProgressDialog progress;
    /**
     * Static so that code without an activity reference can reach the application context; set at
     * the start of onCreateView.
     */
    static Context appContext;
    /**
     * Maps a channel name to a small JSON object with private, hidden and description keys.
     * LoadChannelList rebuilds it, and selectChannels reads it to group channels and mark the
     * private ones.
     */
    Map<String, JSONObject> mChannelInfo;
    ArrayList<HashMap<String, String>> calendarUpdateList;
    String SENDER_ID = "";
    String APP_ID = "";
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * (1000*60)*1 = 60000 ms, one minute.
     */
    private int mUpdateInterval = (1000*60)*1;
    private Handler mUpdateHandler;
    /**
     * validation and validatedchannel carry a ValidateChannelCode result from its background step
     * to its UI step. Each new task resets validation to "void", so an earlier "yes" cannot carry
     * over.
     */
    String appName, validatedchannel, validation;
    /**
     * Zone key such as "Z3" of the block label last tapped or long-pressed. longPressedClass holds
     * that block's class name, and addBlockEvent uses it as its dialog title.
     */
    String website, longPressedZoneKey = "";
    /**
     * mSelectedChannels is saved under Channels in its toString form, e.g. "[Sports, Band]", which
     * onCreateView parses back. mChannelList is the sorted server list plus any selected channels
     * the server did not list.
     */
    ArrayList<String> mSelectedChannels, mChannelList;
    /**
     * quickActionCurrent indexes the quick-action list: 0 news, 1 upcoming, 2 notifications, 3
     * to-dos, 4 website, 5 photo note, 6 student switch. Any other value shows the default icon
     * and runs nothing.
     */
    int appColor, quickActionCurrent;
    boolean isResuming = false;
    /**
     * Most recent notifications task. onCheckboxClicked and the task's own onPostExecute reach it
     * through this field, so it must be set by showNotifications before the overlay checkbox is
     * used.
     */
    LoadNotifications notificationLoader;
    CharSequence[] studentArray;
    String firstRunCheck = "";
    String longPressedClass;
    TextView longPressedClassView;
    AlertDialog channelDialog;
    /**
     * Parallel per-zone lists filled in onCreateView. Index i holds the row, label, start-time
     * cell, end-time cell and vertical divider for zone "Z(i+1)".
     */
    ArrayList zoneBlocks, zoneStarts, zoneEnds, zoneDividers, zoneLabels;
    public static boolean storagePermission;
    private GestureDetector gDetector;
    private Menu mOptionsMenu;
    /**
     * HTML line holding the school's news link, placed before the archive link on the news page.
     * LoadNewsLink fills it, and it stays empty when the school info has none.
     */
    String newsLink = "";
    /**
     * Path of the last photo file created by createImageFile, stored with a "file:" prefix.
     */
    String mCurrentPhotoPath;
    /**
     * Request code for the camera intent. onActivityResult does not check it, so every result
     * leads to the same reload.
     */
    static final int REQUEST_TAKE_PHOTO = 101;

    @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                       final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.day_view, container, false);
        // Stored before anything else because later helpers reach resources through this static
        // field.
        appContext = getActivity().getApplicationContext();
        Calendar.getInstance();
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getActivity());       //get app settings
        firstRunCheck = defaults.getString("CURRENTDATE", "");
        handlingPush = false;
        gettingOrientationChanges = false;
        sidebarOpen = false;
        // Loads appName, appColor and website from the school profile. Failures are only logged,
        // which leaves those fields at their defaults.
        try {
            loadSchoolInfo();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        schoolProfile = PCoreSchoolProfile.sharedSchoolProfile();
        theCalendar = PCoreFlexCalendar.sharedCalendar();
        // Restores the selected student, where 0 is the default timetable, before anything reads
        // the calendar.
        theCalendar.currentStudent = defaults.getInt("CurrentStudent", 0);
        // The events manager is keyed on the profile's app name, so the profile is fetched first.
        channelEventsMgr = new ChannelEvents(getActivity(), schoolProfile.appName);
        channelEventsMgr.LoadUpdates();

        // The sizes are capacity hints only. The loop below adds exactly one entry per zone,
        // except blockDividers, which gets one fewer.
        zoneBlocks = new ArrayList(theCalendar.zonesMax);
        zoneLabels = new ArrayList(theCalendar.zonesMax);
        zoneStarts = new ArrayList(theCalendar.zonesMax);
        zoneEnds = new ArrayList(theCalendar.zonesMax);
        zoneDividers = new ArrayList(theCalendar.zonesMax);
        blockDividers = new ArrayList(theCalendar.zonesMax);

        DisplayMetrics displayMetrics = SchoolAppView.appContext.getResources().getDisplayMetrics();
        float dpHeight = displayMetrics.heightPixels / displayMetrics.density;

        final LinearLayout parentLayout = (LinearLayout)mView.findViewById(R.id.dayblocksLayout);

        // Builds one horizontal row for every possible zone, even when the current day uses fewer.
        // showInfoForDate later hides rows at or beyond zoneCount instead of rebuilding them. Each
        // row holds, in order, the start time, the end time, a 2 dp divider and a label that takes
        // the remaining width.
        for (int i = 0; i < theCalendar.zonesMax; i++) {
            String key = "CLASS" + (i + 1);
            LinearLayout thisBlock = new LinearLayout(getActivity());

            final LinearLayout.LayoutParams blockLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            thisBlock.setLayoutParams(blockLayout);
            thisBlock.setOrientation(LinearLayout.HORIZONTAL);
            thisBlock.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

            final TextView zoneStart = new TextView(getActivity());
            // Placeholder text only; showInfoForDate replaces it with the calendar's block times,
            // or with empty text when times are switched off.
            zoneStart.setText("8:00");
            // Sizes are given in pixels scaled by density, so 12 acts as 12 dp. On a density-3
            // screen it becomes 36 px.
            zoneStart.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, displayMetrics.density * 12);
            zoneStart.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            zoneStart.setGravity(Gravity.TOP | Gravity.LEFT);
            // Fixed widths keep the time columns aligned across rows: 35 dp for the start and 45
            // dp for the end, which also holds the leading dash.
            zoneStart.setLayoutParams(new LinearLayout.LayoutParams((int)(35*displayMetrics.density), LinearLayout.LayoutParams.MATCH_PARENT));

            final TextView zoneEnd = new TextView(getActivity());
            zoneEnd.setText("4:00");
            zoneEnd.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, displayMetrics.density * 12);
            zoneEnd.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            zoneEnd.setGravity(Gravity.TOP | Gravity.RIGHT);
            zoneEnd.setLayoutParams(new LinearLayout.LayoutParams((int)(45*displayMetrics.density), LinearLayout.LayoutParams.MATCH_PARENT));

            final TextView zoneLabel = new TextView(getActivity());
            zoneLabel.setText(key);
            zoneLabel.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, displayMetrics.density * 16);
            // At most three lines and a slightly negative line spacing let long class names fit
            // inside a block row.
            zoneLabel.setMaxLines(3);
            zoneLabel.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            zoneLabel.setLineSpacing(-3 * displayMetrics.density, 1.0f);
            zoneLabel.setGravity(Gravity.TOP | Gravity.LEFT);
            zoneLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
            // The tag "Zn" is read back by notesView and reminderView as the block key passed to
            // the notes screen.
            zoneLabel.setTag("Z" + (i + 1));
            zoneLabel.setPadding((int) (5 * displayMetrics.density), 0, 0, 0);

            zoneStart.setTextColor(Color.BLACK);
            zoneEnd.setTextColor(Color.BLACK);
            zoneLabel.setTextColor(Color.BLACK);

            zoneStarts.add(zoneStart);
            zoneLabels.add(zoneLabel);
            zoneEnds.add(zoneEnd);

            thisBlock.addView(zoneStart);
            thisBlock.addView(zoneEnd);

            View divider = new View(getActivity());
            divider.setBackgroundColor(AppSettings.sharedSettings().isDarkModeOn() ? Color.parseColor("#222222") : Color.parseColor("#e8e8e8"));
            divider.setLayoutParams(new LinearLayout.LayoutParams((int)(2*displayMetrics.density), LinearLayout.LayoutParams.MATCH_PARENT));
            thisBlock.addView(divider);

            zoneDividers.add(divider);

            thisBlock.addView(zoneLabel);
            // Separators are added before every row except the first, so they only ever sit
            // between two rows.
            if (i > 0) {
                View blockdivider = new View(getActivity());
                blockdivider.setBackgroundColor(AppSettings.sharedSettings().isDarkModeOn() ? Color.parseColor("#111111") : Color.parseColor("#f4f4f4"));
                blockdivider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(1*displayMetrics.density)));
                parentLayout.addView(blockdivider);

                blockDividers.add(blockdivider);
            }

            parentLayout.addView(thisBlock);

            zoneBlocks.add(thisBlock);
        }

        // Applies the medium typeface to the day-type line only on API 21 and later.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            TextView daytype = (TextView) mView.findViewById(R.id.dayType);
            daytype.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        }

        // 99 is not a listed quick action, so before a choice is made the button shows the default
        // icon and does nothing.
        quickActionCurrent = defaults.getInt("QuickAction", 99);
        setQuickActionIcon();

        defaults.registerOnSharedPreferenceChangeListener(this);

        mSelectedChannels = new ArrayList<String>();
        String selChannels = defaults.getString("Channels", "[]");
        // The stored value is a list's toString, so the brackets are cut off and the rest is split
        // on commas. Example: "[Sports, Band]" gives "Sports" and " Band", which trim to "Sports"
        // and "Band". The default "[]" leaves a single empty piece, which the length check skips.
        // Duplicates are dropped.
        String[] temp = selChannels.substring(1, selChannels.length() - 1).split(",");

        for (int i = 0;i < temp.length;i++) {
            String chan = temp[i].trim();
            if (chan.length() > 0) {
                if (!mSelectedChannels.contains(chan)) {
                    mSelectedChannels.add(chan);
                }
            }
        }

        mChannelList = new ArrayList<String>();
        mChannelInfo = new HashMap<String, JSONObject>();

        // Fetches the channel list in the background so the channel dialog has data later. Both
        // collections must exist first, because the task clears and fills them.
        new LoadChannelList(getActivity()).execute();

        courseInfoMgr = CourseInfo.sharedCourseInfo();
        courseInfoMgr.LoadUpdates();
        // On the block area, a horizontal swipe moves one day forward or back, a downward fling
        // reveals the pulldown menu and an upward one hides it. Taps and long presses go to tapped
        // and longPress, which work out which block was hit.
        mView.setOnTouchListener(new OnFlingGestureListener() {
            @Override
            public void onTopToBottom() {
                LinearLayout pulldown = (LinearLayout)mView.findViewById(R.id.pulldownLayout);
                pulldown.setVisibility(View.VISIBLE);
            }

            @Override
            public void onRightToLeft() {
                nextDay(null);
            }

            @Override
            public void onLeftToRight() {
                prevDay(null);
            }

            @Override
            public void onBottomToTop() {
                LinearLayout pulldown = (LinearLayout)mView.findViewById(R.id.pulldownLayout);
                pulldown.setVisibility(View.GONE);
            }

            @Override
            public void handleLongPress(MotionEvent e) {
                Calendar longdate = (Calendar)currentDate.clone();
                longPress(e);
            }

            @Override
            public boolean handleTap(MotionEvent e) {
                return tapped(e);
            }
        });

        mView.findViewById(R.id.pulldown1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showToday(v);
                mView.findViewById(R.id.pulldownLayout).setVisibility(View.GONE);
            }});

        mView.findViewById(R.id.pulldown2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The picker opens at the shared calendar's date rather than at currentDate;
                // DateSetListener then shows the chosen day.
                DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DateSetListener(),
                        PCoreFlexCalendar.sharedCalendar().currentDate.get(Calendar.YEAR), PCoreFlexCalendar.sharedCalendar().currentDate.get(Calendar.MONTH),
                        PCoreFlexCalendar.sharedCalendar().currentDate.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }});

        mView.findViewById(R.id.pulldown3).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDetail();
                mView.findViewById(R.id.pulldownLayout).setVisibility(View.GONE);
            }});

        mView.findViewById(R.id.pulldown4).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addLocalEvent(v);
                mView.findViewById(R.id.pulldownLayout).setVisibility(View.GONE);
            }});

        // The day summary is a WebView with its own touch handling, so it needs its own listener.
        // Here a tap and a long press both open the full day detail.
        mView.findViewById(R.id.dayInfo).setOnTouchListener(new OnFlingGestureListener() {
            @Override
            public void onTopToBottom() {
                LinearLayout pulldown = (LinearLayout)mView.findViewById(R.id.pulldownLayout);
                pulldown.setVisibility(View.VISIBLE);
            }

            @Override
            public void onRightToLeft() {
                nextDay(null);
            }

            @Override
            public void onLeftToRight() {
                prevDay(null);
            }

            @Override
            public void onBottomToTop() {
                LinearLayout pulldown = (LinearLayout)mView.findViewById(R.id.pulldownLayout);
                pulldown.setVisibility(View.GONE);
            }

            @Override
            public void handleLongPress(MotionEvent e) {
                showDetail();
            }

            @Override
            public boolean handleTap(MotionEvent e) {
                showDetail();
                return true;
            }
        });

        // The watermark is loaded only when an app name is configured. It is read from assets
        // under the app's file prefix, and a missing file leaves the image view unchanged.
        if (AgendaApplication.appname.length() > 0) {
            AssetManager assetManager = getActivity().getAssets();
            InputStream istr;

            try {
                istr = assetManager.open(AgendaApplication.filePrefix() + "watermark.png");
                ImageView imageView;
                imageView = (ImageView)mView.findViewById(R.id.DayLogoView);
                Bitmap bitmap = BitmapFactory.decodeStream(istr);
                istr.close();
                imageView.setImageBitmap(bitmap);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return mView;
    }

    /**
     * Re-reads the date from the shared calendar and repaints, so changes other screens made to
     * the shared calendar show here on resume. courseInfoMgr is set only once onCreateView has
     * run, so the check stops refresh from painting before the views exist.
     */
    @Override public void refresh()
    {
        // Replaced two lines below; this only keeps currentDate non-null in between.
        if (currentDate == null) {
            currentDate = Calendar.getInstance();
        }

        if (theCalendar == null) {
            theCalendar = PCoreFlexCalendar.sharedCalendar();
        }

        // After this line currentDate and the calendar's field refer to the same Calendar object,
        // so an in-place add in nextDay or prevDay changes that object too.
        currentDate = theCalendar.currentDate;

        if (courseInfoMgr!= null) {
            showInfoForDate(currentDate);
        }
    }

    @Override public void onResume()
    {
        super.onResume();
        refresh();
    }

    /**
     * Opens the to-do list activity, passing "1-3" as the class name extra along with the app
     * colour and name.
     */
    public void showToDos()
    {
        Intent intent = new Intent(getActivity(), AllTodos.class);

        intent.putExtra("CLASSNAME", "1-3");
        intent.putExtra("APPCOLOR", appColor);
        intent.putExtra("APPNAME", appName);

        startActivity(intent);
    }

    /**
     * Tests a point given in screen coordinates against the view's on-screen rectangle, edges
     * included. Example: a view at (0, 400) that is 300 by 120 contains y values 400 through 520
     * for any x from 0 to 300.
     */
    private boolean isViewContains(View view, float rx, float ry) {
        int[] l = new int[2];
        view.getLocationOnScreen(l);
        int x = l[0];
        int y = l[1];
        int w = view.getWidth();
        int h = view.getHeight();

        if (rx < x || rx > x + w || ry < y || ry > y + h) {
            return false;
        }
        return true;
    }

    /**
     * Runs for every result, whatever the request code or outcome, including a photo capture or a
     * calendar edit. It reloads the timetable so edits made elsewhere appear, then repaints the
     * current date.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        theCalendar.loadTimetable();
        showInfoForDate(currentDate);
    }

    @Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
    }

    /**
     * Saves the date and shows the bundled help page in the calendar module's overlay. Nothing
     * happens when that module is not set.
     */
    public void showHelp(View view)
    {
        savedDate = currentDate;

        if (SchoolAppView.calendarModule != null) {
            SchoolAppView.calendarModule.showOverlay("", loadTextFile("help.html"), false);
        }
    }

    public void showToday(View view)
    {
        // Two separate "now" instances are created: savedDate keeps the first, and showInfoForDate
        // makes the second the new currentDate.
        savedDate = currentDate = Calendar.getInstance();
        showInfoForDate(Calendar.getInstance());
    }

    /**
     * Opens the notes screen for the tapped block label on top of this module. A blank label means
     * an empty block, so nothing opens. The label's tag, such as "Z2", becomes the notes block
     * key.
     */
    public void notesView(View view, String notesClass)
    {
        savedDate = currentDate;
        TextView tview = (TextView)view;
        if (!tview.getText().equals("")) {
            TabbedNotes tabbedNotes = new TabbedNotes();
            tabbedNotes.className = notesClass;
            tabbedNotes.blockKey = (String)view.getTag();

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(R.id.module_container, tabbedNotes).commit();
            tabbedNotes.refresh();
        }
    }

    /**
     * Same as notesView, but sets preference to 4 before adding the fragment. Long presses come
     * here, while taps go to notesView.
     */
    public void reminderView(View view, String notesClass)
    {
        savedDate = currentDate;
        TextView tview = (TextView)view;
        if (!tview.getText().equals("")) {
            final TabbedNotes tabbedNotes = new TabbedNotes();
            tabbedNotes.className = notesClass;
            tabbedNotes.blockKey = (String) view.getTag();
            tabbedNotes.preference = 4;

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(R.id.module_container, tabbedNotes).commit();
            tabbedNotes.refresh();
        }
    }

    /**
     * Moves currentDate one day forward in place and repaints. Swipes call this with a null view,
     * which is never read.
     */
    public void nextDay(View view)
    {
        currentDate.add(Calendar.DATE, 1);
        showInfoForDate(currentDate);
    }

    /**
     * Mirror of nextDay, one day back; the null view from swipes is likewise ignored.
     */
    public void prevDay(View view)
    {
        currentDate.add(Calendar.DATE, -1);
        showInfoForDate(currentDate);
    }

    /**
     * Opens the system calendar editor prefilled with a one-hour event for the given block label.
     * The title is the label text and the description is appName plus "." plus the zone, e.g.
     * "App.Z3".
     */
    public void setReminder(View view)
    {
        TextView theView = (TextView)view;

        try {
            Intent intent = null;

            // The calendar-provider intent is built only on API 14 and later; on older versions
            // nothing happens.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                String theZone = "Z1";
                // The zone is found by comparing the view object with each stored label. If none
                // matches, it stays "Z1".
                for (int i = 0; i < theCalendar.zonesMax; i++) {
                    if (zoneLabels.get(i) == theView) {
                        theZone = "Z" + (i + 1);
                    }
                }
                Calendar beginTime = (Calendar) currentDate.clone();
                // Starts at 8:00 AM on the shown date and ends one hour later. HOUR is set
                // together with AM_PM so that the 12-hour fields agree.
                beginTime.set(Calendar.HOUR, 8);
                beginTime.set(Calendar.MINUTE, 0);
                beginTime.set(Calendar.AM_PM, Calendar.AM);
                Calendar endTime = (Calendar) beginTime.clone();
                endTime.add(Calendar.HOUR, 1);
                savedDate = currentDate;

                intent = new Intent(Intent.ACTION_EDIT)
                        .setData(CalendarContract.Events.CONTENT_URI)
                        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getTimeInMillis())
                        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis())
                        .putExtra(CalendarContract.Events.TITLE, theView.getText())
                        .putExtra(CalendarContract.Events.DESCRIPTION, appName + "." + theZone);
                startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            AlertDialog.Builder alert;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                alert = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            } else {
                alert = new AlertDialog.Builder(getActivity());
            }
            alert.setMessage("Unable to add reminder - check calendar settings");
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            alert.show();
        }
    }

    /**
     * Shows a dialog that attaches one event label to a block on a given date. The label is stored
     * in default preferences under "yyyy-MM-dd.EVENT.Zn", the same keys showUpcoming reads. The
     * spinner offers the teacher entries for that weekday and block, followed by the standard
     * event types. The free-text field, prefilled with any saved value, takes precedence over the
     * spinner.
     */
    public void addBlockEvent(final Calendar theDate, final String zoneKey)
    {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        SharedPreferences defaults;

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View promptView = layoutInflater.inflate(R.layout.blockeventadder, null);

        final String blockeventStorageKey = formatter.format(theDate.getTime()) + ".EVENT." + zoneKey;
        final Spinner eventSpinner = (Spinner) promptView.findViewById(R.id.eventSpinner);
        final EditText eventText = (EditText) promptView.findViewById(R.id.eventUserEntered);

        List<String> list = new ArrayList<String>();

        String dayref;
        String weekDay = "";
        // Weekday names are spelled out in English so they match the profile's eventlist_<Weekday>
        // keys whatever the device language.
        int dayOfWeek = theDate.get(Calendar.DAY_OF_WEEK);

        if (Calendar.MONDAY == dayOfWeek) {
            weekDay = "Monday";
        }
        if (Calendar.TUESDAY == dayOfWeek) {
            weekDay = "Tuesday";
        }
        if (Calendar.WEDNESDAY == dayOfWeek) {
            weekDay = "Wednesday";
        }
        if (Calendar.THURSDAY == dayOfWeek) {
            weekDay = "Thursday";
        }
        if (Calendar.FRIDAY == dayOfWeek) {
            weekDay = "Friday";
        }
        if (Calendar.SATURDAY == dayOfWeek) {
            weekDay = "Saturday";
        }
        if (Calendar.SUNDAY == dayOfWeek) {
            weekDay = "Sunday";
        }

        dayref = "eventlist_" + weekDay;
        String rawlist = schoolProfile.eventLists.get(dayref);

        // The weekday list has one entry per teacher, separated by "$$". Each entry is comma
        // separated, with the teacher first and block n at position n. Example: for "Z2" and the
        // entry "T,101,204", the split gives three parts, and 3 > 2, so "T: 204" is added. Entries
        // too short for the block are skipped. The -1 limit keeps trailing empty columns, so
        // positions stay aligned.
        String[] teacherlist = rawlist.split("\\$\\$");
        for (String teacherentry : teacherlist) {
            Integer blockindex = Integer.valueOf(zoneKey.split("Z")[1]);
            String[] tblocks = teacherentry.split(",", -1);
            if (tblocks.length > blockindex) {
                String teacher = tblocks[0];
                list.add(teacher + ": " + tblocks[blockindex]);
            }
        }

        String[] defaultList = {getString(R.string.str_elist_assignment), getString(R.string.str_elist_test), getString(R.string.str_elist_quiz), getString(R.string.str_elist_exam),
                getString(R.string.str_elist_review), getString(R.string.str_elist_practice), getString(R.string.str_elist_rehearsal), getString(R.string.str_elist_performance),
                getString(R.string.str_elist_assembly), getString(R.string.str_elist_fieldtrip), getString(R.string.str_elist_none)};

        for (String def : defaultList) {
            list.add(def);
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.dark_spinner_item, list);
        eventSpinner.setAdapter(dataAdapter);
        defaults = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Prefills any saved value so reopening the dialog shows it, and pressing Save without
        // edits keeps it.
        eventText.setText(defaults.getString(blockeventStorageKey, ""));

        AlertDialog eventDialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            eventDialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
        } else {
            eventDialog = new AlertDialog.Builder(getActivity()).create();
        }
        // The title is the class of the block last touched, as set by tapped or longPress.
        eventDialog.setTitle(longPressedClass);

        eventDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.str_Cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int buttonId)
                    {
                    }
                });

        eventDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.str_saveevent),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int buttonId)
                    {
                        // Free text wins over the spinner. A choice equal to "-- NONE --", or an
                        // empty result, removes the stored event; anything else is saved. Every
                        // branch repaints so the change shows at once.
                        String event = String.valueOf(eventSpinner.getSelectedItem()).trim();

                        String uevent = eventText.getText().toString().trim();
                        if (!uevent.isEmpty()) {
                            event = uevent;
                        }

                        if (!event.isEmpty()) {
                            if (!event.equals("-- NONE --")) {
                                SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                                defaults.edit().putString(blockeventStorageKey, event).commit();
                                showInfoForDate(currentDate);
                            } else {
                                SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                                defaults.edit().remove(blockeventStorageKey).commit();
                                showInfoForDate(currentDate);
                            }
                        } else {
                            SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                            defaults.edit().remove(blockeventStorageKey).commit();
                            showInfoForDate(currentDate);
                        }
                    }
                });
        // Delete removes the stored event whatever is selected or typed.
        eventDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.str_Delete),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int buttonId)
                    {
                        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                        defaults.edit().remove(blockeventStorageKey).commit();
                        showInfoForDate(currentDate);
                    }
                });
        eventDialog.setView(promptView);
        eventDialog.show();
    }

    /**
     * Decides what a single tap does and returns whether it was consumed. While the pulldown is
     * open, taps are swallowed. A tap inside the day summary opens the detail overlay. Elsewhere
     * the tap is matched against each block label, and on a day where isSpecialDay is false the
     * hit block's notes open. A tap outside the summary returns true even when no label matched.
     * Any exception returns whatever was decided up to that point.
     */
    public boolean tapped(MotionEvent event)
    {
        boolean processed = false;

        try {
            if (mView.findViewById(R.id.pulldownLayout).getVisibility() == View.VISIBLE) {
                processed = true;
            } else {
                int x = (int) event.getX();
                int y = (int) event.getY();

                DisplayMetrics metrics = getResources().getDisplayMetrics();
                int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.0f, metrics);

                Rect rectangle = new Rect();

                View dayInfoView = mView.findViewById(R.id.dayInfo);
                dayInfoView.getHitRect(rectangle);

                // The hit rectangle is in parent coordinates, so the tap's view-local point is
                // tested against it first. Label matching below uses on-screen positions, so only
                // Y is switched to the raw screen value; X stays view-local.
                if (!rectangle.contains(x, y)) {
                    y = (int) event.getRawY();
                    for (int i = 0; i < theCalendar.zonesMax; i++) {
                        TextView tv = (TextView) zoneLabels.get(i);
                        if (isViewContains(tv, x, y)) {
                            if (!theCalendar.isSpecialDay()) {
                                longPressedZoneKey = "Z" + String.valueOf(i + 1);
                                // The class comes from the calendar's block map for the date on
                                // screen, so showInfoForDate must already have loaded that date.
                                longPressedClass = theCalendar.classForBlock.get(longPressedZoneKey);
                                notesView(tv, longPressedClass);
                                return true;
                            }
                        }
                    }
                    return true;
                } else {
                    showDetail();
                    processed = true;
                }
            }
        } catch (Exception e) {
        }

        return processed;
    }

    /**
     * Long-press counterpart of tapped, with the same hit testing. A hit block opens reminderView
     * instead of notesView, and the result is not reported back.
     */
    public void longPress(MotionEvent event)
    {
        try {
            if (mView.findViewById(R.id.pulldownLayout).getVisibility() == View.VISIBLE) {
            } else {
                int x = (int) event.getX();
                int y = (int) event.getY();

                DisplayMetrics metrics = getResources().getDisplayMetrics();
                int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.0f, metrics);

                Rect rectangle = new Rect();

                View dayInfoView = mView.findViewById(R.id.dayInfo);
                dayInfoView.getHitRect(rectangle);

                if (!rectangle.contains(x, y)) {
                    y = (int) event.getRawY();
                    for (int i = 0; i < theCalendar.zonesMax; i++) {
                        TextView tv = (TextView) zoneLabels.get(i);
                        if (isViewContains(tv, x, y)) {
                            if (!theCalendar.isSpecialDay()) {
                                longPressedZoneKey = "Z" + String.valueOf(i + 1);
                                longPressedClass = theCalendar.classForBlock.get(longPressedZoneKey);
                                reminderView(tv, longPressedClass);
                                return;
                            }
                        }
                    }
                } else {
                    showDetail();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Handles the Show All box in the notifications overlay. It saves the choice, re-filters the
     * last fetched notifications without a new request and reloads the overlay page. It relies on
     * notificationLoader and its JSON from an earlier showNotifications.
     */
    public void onCheckboxClicked(View view) {
        // Is the view now checked?
        boolean checked = ((CheckBox)view).isChecked();

        if (view.getId() == R.id.overlayToggleButton) {
            SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getActivity());
            defaults.edit().putBoolean("ShowAllNotifications", checked).commit();

            notificationLoader.processNotificationJson(checked);
            boolean showingNotis = sidebarOpen;
            WebView wv = (WebView) mView.findViewById(R.id.overlayContent);
            wv.loadDataWithBaseURL("file:///android_asset", PCoreSchoolProfile.htmlBody() + "<br /><br /><br /><br />" + notificationContent + "<br /><br /><br /><br /><br /><br /></body></html>", "text/html", "utf-8", null);
        }
    }

    /**
     * Builds an HTML list of the next 46 days, counted from the real today rather than from the
     * date on screen. Each day is loaded into the shared calendar to read its events, day type and
     * block times. Saved block events come from preferences. Finally the shared calendar is
     * pointed back at the shown date, and the list opens in the overlay.
     */
    public void showUpcoming()
    {
        String htmlString = "";
        Calendar workingDate = Calendar.getInstance();
        Calendar startingDate = currentDate;
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // day runs from 0 to 45 inclusive, so there are 46 iterations; workingDate advances by one
        // day at the end of each.
        for (int day = 0; day <= 45;day++) {
            theCalendar.date(workingDate);

            String daytype = "";
            String tmpString = "";
            Boolean foundSomething = false;

            ArrayList schoolEvents = new ArrayList(3);
            ArrayList blockEvents = new ArrayList(10);
            ArrayList reminderEvents = new ArrayList(10);

            // Every calendar event for the day becomes a span: the category in brackets, the
            // title, then italic detail and a 12-hour time. An event colour is drawn as its RGB at
            // 50% opacity.
            for (SchoolEvent event : theCalendar.allEvents) {
                String chan = "";
                String time = "";
                String deets = "";
                String color = "";

                if ((event.category != null) && (event.category.length() > 0)) {
                    chan = "[" + event.category + "]";
                }
                if ((event.color != null) && (event.color.length() > 0)) {
                    int c = Color.parseColor(event.color);
                    color = "background-color: rgba(" + Color.red(c) + "," + Color.green(c) + "," + Color.blue(c) + ",0.5)";
                }
                if ((event.detail != null) && (event.detail.length() > 0)) {
                    deets = event.detail;
                }

                if ((event.time != null) && (event.time.length() > 0)) {
                    time = "@" + HGACoreUtils.timeString24to12(event.time);
                }

                String eString = String.format("<span style='%s'>%s %s <em>%s %s</em></span>", color, chan, event.title, deets, time);

                schoolEvents.add(eString);
                foundSomething = true;
            }

            // The key list is fixed, so zonesMax must not exceed 12 here.
            String[] zones = {"Z1", "Z2", "Z3", "Z4", "Z5", "Z6", "Z7", "Z8", "Z9", "Z10", "Z11", "Z12"};

            SimpleDateFormat dfDate_day = new SimpleDateFormat("yyyy-MM-dd");

            channelEventsMgr.findDate(dfDate_day.format(workingDate.getTime()));

            for (int i = 0;i<theCalendar.zonesMax;i++) {
                String zone = zones[i];

                // The keys match those written by addBlockEvent. Each saved event is listed with
                // its block start time and class name.
                String blockeventStorageKey = dfDate_day.format(workingDate.getTime()) + ".EVENT." + zone;
                String event = defaults.getString(blockeventStorageKey, "");
                if (!event.isEmpty()) {
                    foundSomething = true;
                    String eString = event + "<br />" + theCalendar.blockStart.get(zone) + "&nbsp;(" + theCalendar.classForBlock.get(zone) + ")";

                    blockEvents.add(eString);
                }
            }

            daytype = theCalendar.dayType;

            // A day-type code that has an entry in dictSpecialDays is shown by that entry's name.
            if (theCalendar.dictSpecialDays.get(daytype) != null) {
                daytype = theCalendar.dictSpecialDays.get(theCalendar.dayType);
            }

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            String linkDate = format.format(workingDate.getTime());

            if (day == 0) {
                tmpString = "<div style='border-bottom-style: solid; border-bottom-width: 2px; border-color: "+ String.format("#%06X", (0xFFFFFF & appColor))+";'>TODAY (" + daytype + ")<div style='display: inline-block; float: right; padding: 2px; margin: 2px; margin-right: 0px;text-align: center; color: #000'><a href='didtap://upcoming/" + linkDate + "' style='text-decoration: none;'>Go</a></div></div>";
                htmlString += tmpString;
            } else if (day == 1) {
                tmpString = "<br /><div style='border-bottom-style: solid; border-bottom-width: 2px; border-color: "+ String.format("#%06X", (0xFFFFFF & appColor))+";'>TOMORROW (" + daytype + ")<div style='display: inline-block; float: right; padding: 2px; margin: 2px; margin-right: 0px;text-align: center; color: #000'><a href='didtap://upcoming/" + linkDate + "' style='text-decoration: none;'>Go</a></div></div>";
                htmlString += tmpString;
            } else {
                if (foundSomething) {
                    tmpString = "<br /><div style='border-bottom-style: solid; border-bottom-width: 2px; border-color: "+ String.format("#%06X", (0xFFFFFF & appColor))+";'>" + theCalendar.dateString + " (" + daytype + ")<div style='display: inline-block; float: right; padding: 2px; margin: 2px; margin-right: 0px;text-align: center; color: #000'><a href='didtap://upcoming/" + linkDate + "' style='text-decoration: none;'>Go</a></div></div>";
                    htmlString += tmpString;
                }
            }

            // School events are listed with filled bullets and block events with hollow ones.
            // Blank entries are skipped.
            if (foundSomething) {
                if (schoolEvents.size() > 0) {
                    htmlString += "<ul style='list-style-type: disc;'>";
                    for (int i=0;i<schoolEvents.size();i++) {
                        String ev = (String)schoolEvents.get(i);
                        if (!ev.trim().isEmpty()) {
                            htmlString += "<li>" + ev + "</li>";
                        }
                    }
                    htmlString += "</ul>";
                }
                if (blockEvents.size() > 0) {
                    htmlString += "<ul style='list-style-type: circle;'>";
                    for (int i=0;i<blockEvents.size();i++) {
                        String ev = (String)blockEvents.get(i);
                        if (!ev.trim().isEmpty()) {
                            htmlString += "<li>"  + ev + "</li>";
                        }
                    }
                    htmlString += "</ul>";
                }

                if (reminderEvents.size() > 0) {
                }

            }

            workingDate.add(Calendar.DATE, 1);
        }

        // Points the shared calendar back at the date on screen, since the loop left it on the
        // last day scanned.
        theCalendar.date(startingDate);
        SchoolAppView.calendarModule.showOverlay("Upcoming Events", htmlString, false);
    }

    /**
     * Records the colour for a new local event. Position 0 means no colour. Any other position
     * formats the matching HGACoreUtils.colorArray entry as "#RRGGBB", with alpha dropped.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        if (pos > 0) {
            localEventColor = String.format("#%06X", (0xFFFFFF & HGACoreUtils.colorArray[pos]));
        } else {
            localEventColor = "";
        }
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Dialog for adding a timed, coloured event to the shown date's local events, with a list of
     * the existing ones below for deletion. Save appends to theCalendar.localEvents, persists them
     * through saveLocalEvents and repaints. Done only closes the dialog.
     */
    public void addLocalEvent(View v)
    {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        SharedPreferences defaults;

        defaults = PreferenceManager.getDefaultSharedPreferences(getActivity());

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View promptView = layoutInflater.inflate(R.layout.localeventadder, null);

        final String eventStorageKey = formatter.format(currentDate.getTime()) + ".LOCALEVENTS";
        final Spinner eventColor = (Spinner)promptView.findViewById(R.id.eventColor);
        final EditText eventText = (EditText)promptView.findViewById(R.id.localEvent);
        final TimePicker eventTime = (TimePicker)promptView.findViewById(R.id.timePickerLE);

        ArrayList<String> colorList = new ArrayList<String>();

        String[] colorarray = getResources().getStringArray(R.array.colorNames);
        colorList.addAll(Arrays.asList(colorarray));
        ColorSpinnerAdapter adapter = new ColorSpinnerAdapter(getActivity(), R.layout.color_spinner_rows, colorList, getResources());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        eventColor.setAdapter(adapter);
        eventColor.setSelection(0);
        // The fragment is the spinner's listener, so the selection lands in localEventColor, which
        // Save reads.
        eventColor.setOnItemSelectedListener(this);

        final ListView eventDeleter = (ListView) promptView.findViewById(R.id.event_list);
        LocalEventAdapter deleteAdapter = new LocalEventAdapter(getActivity(), theCalendar.localEvents, theCalendar);
        eventDeleter.setAdapter(deleteAdapter);

        AlertDialog eventDialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            eventDialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
        } else {
            eventDialog = new AlertDialog.Builder(getActivity()).create();
        }

        eventDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.str_done),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int buttonId)
                    {
                    }
                });

        eventDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.str_saveevent),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int buttonId)
                    {
                        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                        // getHour and getMinute exist from API 23; older versions use the earlier
                        // getters. The time is stored as a two-digit 24-hour "HH:mm", so 9:05 pm
                        // becomes "21:05".
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            theCalendar.localEvents.add(new SchoolEvent(eventText.getText().toString(), "", localEventColor, "", String.format("%02d:%02d", eventTime.getHour(), eventTime.getMinute())));
                        } else {
                            theCalendar.localEvents.add(new SchoolEvent(eventText.getText().toString(), "", localEventColor, "", String.format("%02d:%02d", eventTime.getCurrentHour(), eventTime.getCurrentMinute())));
                        }
                        theCalendar.saveLocalEvents();
                        showInfoForDate(currentDate);
                    }
                });

        eventDialog.setView(promptView);

        eventDialog.show();
    }

    public void showDetail(View v)
    {
        showDetail();
    }

    /**
     * Opens the overlay with the day's date string and full HTML detail from the shared calendar,
     * which must already be set to the shown date. Nothing happens when the calendar module is not
     * set.
     */
    public void showDetail()
    {
        if (theCalendar == null) {
            theCalendar = PCoreFlexCalendar.sharedCalendar();
        }

        if (SchoolAppView.calendarModule != null) {
            SchoolAppView.calendarModule.showOverlay(theCalendar.dateString, theCalendar.dayDetailHTML(channelEventsMgr), false);
        }
    }

    /**
     * Central repaint for a date. It points the shared calendar at the date and saves it, then
     * redraws the day-type line, the event summary WebView, and every block row's label,
     * visibility, colours and times from the calendar. Every navigation and every saving dialog
     * ends here, so any new per-day element belongs in this method.
     */
    public void showInfoForDate(Calendar newDate)
    {
        currentDate = newDate;
        // Must come first, because everything below reads blocks, times, colours and events for
        // this date from the calendar.
        theCalendar.date(newDate);
        View rootLayout = getView().findViewById(R.id.RelativeLayout1);
        rootLayout.setBackgroundColor(AppSettings.sharedSettings().isDarkModeOn() ? Color.BLACK : Color.WHITE);

        if (SchoolAppView.calendarModule != null) {
            SchoolAppView.calendarModule.updateHeader(currentDate);
            SchoolAppView.calendarModule.setQuickActionIcons();
        }

        //Save date
        SimpleDateFormat dfDate_day = new SimpleDateFormat("yyyy-MM-dd");
        dfDate_day.setCalendar(newDate);

        String lookupString = dfDate_day.format(newDate.getTime());
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The listener is removed around these writes so they do not trigger
        // onSharedPreferenceChanged. CURRENTDATE is stored as "yyyy-MM-dd", and onCreateView reads
        // it on the next launch.
        defaults.unregisterOnSharedPreferenceChangeListener(this);
        defaults.edit().putString("CURRENTDATE", lookupString).commit();
        defaults.edit().putBoolean("SAVED", false).commit();
        defaults.registerOnSharedPreferenceChangeListener(this);

        SimpleDateFormat dfDate_weekday = new SimpleDateFormat("EEEE");
        String dateString = dfDate_weekday.format(newDate.getTime());

        SimpleDateFormat dfDate_date = new SimpleDateFormat("MMM dd, yyyy");
        dfDate_date.setCalendar(newDate);
        String dateString2 = dfDate_date.format(newDate.getTime());

        for (Object d : blockDividers) {
            View v = (View)d;
            v.setBackgroundColor(AppSettings.sharedSettings().isDarkModeOn() ? Color.parseColor("#111111") : Color.parseColor("#f4f4f4"));
        }

        TextView dtype = (TextView)mView.findViewById(R.id.dayType);
        dtype.setText("");
        dtype.setText(theCalendar.typeString);
        dtype.setTextColor(AppSettings.sharedSettings().isDarkModeOn() ? Color.WHITE : Color.BLACK);

        WebView dinfo = (WebView)mView.findViewById(R.id.dayInfo);

        dinfo.setBackgroundColor(Color.TRANSPARENT);
        String color;
        if (AppSettings.sharedSettings().isDarkModeOn()) {
            color = "color: #ffcc33; ";
        } else {
            color = "color: #0000cc; ";
        }

        String htmlString = "<style>body {background-color: transparent; background: transparent;}</style><div style=\"text-align: center; " + color + "\">" + theCalendar.tagString + "</div>";

        DisplayMetrics displayMetrics = SchoolAppView.appContext.getResources().getDisplayMetrics();
        float dpHeight = displayMetrics.heightPixels / displayMetrics.density;

        String detailColor = " color: #880088;";
        // With no events, the summary shows only the calendar's tag string. With events, the event
        // list replaces it.
        if (theCalendar.allEvents.size() > 0) {
            htmlString = "<style>body {background-color: transparent; background: transparent; font-size: 14px;}</style>";
            // Number of events shown: 2, or 3 when the screen is over 600 dp tall, or zonesMax on
            // a special day, but never more than exist. Example: 5 events on a 700 dp screen shows
            // 3 plus a "+2 other events" line.
            int maxEvents = 2;
            if (dpHeight > 600) {
                maxEvents = 3;
            }
            if (theCalendar.isSpecialDay()) {
                maxEvents = theCalendar.zonesMax;
            }
            if (maxEvents > theCalendar.allEvents.size()) {
                maxEvents = theCalendar.allEvents.size();
            }
            for (int eIndex = 0; eIndex < maxEvents; eIndex++) {
                SchoolEvent event = theCalendar.allEvents.get(eIndex);
                String chan = "";
                String time = "";

                if (AppSettings.sharedSettings().isDarkModeOn()) {

                }

                String title = event.title;

                if ((event.category != null) && (event.category.length() > 0)) {
                    chan = "<span style=\" font-size: smaller; " + detailColor + "\"><em> [" + event.category + "]</em></span>";
                }


                // An event with a colour gets a border in that colour and a 50% fill of it. An
                // event without one gets the mode's default text colour and a faint grey fill.
                if ((event.color != null) && (event.color.length() > 0)) {

                    if (AppSettings.sharedSettings().isDarkModeOn()) {
                        color = "color: #ffffff; ";
                    } else {
                        color = "color: #000000; ";
                    }
                    int c = Color.parseColor(event.color);
                    color = color + "border: 1px solid " + event.color + "; background-color: rgba(" + Color.red(c) + "," + Color.green(c) + "," + Color.blue(c) + ",0.5);";
                } else {
                    if (AppSettings.sharedSettings().isDarkModeOn()) {
                        color = "color: #fecc33; border: 1px solid #444; background-color: rgba(100,100,100,0.1);";
                    } else {
                        color = "color: #0000ff;  border: 1px solid #888; background-color: rgba(0,0,0,0.1); ";
                    }
                }

                // Times of "0:00" or "00:00" are treated as no time, so no "@" part is added.
                if ((event.time != null) && (event.time.length() > 0) && !event.time.equals("0:00") && !event.time.equals("00:00")) {
                    time = "<span style=\" font-size: smaller; " + detailColor + "\"><em> @ " + HGACoreUtils.timeString24to12(event.time) + "</em></span>";
                }

                htmlString += "<div style=\"padding: 4px; margin: 0px; margin-bottom: 4px; " + color + " border-radius: 16px; text-align: center; \">"+title+time+chan+"</div>";
            }

            if (theCalendar.allEvents.size() > maxEvents) {
                if (AppSettings.sharedSettings().isDarkModeOn()) {
                    color = "color: #ffcc33; ";
                } else {
                    color = "color: #0000cc; ";
                }
                String moreString;
                // Singular wording when exactly one event is left over.
                if ((theCalendar.allEvents.size() - maxEvents) == 1) {
                    moreString = "+1 other event";
                } else {
                    moreString = "+" + String.valueOf(theCalendar.allEvents.size() - maxEvents) + " other events";
                }
                htmlString += "<div style=\"padding: 2px; margin: 0px; " + color + " text-align: center; " + detailColor + " \">"+moreString+"</div>";
            }
        }

        // On screens denser than 2, the WebView starts scaled to density×100 percent, e.g. 300 at
        // density 3.
        if (displayMetrics.density > 2.0) {
            dinfo.setInitialScale(Math.round(100*displayMetrics.density));
        }

        dinfo.loadDataWithBaseURL("file:///android_asset", AppSettings.sharedSettings().wrapHTML(htmlString, false), "text/html", "utf-8", null);

        for (int i = 0; i < theCalendar.zonesMax; i++) {
            String key = "Z" + (i + 1);
            // Labels use the prefixed block names when showBlockNames is on, and the plain names
            // otherwise.
            String title = (AppSettings.sharedSettings().showBlockNames ? theCalendar.blocksPrefixed : theCalendar.blocks).get(key);
            ((TextView) zoneLabels.get(i)).setText(title);
            // Rows past the day's zoneCount are hidden by setting the row to GONE, so the visible
            // blocks share the height. Their child views are only made invisible.
            if (i >= theCalendar.zoneCount) {
                ((View)zoneBlocks.get(i)).setVisibility(View.GONE);
                ((View)zoneLabels.get(i)).setVisibility(View.INVISIBLE);
                ((View)zoneStarts.get(i)).setVisibility(View.INVISIBLE);
                ((View)zoneEnds.get(i)).setVisibility(View.INVISIBLE);
                ((View)zoneDividers.get(i)).setVisibility(View.INVISIBLE);
            } else {
                ((View)zoneBlocks.get(i)).setVisibility(View.VISIBLE);
                ((View)zoneLabels.get(i)).setVisibility(View.VISIBLE);
                ((View)zoneStarts.get(i)).setVisibility(View.VISIBLE);
                ((View)zoneEnds.get(i)).setVisibility(View.VISIBLE);
                ((View)zoneDividers.get(i)).setVisibility(View.VISIBLE);
            }
        }

        if (theCalendar.typeString.equals("WE") || theCalendar.typeString.equals("PD") || theCalendar.typeString.equals("X") || theCalendar.typeString.equals("EX") || theCalendar.typeString.equals("DA") || theCalendar.typeString.equals("SID") || theCalendar.typeString.equals("RC") || !theCalendar.typeString.equals("")) {
        }

        for (int i = 0; i < theCalendar.zonesMax; i++) {
            String key = "Z" + (i+1);
            // For each block, the label is filled with the block colour, the time cells get the
            // same colour at alpha 200, and the divider takes the palette colour at the block's
            // colour index.
            Integer BlockColor = theCalendar.colors.get(key);
            Integer ColorIndex = theCalendar.colorIndexes.get(key);

            Integer TimesColor = Color.argb(200, Color.red(BlockColor), Color.green(BlockColor), Color.blue(BlockColor));
            Integer DividerColor = HGACoreUtils.colorArray[ColorIndex];

            // A block whose colour equals the first palette colour at alpha 102 keeps that colour
            // unchanged on its time cells.
            if (BlockColor == Color.argb(102, Color.red(HGACoreUtils.colorArray[0]), Color.green(HGACoreUtils.colorArray[0]), Color.blue(HGACoreUtils.colorArray[0]))) {
                TimesColor = BlockColor;
            }

            // Blocks with colour 0, palette index 0, or an index above 29 get time cells in the
            // block colour and a neutral divider.
            if ((BlockColor == 0) || (ColorIndex == 0) || (ColorIndex > 29)) {
                TimesColor = BlockColor;
                DividerColor = AppSettings.sharedSettings().isDarkModeOn() ? Color.parseColor("#222222") : Color.parseColor("#e8e8e8");
            }

            ((TextView) zoneLabels.get(i)).setBackgroundColor(theCalendar.colors.get(key));
            ((TextView) zoneStarts.get(i)).setBackgroundColor(TimesColor);
            ((TextView) zoneEnds.get(i)).setBackgroundColor(TimesColor);
            ((View) zoneDividers.get(i)).setBackgroundColor(DividerColor);

            ((TextView)zoneLabels.get(i)).setTextColor(AppSettings.sharedSettings().isDarkModeOn() ? Color.WHITE : Color.BLACK);

            // Time text is grey or black on uncoloured blocks. On coloured blocks it is black when
            // the time background is light, and white (light grey in dark mode) otherwise.
            if ((BlockColor == 0) || (ColorIndex == 0) || (ColorIndex > 29)) {
                ((TextView)zoneStarts.get(i)).setTextColor(AppSettings.sharedSettings().isDarkModeOn() ? Color.LTGRAY : Color.BLACK);
                ((TextView)zoneEnds.get(i)).setTextColor(AppSettings.sharedSettings().isDarkModeOn() ? Color.LTGRAY : Color.BLACK);
            } else {
                if (PCoreFlexCalendar.isLightColor(TimesColor)) {
                    ((TextView) zoneStarts.get(i)).setTextColor(AppSettings.sharedSettings().isDarkModeOn() ? Color.BLACK : Color.BLACK);
                    ((TextView) zoneEnds.get(i)).setTextColor(AppSettings.sharedSettings().isDarkModeOn() ? Color.BLACK : Color.BLACK);
                } else {
                    ((TextView) zoneStarts.get(i)).setTextColor(AppSettings.sharedSettings().isDarkModeOn() ? Color.LTGRAY : Color.WHITE);
                    ((TextView) zoneEnds.get(i)).setTextColor(AppSettings.sharedSettings().isDarkModeOn() ? Color.LTGRAY : Color.WHITE);
                }
            }
        }

        for (int i = 0; i < theCalendar.zonesMax; i++) {
            String key = "Z" + (i + 1);

            ((TextView) zoneStarts.get(i)).setText(AppSettings.sharedSettings().showBlockTimes ? theCalendar.blockStart.get(key) : "");
            // The end time shows only when times are on and the value is non-empty. It is prefixed
            // by a space and an em dash.
            if (AppSettings.sharedSettings().showBlockTimes && theCalendar.blockEnd.get(key).length() > 0) {
                ((TextView) zoneEnds.get(i)).setText(" \u2014" + theCalendar.blockEnd.get(key));
            } else {
                ((TextView) zoneEnds.get(i)).setText("");
            }
        }

        LinearLayout ll = (LinearLayout)mView.findViewById(R.id.LinearLayout1);
        // Forces a relayout after rows have been hidden or shown.
        ll.requestLayout();
    }

    /**
     * Copies the app name, colour and website from the shared school profile. The website literal
     * is only a default that the profile's value then replaces.
     */
    private void loadSchoolInfo() throws IOException
    {
        website = "apps.vendor.example";

        PCoreSchoolProfile sp = PCoreSchoolProfile.sharedSchoolProfile();

        appName = sp.appName;
        appColor = sp.appColor;
        website = sp.website;
    }

    /**
     * The drawer toggle gets first refusal on menu items. The quick button runs the saved action.
     * The configure item opens a list whose chosen index becomes quickActionCurrent, so the label
     * and icon arrays must stay in the same order as the cases in setQuickActionIcon and
     * quickAction. The last entry, index 7, matches no case and so means nothing.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        int id = item.getItemId();
        if (id == R.id.action_quick) {
            quickAction();
        } else if (id == R.id.action_quickconfig) {
            String[] items = {getString(R.string.str_qb_news), getString(R.string.str_qb_upcoming), getString(R.string.str_qb_notifications), getString(R.string.str_qb_todos),
                    getString(R.string.str_qb_website), getString(R.string.str_qb_photo), getString(R.string.str_qb_student), getString(R.string.str_qb_nothing)};
            Integer[] icons = {R.drawable.buttonquicknews_white, R.drawable.buttonquickupcoming_white, R.drawable.buttonquicknotifications_white, R.drawable.buttonquicktodo_white,
                    R.drawable.buttonquickwebsite_white, R.drawable.buttonquickphoto_white, R.drawable.buttonquickstudents_white, R.drawable.buttonquick_white };
            ListAdapter adapter = new ArrayAdapterWithIcon(getActivity(), items, icons);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                        .setAdapter(adapter, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                quickActionCurrent = item;
                                setQuickActionIcon();
                            }}).show();
            } else {
                new AlertDialog.Builder(getActivity())
                        .setAdapter(adapter, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                quickActionCurrent = item;
                                setQuickActionIcon();
                            }}).show();
            }
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Sets the first menu item's icon for the chosen action: dark artwork on a light app colour,
     * white artwork otherwise. The choice is always saved under QuickAction; when no menu is held,
     * only the save happens. Values 91 and 92 have icons here but no case in quickAction.
     */
    public void setQuickActionIcon() {
        if (mOptionsMenu != null) {
            switch (quickActionCurrent) {
                case 0:
                    if (PCoreFlexCalendar.isLightColor(appColor)) {
                        mOptionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.buttonquicknews));
                    } else {
                        mOptionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.buttonquicknews_white));
                    }
                    break;
                case 1:
                    if (PCoreFlexCalendar.isLightColor(appColor)) {
                        mOptionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.buttonquickupcoming));
                    } else {
                        mOptionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.buttonquickupcoming_white));
                    }
                    break;
                case 2:
                    if (PCoreFlexCalendar.isLightColor(appColor)) {
                        mOptionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.buttonquicknotifications));
                    } else {
                        mOptionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.buttonquicknotifications_white));
                    }
                    break;
                case 3:
                    if (PCoreFlexCalendar.isLightColor(appColor)) {
                        mOptionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.buttonquicktodo));
                    } else {
                        mOptionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.buttonquicktodo_white));
                    }
                    break;
                case 4:
                    if (PCoreFlexCalendar.isLightColor(appColor)) {
                        mOptionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.buttonquickwebsite));
                    } else {
                        mOptionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.buttonquickwebsite_white));
                    }
                    break;
                case 5:
                    if (PCoreFlexCalendar.isLightColor(appColor)) {
                        mOptionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.buttonquickphoto));
                    } else {
                        mOptionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.buttonquickphoto_white));
                    }
                    break;

                case 6:
                    if (PCoreFlexCalendar.isLightColor(appColor)) {
                        mOptionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.buttonquickstudents));
                    } else {
                        mOptionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.buttonquickstudents_white));
                    }
                    break;
                case 91:
                    if (PCoreFlexCalendar.isLightColor(appColor)) {
                        mOptionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.buttonquickhandbook));
                    } else {
                        mOptionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.buttonquickhandbook_white));
                    }
                    break;
                case 92:
                    if (PCoreFlexCalendar.isLightColor(appColor)) {
                        mOptionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.buttonquicksettings));
                    } else {
                        mOptionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.buttonquicksettings_white));
                    }
                    break;

                default:
                    if (PCoreFlexCalendar.isLightColor(appColor)) {
                        mOptionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.buttonquick));
                    } else {
                        mOptionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.buttonquick_white));
                    }
                    break;
            }
        }

        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getActivity());
        defaults.edit().putInt("QuickAction", quickActionCurrent).commit();

        Log.d("sved quickaction ", String.valueOf(quickActionCurrent));
    }

    /**
     * Runs the saved quick action. Unknown values, including the initial 99, do nothing.
     */
    public void quickAction()
    {
        switch (quickActionCurrent) {
            case 0:
                showNews();
                break;
            case 1:
                showUpcoming();
                break;
            case 2:
                showNotifications();
                break;
            case 3:
                showToDos();
                break;
            case 4:
                schoolWebsite();
                break;
            case 5:
                addPhotoNote();
                break;
            case 6:
                switchStudent();
                break;
            default:
                break;
        }
    }

    /**
     * Takes a photo note for the class in progress right now. Each block's window comes from the
     * start and end strings on the shared calendar's current day. The first block's window runs
     * from 01:00 to Z2's start, and the last block's runs from the previous block's end to 23:59,
     * so photos outside school hours still land on a class. Only blocks with a class name count,
     * and a later match overrides an earlier one.
     */
    public void addPhotoNote()
    {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            Calendar c = Calendar.getInstance();
            int hourNow = c.get(Calendar.HOUR_OF_DAY);
            int minutesNow = c.get(Calendar.MINUTE);
            // Minutes since midnight: 14:35 becomes 875.
            int now = hourNow * 60 + minutesNow;
            String currentLabel = "";
            Calendar visibleDate = currentDate;

            for (int i = 0; i < zoneLabels.size(); i++) {
                String key = String.format("Z%d", i + 1);
                String startTime = theCalendar.blockStart.get(key);
                String endTime = theCalendar.blockEnd.get(key);

                if (i == 0) {
                    startTime = "01:00";
                    endTime = theCalendar.blockStart.get("Z2");
                } else if (i == (zoneLabels.size() - 1)) {
                    startTime = theCalendar.blockEnd.get(String.format("Z%d", i));
                    endTime = "23:59";
                }

                if (startTime.contains(":") && (endTime.contains(":")) && (theCalendar.classForBlock.get(key).length() > 0)) {
                    String[] startComponents = startTime.split(":");
                    String[] endComponents = endTime.split(":");
                    int startHour = Integer.parseInt(startComponents[0].trim());
                    int startMinute = Integer.parseInt(startComponents[1].trim());
                    int endHour = Integer.parseInt(endComponents[0].trim());
                    int endMinute = Integer.parseInt(endComponents[1].trim());
                    // Except for the first block, hours below 6 are moved into the afternoon.
                    // Example: "2:30" becomes 14:30, which is 870 minutes, so a photo at 14:35
                    // (875) falls inside a 14:30–15:20 block.
                    if ((startHour < 6) && (i > 0)) {
                        startHour += 12;
                    }
                    if ((endHour < 6) && (i > 0)) {
                        endHour += 12;
                    }
                    int start = startHour * 60 + startMinute;
                    int end = endHour * 60 + endMinute;

                    if ((start <= now) && (now <= end)) {
                        currentLabel = theCalendar.classForBlock.get(key);
                    }
                }
            }
            theCalendar.date(visibleDate);

            // No camera intent is sent when no block matched or no app can take pictures. The file
            // must exist first, because its URI is passed as the output target.
            if (currentLabel.length() > 0) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Ensure that there's a camera activity to handle the intent
                if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        photoFile = createImageFile(currentLabel);
                    } catch (IOException ex) {
                    } catch (Exception e) {
                    }
                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(photoFile));
                        startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                    }
                }
            }
        }
    }

    /**
     * Same camera flow for a named class, without the time lookup. An empty name does nothing.
     */
    public void addPhotoNoteForClass(String classname)
    {
        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) && (classname.length() > 0)) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile(classname);
                } catch (IOException ex) {
                    Log.e("addPhotoNoteForClass", "Error creating file " + ex.toString());
                } catch (Exception e) {
                    Log.e("JSON Parse","Unknown exception "+e.toString());
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoFile));
                    startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                }
            }
        }
    }

    /**
     * Creates an empty .jpg in the app's external files folder. Its name is
     * appName_class_PHOTONOTE_yyyyMMdd_HHmmss_ followed by the random digits createTempFile adds.
     * The path is remembered in mCurrentPhotoPath.
     */
    private File createImageFile(String classname) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = appName + "_" + classname + "_PHOTONOTE_" + timeStamp + "_";
        File storageDir = getActivity().getExternalFilesDir(
                null);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save a file: path for use with ACTION_VIEW intents
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    /**
     * Opens the news link in a browser when the profile says so. Otherwise it seeds newsContent
     * from the NewsCache preference and fetches both school and district news; LoadNews then shows
     * the overlay.
     */
    public void showNews()
    {
        if (schoolProfile.newslinkdirect) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(schoolProfile.newslink));
            startActivity(browserIntent);
        } else {
            // The cached text gives something to show if the fetch gets no response, because
            // LoadNews keeps non-empty content in that case.
            if (newsContent == null) {
                newsContent = "";
            }

            if (newsContent.length() <= 0) {
                newsContent = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("NewsCache", "");
            }

            new LoadNews(getActivity(), true, true).execute();
        }
    }

    /**
     * Variant that always fetches rather than linking out, with the caller choosing the school and
     * district feeds.
     */
    public void showNews(boolean school, boolean district)
    {
        if (newsContent == null) {
            newsContent = "";
        }

        if (newsContent.length() <= 0) {
            newsContent = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("NewsCache", "");
        }

        new LoadNews(getActivity(), school, district).execute();
    }

    /**
     * Seeds the page from NotificationsCache, then starts a new loader and keeps it in
     * notificationLoader for the Show All checkbox.
     */
    public void showNotifications()
    {
        if (notificationContent == null) {
            notificationContent = "";
        }

        if (notificationContent.length() <= 0) {
            notificationContent = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("NotificationsCache", "");
        }

        notificationLoader = new LoadNotifications(getActivity());

        notificationLoader.execute();
    }

    /**
     * Shows the profile's quick links as rows in a dialog WebView, or a message when there are
     * none. Titles and URLs are paired by position, so both profile lists must be the same length.
     */
    public void showQuickLinks()
    {
        String linkContent = "";
        final AlertDialog.Builder alert;

        if (schoolProfile.quickLinksTitleList.size() < 1) {
            new AlertDialog.Builder(getActivity()).setMessage(R.string.str_nolinks).setPositiveButton("OK", null).show();
        } else {
            for (int i = 0; i < schoolProfile.quickLinksTitleList.size(); i++) {
                linkContent += "<a href=\"" + schoolProfile.quickLinksUrlList.toArray()[i] + "\"><div class=\"quicklink\" ><img src='file:///android_asset/buttonquicklinks_3x.png' width='40' height='40' style='padding-right: 10px; vertical-align: middle;' />" + schoolProfile.quickLinksTitleList.toArray()[i] + "</div></a>";
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                alert = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            } else {
                alert = new AlertDialog.Builder(getActivity());
            }

            WebView wv = new WebView(getActivity());

            wv.loadDataWithBaseURL("file:///android_asset", PCoreSchoolProfile.htmlBody() + "<style>a { color: #f0f0f0; } .quicklink { width: 100%%  padding: 5px; padding-top: 14px; min-height: 34px; vertical-align: middle; position: relative; } .quicklink:after { content : ''; position: absolute; left: 50px; bottom: 0; width: 100%%; border-bottom:1px solid #3e3e3e; }</style><body>" + linkContent + "</body></html>", "text/html", "utf-8", null);

            alert.setView(wv);

            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            alert.show();
        }
    }

    /**
     * Single-choice dialog of timetables: index 0 is Default, and 1 to 4 are the saved student
     * names. Choosing one saves CurrentStudent, reloads that timetable, moves the shared calendar
     * to today and shows today. Edit Names opens editStudents, which returns here after saving.
     */
    public void switchStudent()
    {
        ArrayList<String> items = new ArrayList<String>();

        AlertDialog.Builder alert;

        items.add("Default");

        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getActivity());
        items.add(defaults.getString("Student1", "Student1"));
        items.add(defaults.getString("Student2", "Student2"));
        items.add(defaults.getString("Student3", "Student3"));
        items.add(defaults.getString("Student4", "Student4"));

        studentArray = items.toArray(new CharSequence[items.size()]);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            alert = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                    .setTitle(getString(R.string.str_selectstudent))
                    .setSingleChoiceItems(studentArray, theCalendar.currentStudent, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                            defaults.edit().putInt("CurrentStudent", which).commit();
                            theCalendar.currentStudent = which;
                            theCalendar.loadTimetable();
                            theCalendar.today();
                            theCalendar.appName = appName;

                            currentDate = Calendar.getInstance();
                            showInfoForDate(currentDate);

                            dialog.dismiss();
                        }
                    });
        } else {
            alert = new AlertDialog.Builder(getActivity())
                    .setTitle("Select Student")
                    .setSingleChoiceItems(studentArray, theCalendar.currentStudent, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                            defaults.edit().putInt("CurrentStudent", which).commit();
                            theCalendar.currentStudent = which;
                            theCalendar.loadTimetable();
                            theCalendar.today();
                            theCalendar.appName = appName;

                            currentDate = Calendar.getInstance();
                            showInfoForDate(currentDate);

                            dialog.dismiss();
                        }
                    });
        }

        alert.setPositiveButton(getString(R.string.str_editnames), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                editStudents();
            }
        });

        alert.show();
    }

    /**
     * Edits the four student names in one dialog. Saving writes all four and reopens the switcher
     * so the new names show.
     */
    public void editStudents()
    {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View textEntryView = factory.inflate(R.layout.edit_students, null);
        AlertDialog.Builder alert;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            alert = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        } else {
            alert = new AlertDialog.Builder(getActivity());
        }

        alert.create();
        final EditText input1 = (EditText) textEntryView.findViewById(R.id.editStudent1);
        final EditText input2 = (EditText) textEntryView.findViewById(R.id.editStudent2);
        final EditText input3 = (EditText) textEntryView.findViewById(R.id.editStudent3);
        final EditText input4 = (EditText) textEntryView.findViewById(R.id.editStudent4);

        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        input1.setText(defaults.getString("Student1", "Student1"), TextView.BufferType.EDITABLE);
        input2.setText(defaults.getString("Student2", "Student2"), TextView.BufferType.EDITABLE);
        input3.setText(defaults.getString("Student3", "Student3"), TextView.BufferType.EDITABLE);
        input4.setText(defaults.getString("Student4", "Student4"), TextView.BufferType.EDITABLE);

        alert.setTitle("Edit Student Names");
        alert.setView(textEntryView);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                // Each name uses its own editor; the last one commits synchronously.
                defaults.edit().putString("Student1", input1.getText().toString()).apply();
                defaults.edit().putString("Student2", input2.getText().toString()).apply();
                defaults.edit().putString("Student3", input3.getText().toString()).apply();
                defaults.edit().putString("Student4", input4.getText().toString()).commit();
                switchStudent();
            }
        });
        alert.show();
    }

    public void schoolWebsite()
    {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + website));
        startActivity(browserIntent);
    }

    /**
     * Copies in 1 KB chunks until read returns -1. The caller opens and closes both streams.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * Copies an asset to a file path through CopyStream, then flushes and closes both streams once
     * the copy finishes.
     */
    private void CopyFromAssetsToStorage(Context context, String sourceFile, String destinationFile) throws IOException
    {
        InputStream stream_in = context.getAssets().open(sourceFile);
        OutputStream stream_out = new FileOutputStream(destinationFile);
        CopyStream(stream_in, stream_out);

        stream_out.flush();
        stream_out.close();
        stream_in.close();
    }

    /**
     * Copies in 5 KB chunks. The loop ends when read returns 0 or -1.
     */
    private void CopyStream(InputStream input, OutputStream output) throws IOException
    {
        byte[] buffer = new byte[5120];
        int length = input.read(buffer);
        while (length > 0) {
            output.write(buffer, 0, length);
            length = input.read(buffer);
        }
    }

    /**
     * Asks for the access code of a named private channel; failed switches to the retry message.
     * Validate starts ValidateChannelCode, which either adds the channel or calls back here with
     * failed set. Cancel returns to the channel picker. Always returns false.
     */
    public boolean selectPrivateChannel(final String privateChannel, boolean failed)
    {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle("Private Channel");
        if (failed) {
            alertDialog.setMessage("Incorrect code for \"" + privateChannel + "\", please try again.");
        } else {
            alertDialog.setMessage("The channel \"" + privateChannel + "\" is private. Please enter access code.");
        }
        final EditText userInput = new EditText(getActivity());
        alertDialog.setView(userInput);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Validate", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                new ValidateChannelCode(getActivity().getApplicationContext(), privateChannel, userInput.getText().toString()).execute();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                selectChannels(false);
            }
        });

        alertDialog.show();
        return false;
    }

    /**
     * Asks for a code without a channel name. "_SEARCH_" tells ValidateChannelCode to look the
     * channel up by code and use the name the server returns. Cancel goes back to the picker.
     * Always returns false.
     */
    public boolean addPrivateChannel(boolean failed)
    {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle("Private Channel");
        if (failed) {
            alertDialog.setMessage("Incorrect code - no matching channels found, please try again.");
        } else {
            alertDialog.setMessage("Please enter the private channel access code.");
        }
        final EditText userInput = new EditText(getActivity());
        alertDialog.setView(userInput);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Validate", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                new ValidateChannelCode(getActivity().getApplicationContext(), "_SEARCH_", userInput.getText().toString()).execute();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                selectChannels(false);
            }
        });

        alertDialog.show();
        return false;
    }

    /**
     * Builds the channel picker as an expandable list grouped by description. Group "" comes first
     * and holds channels whose description equals their own name or could not be read. Each other
     * distinct description forms a group, in the order first seen. Private channels appear with "
     * (private)" appended to their names.
     */
    public void selectChannels(Boolean settings)
    {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {             //Android 3.0 honeycomb for AlertDialog theme
            builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }

        final CharSequence[] finalChannelNames = mChannelList.toArray(new CharSequence[mChannelList.size()]);

        boolean[] channelsNow = new boolean[mChannelList.size()];
        for (int i = 0; i < mChannelList.size(); i++) {
            String channelkey = mChannelList.get(i);
            if (mSelectedChannels.contains(channelkey)) {
                channelsNow[i] = true;
            }
            try {
                JSONObject cinfo = mChannelInfo.get(channelkey);
                String description = cinfo.getString("description");
                int pvt = cinfo.getInt("private");
                boolean pvtChannel = false;
                if (pvt == 1) {
                    pvtChannel = true;
                }

            } catch (JSONException e) {

            }
        }

        List<String> groupList = new ArrayList<String>();
        groupList.add("");
        for (int i = 0; i < mChannelList.size(); i++) {
            String channelkey = mChannelList.get(i);
            try {
                JSONObject cinfo = mChannelInfo.get(channelkey);
                String description = cinfo.getString("description");
                if (!groupList.contains(description) && !description.equals(channelkey)) {
                    groupList.add(description);
                }
            } catch (JSONException e) {

            }
        }

        // LinkedHashMap keeps the groups in groupList order, so group positions in the adapter
        // match the list.
        Map<String, List<String>> channelCollection = new LinkedHashMap<String, List<String>>();
        for (String category : groupList) {
            List<String> childList = new ArrayList<String>();
            for (int i = 0; i < mChannelList.size(); i++) {
                String description = "";
                String channelkey = mChannelList.get(i);
                try {
                    JSONObject cinfo = mChannelInfo.get(channelkey);
                    description = cinfo.getString("description");
                    if (description.equals(channelkey)) {
                        description = "";
                    }
                    int pvt = cinfo.getInt("private");
                    boolean pvtChannel = (pvt == 1);
                    if (pvtChannel) {
                        channelkey += " (private)";
                    }

                } catch (JSONException e) {

                }
                if (description.equals(category)) {
                    childList.add(channelkey);
                }
            }
            channelCollection.put(category, childList);
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View convertView = inflater.inflate(R.layout.channel_selector, null);

        ExpandableListView expListView = new ExpandableListView(getActivity());
        final ExpandableListAdapter expListAdapter = new ExpandableListAdapter(getActivity(), groupList, channelCollection, mSelectedChannels);
        expListView.setAdapter(expListAdapter);
        // Opens the first group, the unnamed one.
        expListView.expandGroup(0);

        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                String selected = (String)expListAdapter.getChild(groupPosition, childPosition);

                SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());


                // Click rules: an unselected public channel is added and tagged in OneSignal. An
                // unselected private one closes this dialog and asks for its code. A selected one,
                // private or not, is removed and untagged. Every change saves Channels at once.
                String selectedName = selected.replace(" (private)", "");
                if (!mSelectedChannels.contains(selectedName) && !selected.contains("(private)")) {
                    //activate channel
                    mSelectedChannels.add(selectedName);
                    expListAdapter.notifyDataSetChanged();
                    defaults.edit().putString("Channels", mSelectedChannels.toString()).apply();
                    OneSignal.sendTag(selectedName, "yes");
                } else if (!mSelectedChannels.contains(selectedName)) {
                    //activate private channel
                    defaults.edit().putString("Channels", mSelectedChannels.toString()).apply();
                    channelDialog.dismiss();
                    selectPrivateChannel(selectedName, false);
                } else {
                    //disable channel
                    mSelectedChannels.remove(selectedName);
                    expListAdapter.notifyDataSetChanged();
                    defaults.edit().putString("Channels", mSelectedChannels.toString()).apply();
                    OneSignal.deleteTag(selectedName);
                }
                return true;
            }
        });

        builder.setView(expListView);

        builder.setTitle(R.string.select_channels)
                .setNeutralButton("Add Private Channel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                        defaults.edit().putString("Channels", mSelectedChannels.toString()).commit();
                        dialog.dismiss();
                        addPrivateChannel(false);
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                        // OK saves the selection and reloads channel events so the day view
                        // reflects it.
                        defaults.edit().putString("Channels", mSelectedChannels.toString()).commit();
                        channelEventsMgr.LoadUpdates();
                        dialog.dismiss();
                    }
                }
        );

        channelDialog = builder.create();
        channelDialog.show();
        // Refreshes the channel list in the background for the next time the dialog opens; the
        // dialog already shown was built from the old list.
        new LoadChannelList(getActivity()).execute();
    }

    /**
     * Builds the About overlay from the bundled about pages with the school name, a feedback
     * button handled by HgaWebViewClient, a privacy button, the release notes and a version line.
     * The version stays empty and 0 if the package lookup fails.
     */
    public void showAbout()
    {
        String version = "";
        int versionCode = 0;
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        String privacyLink = "<br /><br /><a href='http://vendor.example/privacy.pdf' style='text-decoration: none;'><div style='border-style: solid; border-width: 1px; border-color: #eee; border-radius: 8px; padding: 5px; text-align: center; background: #333; color: #eee'>Privacy Policy</div></a>";
        String feedbackLink = "<br /><br /><a href='didtap://feedback' style='text-decoration: none;'><div style='border-style: solid; border-width: 1px; border-color: #eee; border-radius: 8px; padding: 5px; text-align: center; background: #333; color: #eee'>" + getString(R.string.str_sendfeedback) + "</div></a>";
        String copyInfo = "<div style='font-size: smaller'><img src='file:///android_asset/app_icon.png' width=20%% style='float: left; padding-right: 5px;'>" + appName +  "<br />version " + version + " ("+versionCode+")</div><br /><div style='clear: left; text-align: right;'><img src='file:///android_asset/hglogo_reverse.png' width=35%% style='float: right'><br /><strong>&copy; 2016<br />Example Software Ltd.</strong></div><div style='font-size: smaller; clear: both; text-align: center;'><br /><em>provided in partnership with</em><br /><img src='file:///android_asset/friesens.png' width=45%%></div></body></html>";

        SchoolAppView.calendarModule.showOverlay("", loadAboutFile() + feedbackLink + privacyLink + loadTextFile("releasenotes.md") + copyInfo, true);
    }

    /**
     * Opens a mail draft to the profile's absence address, with a template body for the user to
     * fill in.
     */
    public void sendAbsence()
    {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + schoolProfile.absencesEmail));

        intent.putExtra(Intent.EXTRA_SUBJECT, "Student Absence");

        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;
            int versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {

        }

        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<b>Student name:</b> \u2026<br /> " +
                "Will be absent on <b>\u2026</b> due to \u2026.<p />\n" +
                "<p /><hr /><p /><i>Sent using the " + schoolName + " school app.</i>"));
        startActivity(intent);
    }

    /**
     * Opens a feedback mail draft whose body lists the device maker and model, the Android release
     * and the app version.
     */
    public void sendFeedback()
    {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:apps@vendor.example"));

        intent.putExtra(Intent.EXTRA_SUBJECT, appName + " app feedback");

        String version = "";
        int versionCode = 0;

        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {

        }

        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<b>Device:</b> " + Build.MANUFACTURER + "/" + Build.MODEL + "<br /><b>Android:</b> " + Build.VERSION.RELEASE + "\n" + "<br /><b>App version</b> " + version + "("+versionCode+")\n" + "<hr /><br /><br /><i>Enter your comments and feedback here</i>\n\n"));
        startActivity(intent);
    }

    /**
     * Reads a bundled asset as text. Lines are joined with no separator, so line breaks are lost;
     * that suits HTML content. Any failure gives an empty string.
     */
    public String loadTextFile(String fileName)
    {
        String result = "";
        InputStream is;
        BufferedReader reader;

        try {
            AssetManager assetManager = getActivity().getAssets();

            is = assetManager.open(fileName);
            reader = new BufferedReader(new InputStreamReader(is));
            String line;

            while ((line = reader.readLine()) != null) {
                result += line;
            }
            reader.close();
            return result;
        } catch(FileNotFoundException fe) {
            fe.printStackTrace();
        } catch(IOException ie) {
            ie.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Joins about.html, the school name and aboutfinal.html; a missing file adds nothing.
     */
    public String loadAboutFile()
    {
        String result = loadTextFile("about.html");

        result += schoolName;

        result += loadTextFile("aboutfinal.html");

        return result;
    }

    /**
     * A colour counts as dark when its relative luminance, (0.2126 R + 0.7152 G + 0.0722 B) / 255,
     * is below 0.2, and transparent always counts as dark. Example: pure blue (0, 0, 255) gives
     * 0.072, so it is dark; pure red gives 0.213, so it is not.
     */
    public static boolean isDarkColor(int color){
        if (Color.TRANSPARENT == color) return true;
        boolean rtnValue = false;
        int[] rgb = { Color.red(color), Color.green(color), Color.blue(color) };
        double luminance = (rgb[0] * 0.2126 + rgb[1] * 0.7152 + rgb[2] * 0.0722) / 255;
        // color is dark
        if (luminance < 0.2f) {
            rtnValue = true;
        }
        return rtnValue;
    }

    /**
     * Returns false so the touch is not consumed here.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        OSNotificationAction.ActionType type = result.action.type;
        JSONObject additionalData = result.notification.payload.additionalData;
    }

    /**
     * Resolves image names used in Html text to drawables, looking first in this app's resources
     * and then in the platform's. Unknown names give null. Bounds are set to the intrinsic size
     * because an Html drawable without bounds is not drawn.
     */
    private class ImageGetter implements Html.ImageGetter {

        @Override
        public Drawable getDrawable(String source) {
            Drawable d;

            int id = getResources().getIdentifier(source, "drawable", getActivity().getPackageName());
            if (id == 0) {
                id = getResources().getIdentifier(source, "drawable", "android");
            }

            if (id == 0) {
                d = null;
            } else {
                d = getResources().getDrawable(id);
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            }

            return d;
        }
    }

    /**
     * Checks a private channel code with the server and applies the outcome on the UI thread.
     * Results pass through the outer validation and validatedchannel fields. A missing or
     * unreadable response leaves validation at "void", which counts as a failure.
     */
    class ValidateChannelCode extends AsyncTask<String, String, String> {
        JSONParser jParser = new JSONParser();
        Context context;
        String channel, code;

        public ValidateChannelCode(Context ctx, String ch, String cd) {
            context = ctx;
            channel = ch;
            code = cd;
            validation = "void";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override protected String doInBackground(String... args) {
            HashMap<String, String> params = new HashMap<String, String>();

            params.put("app", appName);
            params.put("channel", channel);
            params.put("code", code);
            // GET request with app, channel and code. The response supplies "validated" and the
            // channel name.
            JSONObject json = jParser.makeHttpRequest(PCoreSchoolProfile.apiUrl + "/api/channel_validate/", "GET", params);

            if (json != null) {
                try {
                    validation = json.getString("validated");
                    validatedchannel = json.getString("channel");
                } catch (JSONException e) {
                    // Wrong response from server
                } catch (Exception e) {
                    // Problem parsing JSON
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            // onPostExecute already runs on the UI thread, so this runnable runs at once.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // In search mode, a match tags and adds the channel named in the response and
                    // reopens the picker; otherwise it asks for a code again. In named mode,
                    // success tags and adds the channel; failure untags and removes it, then asks
                    // again with the retry message.
                    if (channel.equals("_SEARCH_")) {
                        if (validation.equals("yes")) {
                            channel = validatedchannel;
                            OneSignal.sendTag(channel, "yes");
                            mSelectedChannels.add(channel);
                            selectChannels(false);
                        } else {
                            addPrivateChannel(true);
                        }
                    } else {
                        if (validation.equals("yes")) {
                            OneSignal.sendTag(channel, "yes");
                            mSelectedChannels.add(channel);
                            selectChannels(false);
                        } else {
                            OneSignal.deleteTag(channel);
                            mSelectedChannels.remove(channel);
                            selectPrivateChannel(channel, true);
                        }
                    }
                }
            });
        }
    }

    /**
     * Fetches the app's channels into mChannelList and mChannelInfo in the background. Each
     * top-level key of the response is a channel with a description and a private flag. The list
     * is sorted, then any selected channel missing from it is appended with one shared "Private &
     * Hidden" info object, so the picker can still show it and let it be removed.
     */
    class LoadChannelList extends AsyncTask<String, String, String> {
        JSONParser jParser = new JSONParser();
        Context context;

        public LoadChannelList(Context ctx) {
            context = ctx;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("app", appName);

            // The list is replaced before the request, so it stays empty when no response arrives.
            mChannelList = new ArrayList<String>();
            JSONObject json = jParser.makeHttpRequest(PCoreSchoolProfile.apiUrl + "/api/channels2/", "GET", params);

            if (json != null) {
                try {
                    int count = json.length();

                    Iterator<?> keys = json.keys();
                    JSONArray uniqueIds = json.names();

                    mChannelInfo.clear();
                    while (keys.hasNext()) {
                        String channelkey = (String) keys.next();
                        mChannelList.add(channelkey);
                        JSONObject cinfo = json.getJSONObject(channelkey);
                        String description = cinfo.getString("description");
                        int pvt = cinfo.getInt("private");
                        JSONObject deets = new JSONObject();
                        deets.put("private", pvt);
                        deets.put("hidden", 0);
                        deets.put("description", description);
                        mChannelInfo.put(channelkey, deets);
                    }
                    // Sorting happens before the missing selected channels are appended, so those
                    // stay at the end.
                    Collections.sort(mChannelList);

                    JSONObject deets = new JSONObject();
                    try {
                        deets = new JSONObject("{ \"private\":1, \"hidden\":1, \"description\":\"Private & Hidden\" }");
                    } catch (JSONException e) {
                    }
                    for (String channel : mSelectedChannels) {
                        if (!mChannelList.contains(channel)) {
                            mChannelList.add(channel);
                            mChannelInfo.put(channel, deets);
                        }
                    }
                } catch (JSONException e) {
                    // Wrong response from server
                    tweetContent = "";
                } catch (Exception e) {
                    // Problem parsing JSON
                    tweetContent = "";
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
        }
    }

    /**
     * Builds the social feed page and shows it in the tweetStream view. Each entry is an array of
     * at least nine strings: id, time, text, source, source name, poster, poster name or a JSON
     * object of hidden text, profile image, and media JSON. Entries are rendered in descending key
     * order.
     */
    class LoadTweets extends AsyncTask<String, String, String> {
        JSONParser jParser = new JSONParser();
        Context context;

        public LoadTweets(Context ctx) {
            context = ctx;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("app", appName);

            JSONObject json = jParser.makeHttpRequest(PCoreSchoolProfile.apiUrl + "/api/tweets2/", "GET", params);

            if (json != null) {
                try {
                    tweetContent = PCoreSchoolProfile.htmlBody() + "<style>feedblock { border-top-style: solid; border-top-width: 1px;}.feedblock ~ .feedblock { border-top-style: none; border-top-width: 0px;}</style> ";

                    int count = json.length();

                    JSONArray rawIDs = json.names();
                    ArrayList<String> tweetIDs = new ArrayList<String>();

                    for (int i = 0; i < rawIDs.length(); i++) {
                        tweetIDs.add(rawIDs.getString(i));
                    }

                    Collections.sort(tweetIDs);
                    Collections.reverse(tweetIDs);

                    String tweet_id = "";
                    String tweet_time = "";
                    String tweet_text = "";
                    String tweet_source = "";
                    String tweet_sourcename = "";
                    String tweet_posted = "";
                    String tweet_postedname = "";
                    String tweet_profileimg = "";
                    String tweet_media_json = "";

                    for (int i = 0; i < tweetIDs.size(); i++) {
                        JSONArray tweet = json.getJSONArray(tweetIDs.get(i));
                        tweet_id = tweet.getString(0);
                        tweet_time = tweet.getString(1);
                        tweet_text = tweet.getString(2);
                        tweet_source = tweet.getString(3);
                        tweet_sourcename = tweet.getString(4);
                        tweet_posted = tweet.getString(5);
                        tweet_postedname = tweet.getString(6);
                        tweet_profileimg = tweet.getString(7);
                        tweet_media_json = tweet.getString(8);
                        if (tweet.length() > 9) {
                            String tweet_twitterid = tweet.getString(9);
                        }

                        String imgRef = "file:///android_asset/notification_3x.png";
                        if ((tweet_profileimg != null) && (tweet_profileimg.length() > 0)) {
                            // In the profile image URL, "_normal." is swapped for "_bigger.".
                            // Entries without an image use the bundled notification icon.
                            imgRef = tweet_profileimg.replace("_normal.", "_bigger.");
                        }

                        String blockType;
                        // Posts whose poster equals the source use the school style; others use
                        // the gray one.
                        if (tweet_source.equals(tweet_posted)) {
                            blockType = "feedblock feedblock_school";
                        } else {
                            blockType = "feedblock feedblock_gray";
                        }
                        // For a post by its own source, the poster-name field may be JSON with a
                        // prefix and a suffix to strip from the text. Both are used as regular
                        // expressions: the prefix is removed once, and the suffix everywhere after
                        // "\/" is unescaped. Non-JSON values are ignored.
                        if (tweet_source.equals(tweet_posted)) {
                            try {
                                JSONObject hidden = new JSONObject(tweet_postedname);
                                if (hidden != null) {
                                    String hidden_pre = hidden.optString("prefix", "");
                                    if (hidden_pre.length() > 0) {
                                        tweet_text = tweet_text.replaceFirst(hidden_pre, "");
                                    }
                                    String hidden_suf = hidden.optString("suffix", "");
                                    hidden_suf = hidden_suf.replaceAll("\\/", "/");
                                    if (hidden_suf.length() > 0) {
                                        tweet_text = tweet_text.replaceAll(hidden_suf, "");
                                    }
                                }
                            } catch (JSONException e) {
                            }
                        }

                        // Line breaks become <br /> before Html parsing, which would otherwise
                        // fold them into spaces. Linkify then turns bare web addresses, emails and
                        // phone numbers into links.
                        tweet_text = tweet_text.replaceAll("(\r\n|\n)", "<br />");
                        Spannable sp = new SpannableString(Html.fromHtml(tweet_text));
                        Linkify.addLinks(sp, Linkify.ALL);

                        String prefix = "@";
                        // Sources matched by the two keyword checks get no "@" before their name.
                        // Below, they get a footer linking the poster name.
                        if (tweet_source.contains("Facebook") || tweet_source.contains("Blog")) {
                            prefix = "";
                        }

                        String mediaString = "";

                        if ((tweet_media_json != null) && (tweet_media_json.length() > 0)) {
                            try {
                                JSONArray media = new JSONArray(tweet_media_json);
                                String imgstyle = "width: 96%;";

                                // A single photo takes 96% of the width; several take 45% each so
                                // two fit per row. Only "photo" media entries are shown, each
                                // linked to its url.
                                if (media.length() > 1) {
                                    imgstyle = "width: 45%;";
                                }

                                for (int ii = 0; ii < media.length();ii++) {
                                    JSONObject mediaEntry = media.getJSONObject(ii);

                                    if (mediaEntry.optString("type", "").equals("photo")) {
                                        mediaString += "<a href=\"" + mediaEntry.optString("url", "") + "\"><img src=\"" + mediaEntry.optString("media_url_https", "") + "\" style=\"vertical-align: top; margin: 3px; " + imgstyle + "\" /></a>";
                                    }
                                }
                            } catch (JSONException e) {

                            }
                        }

                        String footer = "";

                        // Footer: a retweeted-by note when the poster differs from the source, a
                        // link for the keyword sources, and otherwise an "In Reply To" line built
                        // from the hidden prefix.
                        if (!tweet_source.equals(tweet_posted)) {
                            footer = "retweeted by @" + tweet_posted;
                        } else if (tweet_source.contains("Facebook") || tweet_source.contains("Blog")) {
                            footer = "<a href='" + tweet_postedname + "'>" + tweet_postedname + "</a>";
                        } else {
                            try {
                                JSONObject hidden = new JSONObject(tweet_postedname);

                                if (hidden != null) {
                                    String hidden_pre = hidden.optString("prefix", "");
                                    if (hidden_pre.length() > 0) {
                                        footer = "<strong>In Reply To " + hidden_pre + "</strong>";
                                    }
                                }
                            } catch (JSONException e) {
                            }
                        }

                        String tweet_time_relative = tweet_time;

                        // Times are read as UTC "yyyy-MM-dd HH:mm:ss" and shown relative, such as
                        // "5 minutes ago". The raw string is used when parsing fails.
                        try {
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            Date d = dateFormat.parse(tweet_time);
                            tweet_time_relative = DateUtils.getRelativeDateTimeString(getActivity().getApplicationContext(), d.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0).toString();
                        } catch (ParseException pe) {

                        }

                        tweetContent += PCoreSchoolProfile.htmlFeedBlock(blockType, imgRef, tweet_sourcename, prefix + tweet_source, Html.toHtml(sp), mediaString, footer, tweet_time_relative);
                    }
                    tweetContent += "</body></html>";
                } catch (JSONException e) {
                    // Wrong response from server
                    tweetContent = "";
                } catch (Exception e) {
                    // Problem parsing JSON
                    Log.e("agenda", "Unknown exception " + e.toString());
                    tweetContent = "";
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebView wv = null;

                    wv = (WebView) mView.findViewById(R.id.tweetStream);
                    wv.getSettings().setDefaultTextEncodingName("utf-8");
                    wv.loadDataWithBaseURL(null, tweetContent, "text/html", "utf-8", null);
                    // A non-empty page is shown and cached under TweetCache; an empty one hides
                    // the view.
                    if (tweetContent.length() > 0) {
                        wv.setVisibility(View.VISIBLE);
                        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                        defaults.edit().putString("TweetCache", tweetContent).apply();
                    } else {
                        wv.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Pulls day-type changes since the last applied update id, writes each into SchoolDayProvider,
     * then reloads the calendar's day file. Keys are sorted as strings and applied in ascending
     * order, with LastCalendarUpdateId advanced per item, so the next run asks only for later
     * ones.
     */
    class LoadCalendarUpdates extends AsyncTask<String, String, String> {
        JSONParser jParser = new JSONParser();
        Context context;

        public LoadCalendarUpdates(Context ctx) {
            context = ctx;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context);
            String lastUpdate = defaults.getString("LastCalendarUpdateId", "0");

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("app", appName);
            params.put("since", lastUpdate);

            JSONObject json = jParser.makeHttpRequest(PCoreSchoolProfile.apiUrl + "/api/calendarupdates_dist/", "GET", params);

            SchoolDayProvider schooldaysdb = new SchoolDayProvider(context);

            if (json != null) {
                try {
                    int count = json.length();
                    boolean progressOpen = false;
                    String updateString1, updateString2, updateString3, updateDate, updateDaytype;
                    String calline1 = "";

                    JSONArray rawUpdateIds = json.names();
                    ArrayList<String> sortedUpdateIds = new ArrayList<String>();

                    for (int i = 0; i < rawUpdateIds.length(); i++) {
                        sortedUpdateIds.add(rawUpdateIds.getString(i));
                    }

                    Collections.sort(sortedUpdateIds);
                    final int progressMax = rawUpdateIds.length();

                    // Batches of more than 100 updates get a progress dialog. Its message shows
                    // the remaining count and is refreshed on every tenth item. Example: with 250
                    // updates, at i = 20 it reads "230 updates".
                    if (rawUpdateIds.length() > 100) {
                        progressOpen = true;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progress == null) {
                                    progress = new ProgressDialog(context);
                                }
                                progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                progress = ProgressDialog.show(context, "Updating Calendar", String.valueOf(progressMax) + " updates, thanks for waiting...", false);
                            }
                        });
                    }

                    for (int i = 0; i < sortedUpdateIds.size(); i++) {
                        JSONArray updateValues = json.getJSONArray(sortedUpdateIds.get(i));
                        // The id is saved before this item is written to the database.
                        defaults.edit().putString("LastCalendarUpdateId", sortedUpdateIds.get(i)).apply();

                        updateDate = updateValues.getString(0);
                        updateDaytype = updateValues.getString(1);
                        updateString1 = URLEncoder.encode(updateValues.getString(2), "UTF-8");
                        updateString2 = URLEncoder.encode(updateValues.getString(3), "UTF-8");
                        updateString3 = URLEncoder.encode(updateValues.getString(4), "UTF-8");
                        // Each update array holds the date, the day type and three text fields,
                        // passed on in that order.
                        schooldaysdb.updateDate(new SchoolDayItem(updateValues.getString(0), updateValues.getString(1), updateValues.getString(2), updateValues.getString(3), updateValues.getString(4)));

                        calline1 = updateDate + "," + updateDaytype + "," + updateString1 + "," + updateString2 + "," + updateString3 + ",,,\n";

                        final String msg = String.valueOf(progressMax - i) + " updates, thanks for waiting...";
                        if (progressOpen && (progress != null)) {
                            if ((i % 10) == 0) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progress.setMessage(msg);
                                    }
                                });
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.e("LoadCalendarUpdates", "JSON exception " + e.toString());
                } catch (IOException ee) {

                } catch (Exception eee) {
                    Log.e("LoadCalendarUpdates", "Unknown exception " + eee.toString());
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Dismisses any progress dialog, then reloads the days file so the calendar
                    // uses the new day types.
                    if (progress != null) {
                        progress.dismiss();
                    }
                    try {
                        theCalendar.loadDaysFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Fetches up to ten news items and builds the overlay page. The two flags become request
     * parameters: school and district both true send include_district 1 and only_district 0, while
     * school false with district true asks for district items only. Keys are timestamps shown
     * newest first. LastReadNews is raised to the newest key seen, which marks those items read
     * for CheckNews.
     */
    class LoadNews extends AsyncTask<String, String, String> {
        JSONParser jParser = new JSONParser();
        Context context;
        boolean schoolNews, districtNews;

        public LoadNews(Context ctx, boolean school, boolean district) {
            context = ctx;
            schoolNews = school;
            districtNews = district;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("app", appName);
            params.put("include_district", districtNews ? "1" : "0");
            params.put("only_district", schoolNews ? "0" : "1");
            params.put("limit", "10");

            JSONObject json = jParser.makeHttpRequest(PCoreSchoolProfile.apiUrl + "/api/newsfeed/", "GET", params);

            if (json != null) {
                try {
                    newsContent = "";

                    SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context);
                    String lastUpdate = defaults.getString("LastReadNews", "");

                    int count = json.length();

                    JSONArray rawTimes = json.names();
                    ArrayList<String> notificationTimes = new ArrayList<String>();

                    for (int i = 0; i < rawTimes.length(); i++) {
                        notificationTimes.add(rawTimes.getString(i));
                    }

                    Collections.sort(notificationTimes);
                    Collections.reverse(notificationTimes);

                    String blockType = "feedblock";

                    for (int i = 0; i < notificationTimes.size(); i++) {
                        String msg_raw = json.getString(notificationTimes.get(i));
                        JSONObject msg = new JSONObject(msg_raw);
                        String src = msg.optString("source", "");
                        String content = msg.optString("content", "");

                        if (!src.isEmpty()) {
                            src = "<div class='highlight'>" + src + "</div>";
                        } else {
                            src = "&nbsp;";
                        }

                        // The first ten characters of each key form the item's date header, so
                        // keys must start with a date.
                        String header1 = notificationTimes.get(i).substring(0, 10);

                        newsContent += PCoreSchoolProfile.htmlFeedBlock(blockType, "file:///android_asset/iconnews_3x.png", header1, src, content, "", notificationTimes.get(i), "");
                        if (notificationTimes.get(i).compareToIgnoreCase(lastUpdate) > 0) {
                            lastUpdate = notificationTimes.get(i);
                            defaults.edit().putString("LastReadNews", lastUpdate).commit();
                        }
                    }

                    // The school news link and the archive link close every version of the page,
                    // including the error one.
                    newsContent += newsLink + "<hr /><a href=\"" + PCoreSchoolProfile.apiUrl + "/webui/dailynews/?app=" + appName + "\">News Archive</a>";
                } catch (JSONException e) {
                    newsContent = getString(R.string.str_NoNewsFound);
                    newsContent += newsLink + "<hr /><a href=\"" + PCoreSchoolProfile.apiUrl + "/webui/dailynews/?app=" + appName + "\">News Archive</a>";
                } catch (Exception e) {
                    newsContent = getString(R.string.str_NoNewsFound);
                    newsContent += newsLink + "<hr /><a href=\"" + PCoreSchoolProfile.apiUrl + "/webui/dailynews/?app=" + appName + "\">News Archive</a>";
                    Log.e("Load News", "Unknown exception " + e.toString());
                }
            } else {
                // With no response, cached content from showNews is kept. Only an empty page is
                // replaced by the links alone.
                if (newsContent.length() <= 0) {
                    newsContent = newsLink + "<hr /><a href=\"" + PCoreSchoolProfile.apiUrl + "/webui/dailynews/?app=" + appName + "\">News Archive</a>";
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only real content is cached, never the no-news text. The unread count is
                    // cleared and the sidebar refreshed, because LastReadNews now covers
                    // everything shown.
                    if ((newsContent != null) && !newsContent.startsWith(getString(R.string.str_NoNewsFound)) && (newsContent.length() > 0)) {
                        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                        defaults.edit().putString("NewsCache", newsContent).apply();
                    }
                    newsCountCombined = 0;
                    if (mDrawerList != null) {
                        SidebarListAdapter adapter = (SidebarListAdapter) mDrawerList.getAdapter();
                        adapter.notifyDataSetChanged();
                    }

                    if (SchoolAppView.calendarModule != null) {
                        SchoolAppView.calendarModule.showOverlay("", newsContent, true);
                    }
                }
            });
        }
    }

    /**
     * Counts unread news for the sidebar badge without fetching bodies, using nocontent and a
     * limit of 20. Every key that sorts after LastReadNews, ignoring case, adds one. The count is
     * zeroed first, so a failed request shows none.
     */
    class CheckNews extends AsyncTask<String, String, String> {
        JSONParser jParser = new JSONParser();
        Context context;
        boolean schoolNews, districtNews;

        public CheckNews(Context ctx, boolean school, boolean district) {
            context = ctx;
            schoolNews = school;
            districtNews = district;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("app", appName);
            params.put("include_district", districtNews ? "1" : "0");
            params.put("only_district", schoolNews ? "0" : "1");
            params.put("limit", "20");
            params.put("nocontent", "1");

            JSONObject json = jParser.makeHttpRequest(PCoreSchoolProfile.apiUrl + "/api/newsfeed/", "GET", params);

            newsCountCombined = 0;

            if (json != null) {
                try {
                    int count = json.length();

                    SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context);
                    String lastUpdate = defaults.getString("LastReadNews", "");

                    newsCountCombined = 0;

                    JSONArray rawTimes = json.names();
                    ArrayList<String> notificationTimes = new ArrayList<String>();

                    for (int i = 0; i < rawTimes.length(); i++) {
                        notificationTimes.add(rawTimes.getString(i));
                    }

                    Collections.sort(notificationTimes);
                    Collections.reverse(notificationTimes);

                    for (int i = 0; i < notificationTimes.size(); i++) {
                        String msg_raw = json.getString(notificationTimes.get(i));
                        JSONObject msg = new JSONObject(msg_raw);

                        String src = msg.optString("source", "");

                        if (notificationTimes.get(i).compareToIgnoreCase(lastUpdate) > 0) {
                            newsCountCombined++;
                        }
                    }
                } catch (JSONException e) {
                } catch (Exception e) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mDrawerList != null) {
                        SidebarListAdapter adapter = (SidebarListAdapter) mDrawerList.getAdapter();
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Reads the school info and builds newsLink from its newslink and newslinktext values. The
     * link is rebuilt on every key, so after the loop it holds both values wherever they appear.
     * If the response has keys but neither value, the result is an empty anchor. An error or no
     * response gives an empty string.
     */
    class LoadNewsLink extends AsyncTask<String, String, String> {
        JSONParser jParser = new JSONParser();
        Context context;

        public LoadNewsLink(Context ctx) {
            context = ctx;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("app", appName);

            JSONObject json = jParser.makeHttpRequest(PCoreSchoolProfile.apiUrl + "/api/schoolinfo/", "GET", params);

            if (json != null) {
                try {
                    newsLink = "";
                    String rawlink = "";
                    String linkname = "";

                    int count = json.length();

                    JSONArray rawTimes = json.names();
                    ArrayList<String> notificationTimes = new ArrayList<String>();

                    for (int i = 0; i < rawTimes.length(); i++) {
                        notificationTimes.add(rawTimes.getString(i));
                    }

                    Collections.sort(notificationTimes);
                    Collections.reverse(notificationTimes);

                    for (int i = 0; i < notificationTimes.size(); i++) {
                        String key = notificationTimes.get(i);
                        String data = json.getString(key);

                        if (key.equals("newslink")) {
                            rawlink = data;
                        }
                        if (key.equals("newslinktext")) {
                            linkname = data;
                        }

                        newsLink = "<a href=\"" + rawlink + "\">" + linkname + "</a><br /><br />";
                    }
                } catch (JSONException e) {
                    newsLink = "";
                } catch (Exception e) {
                    newsLink = "";
                    Log.e("JSON Parse", "Unknown exception " + e.toString());
                }
            } else {
                newsLink = "";
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
        }
    }

    /**
     * Fetches notifications into notificationJSON and renders them with processNotificationJson,
     * using the saved Show All choice (default true). onPostExecute then caches the HTML and shows
     * it in a toggle overlay.
     */
    class LoadNotifications extends AsyncTask<String, String, String> {
        JSONParser jParser = new JSONParser();
        Context context;

        public LoadNotifications(Context ctx) {
            context = ctx;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("app", appName);

            notificationJSON = jParser.makeHttpRequest(PCoreSchoolProfile.apiUrl + "/api/notifications/", "GET", params);

            if (notificationJSON != null) {
                Boolean checked = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ShowAllNotifications", true);
                processNotificationJson(checked);
            }
            return null;
        }

        /**
         * Renders notificationJSON newest key first. A message starting with "[name]" shows name
         * as its source and the text after the first "]"; other messages show no source. With
         * showAll off, bracketed messages appear only when name is a selected channel. Example:
         * "[Band] Practice moved" shows only if Band is selected, while untagged messages always
         * show.
         */
        public void processNotificationJson(Boolean showAll) {
            try {
                notificationContent = "";

                int count = notificationJSON.length();

                JSONArray rawTimes = notificationJSON.names();
                ArrayList<String> notificationTimes = new ArrayList<String>();

                for (int i = 0; i < rawTimes.length(); i++) {
                    notificationTimes.add(rawTimes.getString(i));
                }

                Collections.sort(notificationTimes);
                Collections.reverse(notificationTimes);

                String blockType = "feedblock";

                for (int i = 0; i < notificationTimes.size(); i++) {
                    String msg = notificationJSON.getString(notificationTimes.get(i));

                    // The tag is read from the raw message, while the body is cut from the
                    // linkified HTML, so the cut after "]" is made on the converted text.
                    Spannable sp = new SpannableString(Html.fromHtml(msg));
                    Linkify.addLinks(sp, Linkify.ALL);
                    String input = Html.toHtml(sp);

                    if (msg.indexOf("[") == 0) {
                        String src = "<span class='highlight'>" + msg.substring(1, msg.indexOf("]")) + "</span>";
                        String outputfinal = input.substring(input.indexOf("]") + 1);
                        if (showAll) {
                            notificationContent += PCoreSchoolProfile.htmlFeedBlock(blockType, "file:///android_asset/notification_3x.png", notificationTimes.get(i), src, outputfinal, "", "", "");
                        } else {
                            String tag;
                            for (String aChannel : mSelectedChannels) {
                                tag = "[" + aChannel + "]";
                                if (msg.indexOf(tag) == 0) {
                                    notificationContent += PCoreSchoolProfile.htmlFeedBlock(blockType, "file:///android_asset/notification_3x.png", notificationTimes.get(i), src, outputfinal, "", "", "");
                                }
                            }
                        }
                    } else {
                        String outputfinal = input;
                        notificationContent += PCoreSchoolProfile.htmlFeedBlock(blockType, "file:///android_asset/notification_3x.png", notificationTimes.get(i), "&nbsp;", outputfinal, "", "", "");
                    }
                }
            } catch (JSONException e) {
                // A JSON error replaces the whole page with the error text, dropping any blocks
                // built so far.
                notificationContent = getString(R.string.str_ErrorRetrievingNotifications);
            }
        }

        @Override
        protected void onPostExecute(String file_url) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Uses the latest loader's context and saves the page as NotificationsCache
                    // for the next showNotifications.
                    SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(notificationLoader.context);
                    Boolean checked = defaults.getBoolean("ShowAllNotifications", true);
                    defaults.edit().putString("NotificationsCache", notificationContent).apply();
                    if (SchoolAppView.calendarModule != null) {
                        SchoolAppView.calendarModule.showOverlayToggle("", notificationContent, true, true, "Show All", checked);
                    }
                }
            });
        }
    }

    /**
     * Adapter for two student ID images, read from the app's external files as appName_studentID0
     * and appName_studentID1, with the logo shown for a missing file. Images are decoded at half
     * width and height (inSampleSize 2), and landscape ones are rotated 90° so they display
     * upright.
     */
    public class CustomImageAdapter extends BaseAdapter
    {
        Context _c;
        Bitmap[] _data;

        public CustomImageAdapter(Context c)
        {
            _c = c;
        }

        @Override
        public int getCount() {
            // Always two cells, one per stored ID image.
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return _data[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup
                parent)
        {
            View v = convertView;
            ImageView img = null;
            if(v == null)
            {
                LayoutInflater li =
                        (LayoutInflater)_c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = li.inflate(R.layout.studentiditem, null);
            }
            img = (ImageView) v.findViewById(R.id.idPhoto);

            File storageDir = getActivity().getExternalFilesDir(null);

            String path = storageDir.getAbsolutePath() + "/" + appName + "_studentID" + String.valueOf(position);
            File imgFile = new File(path);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;

            Bitmap tmp = null;

            if (imgFile.exists()) {
                tmp = BitmapFactory.decodeFile(path, options);
            } else {
                tmp = BitmapFactory.decodeResource(getResources(), R.drawable.logoprimary, options);
            }
            if (tmp != null) {
                if (tmp.getWidth() > tmp.getHeight()) {
                    Matrix rotateMatrix = new Matrix();
                    rotateMatrix.postRotate(90);
                    img.setImageBitmap(Bitmap.createBitmap(tmp, 0, 0, tmp.getWidth(), tmp.getHeight(), rotateMatrix, true));
                } else {
                    img.setImageBitmap(tmp);
                }
            }

            return v;
        }
    }

    class HgaWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.indexOf("didtap://feedback") == 0) {
                SchoolAppView.calendarModule.closeOverlay();
                sendFeedback();
            } else if (url.indexOf("didtap://absence") == 0) {
                SchoolAppView.calendarModule.closeOverlay();
                sendAbsence();
            } else if (url.indexOf("didtap://upcoming") == 0) {
                SchoolAppView.calendarModule.closeOverlay();
                String[] parts = url.split("/");

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

                try {
                    // After parsing, the formatter's calendar holds the parsed date, and that
                    // Calendar object is passed on as the new date. A bad date is only logged.
                    sdf.parse(parts[parts.length - 1]);
                    Calendar cal = sdf.getCalendar();
                    showInfoForDate(cal);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else if (url.contains("somePartOfYourUniqueUrl")) {
                // let the WebView load the page itself
                view.loadUrl(url);
            } else {
                // for links on web pages
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
            return true;
        }
    }

    /**
     * Applies the picked date while keeping the current time of day, points the shared calendar at
     * it, repaints and closes the pulldown. The local currentDate shadows the field, which
     * showInfoForDate then sets.
     */
    private class DateSetListener implements DatePickerDialog.OnDateSetListener {
        // called when the date in the dialog was set
        @Override public void onDateSet(DatePicker view, int selectedYear,
                                        int selectedMonth, int selectedDay) {
            Calendar currentDate = Calendar.getInstance();
            currentDate.set(Calendar.YEAR, selectedYear);
            currentDate.set(Calendar.MONTH, selectedMonth);
            currentDate.set(Calendar.DAY_OF_MONTH, selectedDay);
            PCoreFlexCalendar.sharedCalendar().date(currentDate);
            showInfoForDate(currentDate);
            LinearLayout pulldown = (LinearLayout)mView.findViewById(R.id.pulldownLayout);
            pulldown.setVisibility(View.GONE);
        }
    }
}
