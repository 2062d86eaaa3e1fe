package ca.norrivan.agendacore;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolAppView extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnTouchListener, OneSignal.NotificationOpenedHandler {
    /**
     * Set to the newest activity in onCreate so static code can reach it; nothing here ever clears
     * it.
     */
    public static SchoolAppView instance;

    static final int DATE_DIALOG_ID = 999;
    ProgressDialog progress;

    Calendar savedDate;
    Calendar currentDate;
    int appColor;
    int titleColor;
    int quickActionCurrent;
    String appName,schoolName,website;
    /**
     * Static copy of appName, assigned twice in onCreate; the value that stays is the one read
     * from the profile after LoadInfo.
     */
    static String appIdentifier;

    Map<String, JSONObject> mChannelInfo;
    ArrayList <String> mChannelList;
    ArrayList <String> mSelectedChannels;
    /**
     * The overlay link handler and the update task both check this for null and isAdded() before
     * calling refresh, because it may be unset or its fragment detached.
     */
    static ModuleCalendar calendarModule;

    public ArrayList<Map<String, String>> moduleConfig;
    ModuleConfig cfgModule;
    View overlayView;
    int currentStudent;
    PCoreFlexCalendar theCalendar;
    PCoreSchoolProfile schoolProfile;
    CourseInfo courseInfoMgr;
    ChannelEvents channelEventsMgr;

    public static boolean storagePermission;
    public static boolean firstLaunch = false;

    /**
     * moduleFragments, moduleNames and the tab bar's menu items are kept parallel: position i
     * holds the fragment, its fragment-manager tag and the tab whose item id is also i.
     */
    ArrayList<FragmentModule> moduleFragments;
    ArrayList<String> moduleNames;
    BottomNavigationView moduleTabBar;
    /**
     * Starts at 1, so the changeFragment(1) call at the end of onCreate pushes 1 as the first
     * stack entry.
     */
    Integer moduleCurrent = 1;
    /**
     * Holds earlier tab positions pushed by changeFragment, plus the values that onBackPressed
     * handles specially for overlays and config pages.
     */
    Deque<Integer> moduleStack = new ArrayDeque<>();
    private static final String DEBUG_TAG = "Gestures";

    private ProgressDialog pDialog;
    String APP_ID = "";
    String SENDER_ID = "";
    static Context appContext;
    ArrayList<HashMap<String, String>> calendarUpdateList;
    boolean handlingPush;
    boolean gettingOrientationChanges;
    int defaultTabId;

    private Menu mOptionsMenu;
    private Handler mUpdateHandler;
    private int mUpdateInterval = 1000 * 60;// 60 seconds
    boolean isResuming = false;
    String firstRunCheck = "";

    ArrayList zoneLabels;
    ArrayList zoneStarts;
    ArrayList zoneEnds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;

        setContentView(R.layout.activity_school_app_view);

        getWindow().setWindowAnimations(0);

        appContext = getApplicationContext();

        Resources res = getResources();
        APP_ID = res.getString(R.string.pw_app_id);
        SENDER_ID = res.getString(R.string.pw_sender_id);

        Calendar today = Calendar.getInstance();

        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(this);
        // Read before anything in this activity writes CURRENTDATE; an empty value tells onResume
        // that this is a first run, which gates the privacy notice and the agreement dialog.
        firstRunCheck = defaults.getString("CURRENTDATE", "");

        handlingPush = false;
        gettingOrientationChanges = false;

        try {
            loadSchoolInfo();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // loadSchoolInfo reads the profile before LoadInfo has run, so this value is replaced a
        // few lines below by the profile's appName after LoadInfo.
        appIdentifier = appName;
        AppSettings appSettings = AppSettings.sharedSettings();
        appSettings.loadSettings(appContext);

        schoolProfile = PCoreSchoolProfile.sharedSchoolProfile();
        schoolProfile.context = this;
        schoolProfile.LoadInfo();

        appIdentifier = appName = schoolProfile.appName;

        // Setup order in this block: context and profile are assigned before setupCalendar, and
        // currentStudent is taken from preferences before loadTimetable and today run.
        theCalendar = PCoreFlexCalendar.sharedCalendar();
        theCalendar.context = getApplicationContext();
        theCalendar.schoolProfile = schoolProfile;
        theCalendar.setupCalendar();
        theCalendar.appName = appName;
        theCalendar.currentStudent = defaults.getInt("CurrentStudent", 0);
        theCalendar.loadTimetable();
        theCalendar.today();


        // Stores the resolved app name in default preferences, where other code can read it
        // without this activity.
        defaults.edit().putString("APPNAME", appName).apply();

        channelEventsMgr = new ChannelEvents(this, appName);
        channelEventsMgr.LoadUpdates();

        // Registered here and again in onResume, and unregistered in onPause, so the listener
        // follows the activity's foreground state.
        defaults.registerOnSharedPreferenceChangeListener(this);

        mSelectedChannels = new ArrayList<String>();
        String selChannels = defaults.getString("Channels", "[]");
        // "Channels" is stored in List.toString form; "[math, band]" has its brackets stripped to
        // "math, band", splits into "math" and " band", and each part is trimmed. The default "[]"
        // leaves one empty part, which the length check below skips.
        String temp[] = selChannels.substring(1, selChannels.length()-1).split(",");

        for (int i = 0; i < temp.length; i++) {
            String chan = temp[i].trim();
            if (chan.length() > 0 && !mSelectedChannels.contains(chan)) {
                mSelectedChannels.add(chan);
            }
        }
        Map<String, Object> tags = new HashMap<String, Object>();
        String myStringArray[] = new String[mSelectedChannels.size()];
        tags.put("Channels", myStringArray);
        // Every restored channel gets a OneSignal tag with the value "yes", named with the app's
        // channel prefix.
        for (String aChannel : mSelectedChannels) {
            OneSignal.sendTag(AgendaApplication.channelPrefix()+aChannel, "yes");
        }
        // The everyone tag is sent on every launch, whatever channels are selected.
        OneSignal.sendTag(AgendaApplication.channelPrefix()+"---EVERYONE---", "yes");
        WebView wv = (WebView) findViewById(R.id.overlayContent);
        // Overlay links are handled here: links to the upcoming view move the calendar to a date,
        // and every other link goes to HgaWebViewClient.
        wv.setWebViewClient (new HgaWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean rval = true;

                if (url.indexOf("didtap://upcoming/") == 0) {
                    String dString = url.split("/")[3];
                    SchoolAppView.this.closeOverlay();

                    Calendar newDate = Calendar.getInstance();

                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        Date dd = format.parse(dString);
                        newDate.setTime(dd);
                        theCalendar.date(newDate);
                        // A parse failure is only logged: the overlay is already closed and the
                        // calendar keeps its date.
                        if (calendarModule != null && calendarModule.isAdded()) calendarModule.refresh();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Delegating to HgaWebViewClient means any other link either loads in place or
                    // opens outside the app, and this WebView never navigates by itself.
                    rval = super.shouldOverrideUrlLoading(view, url);
                }
                return rval;
            }
        });

        mUpdateHandler = new Handler();
        // The first updateStatus runs synchronously here, and each later one runs one interval
        // after the previous one.
        startRepeatingUpdateTask();

        courseInfoMgr = CourseInfo.sharedCourseInfo();
        courseInfoMgr.LoadUpdates();

        moduleTabBar = (BottomNavigationView) findViewById(R.id.module_tabs);

        loadModules();
        // The selection is set before the listener below is attached, so it fires nothing; the
        // explicit changeFragment(1) then shows position 1 and pushes the initial moduleCurrent.
        moduleTabBar.setSelectedItemId(defaultTabId);
        changeFragment(1);

        moduleTabBar.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {

                Log.d("TAB>>>>>>>>>>>>", String.valueOf(indexOfMenuItem(item.getItemId())));
                // Item ids equal positions, so the lookup returns the position used to index
                // moduleFragments and moduleNames; changeFragment pushes the tab being left.
                changeFragment(indexOfMenuItem(item.getItemId()));
                return true;
            }
        });
    }


    /**
     * Rebuilds the three parallel lists and the tab menu from the bundled module list. The sidebar
     * is always at position 0, then the calendar, then one tab per known module in file order, and
     * finally the config tab or a blank tab. defaultTabId ends up as the calendar tab unless the
     * profile's app name selects the alternative layout.
     */
    private void loadModules() {

        moduleNames = new ArrayList<>();
        moduleFragments = new ArrayList<>();
        moduleConfig = new ArrayList<>();

        String json = null;
        String filename = AgendaApplication.filePrefix()+"modules.json";
        json = loadTextFile(filename);
        int length = json.length();
        // loadTextFile returns "" when the asset is missing or unreadable, so any text shorter
        // than 10 characters is treated as an empty module list instead of being parsed.
        if (length < 10) {
            json = "[]";
        }

        try {
            JSONArray menu = new JSONArray(json);
            for (int i = 0; i < menu.length(); i++) {
                JSONObject item = menu.getJSONObject(i);
                HashMap<String, String> menuitem = new HashMap<String, String>();
                Iterator<String> iter = item.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    // getString turns every value, numbers included, into text, so each module
                    // becomes a flat name-to-string map; a parse error stops the loop and keeps
                    // the modules read so far.
                    menuitem.put(key, item.getString(key));
                }
                moduleConfig.add(menuitem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int tabItemIndex = 0;

        moduleNames.add("HG.sidebar");
        moduleFragments.add(new ModuleSidebar());
        defaultTabId = moduleTabBar.getMenu().add(0, tabItemIndex, tabItemIndex, " ").getItemId();
        moduleTabBar.getMenu().getItem(tabItemIndex).setIcon(R.drawable.moduleiconsidebar);
        tabItemIndex++;

        // For every app name but one the calendar takes position 1, which onBackPressed relies on
        // when it casts moduleFragments.get(1) to ModuleCalendar.
        if (!PCoreSchoolProfile.sharedSchoolProfile().appName.equals("TorontoFrench")) {
            moduleNames.add("HG.calendar");
            moduleFragments.add(new ModuleCalendar());
            defaultTabId = moduleTabBar.getMenu().add(0, tabItemIndex, tabItemIndex, " ").getItemId();
            moduleTabBar.getMenu().getItem(tabItemIndex).setIcon(R.drawable.moduleiconday);
            tabItemIndex++;
        }


        for (Map<String, String> module : moduleConfig) {
            //Set default and add/set it
            moduleTabBar.getMenu().add(0, tabItemIndex, tabItemIndex, " ");
            moduleTabBar.getMenu().getItem(tabItemIndex).setIcon(R.drawable.moduleiconempty);

            if (module.get("name").equals("HG.links")) {
                moduleNames.add(module.get("name"));
                moduleFragments.add(new FragmentModule());
                moduleTabBar.getMenu().getItem(tabItemIndex).setIcon(R.drawable.moduleiconlinks);
            } else if (module.get("name").equals("HG.website")) {
                moduleNames.add("HG.website");
                ModuleWebsite newfrag = new ModuleWebsite();
                newfrag.url = module.get("url") != null ? module.get("url") : "";
                newfrag.urlTitle = module.get("urltitle") != null ? module.get("urltitle") : "";
                moduleFragments.add(newfrag);
                moduleTabBar.getMenu().getItem(tabItemIndex).setIcon(R.drawable.moduleiconwebsite);
            } else if (module.get("name").equals("HG.website-ci")) {
                // Fragment tags must be unique because changeFragment finds fragments by tag, so a
                // repeated website-ci module gets its tab index appended: a second one at index 4
                // is tagged "HG.website-ci4".
                if (moduleNames.contains("HG.website-ci")) {
                    moduleNames.add("HG.website-ci" + String.valueOf(tabItemIndex));
                } else {
                    moduleNames.add("HG.website-ci");
                }
                ModuleWebsite newfrag = new ModuleWebsite();
                newfrag.url = module.get("url") != null ? module.get("url") : "";
                newfrag.urlTitle = module.get("urltitle") != null ? module.get("urltitle") : "";
                moduleFragments.add(newfrag);
                if (PCoreSchoolProfile.sharedSchoolProfile().appName.equals("TorontoFrench")) {
                    defaultTabId = moduleTabBar.getMenu().getItem(tabItemIndex).getItemId();
                }
                moduleTabBar.getMenu().getItem(tabItemIndex).setIcon(R.drawable.moduleiconwebsite);
                // Icon precedence: the website icon first, then a built-in icon named by hgicon,
                // then a drawn two-letter icon from icontitle, then a decoded image from icondata,
                // each later one replacing the earlier.
                if (module.get("hgicon") != null) {
                    String iconName = module.get("hgicon");
                    if (iconName.equals("HG.sidebar")) {
                        moduleTabBar.getMenu().getItem(tabItemIndex).setIcon(R.drawable.moduleiconsidebar);
                    } else if (iconName.equals("HG.calendar")) {
                        moduleTabBar.getMenu().getItem(tabItemIndex).setIcon(R.drawable.moduleiconday);
                    } else if (iconName.equals("HG.config")) {
                        moduleTabBar.getMenu().getItem(tabItemIndex).setIcon(R.drawable.moduleiconoptions);
                    } else if (iconName.equals("HG.links")) {
                        moduleTabBar.getMenu().getItem(tabItemIndex).setIcon(R.drawable.moduleiconlinks);
                    } else if (iconName.equals("HG.website")) {
                        moduleTabBar.getMenu().getItem(tabItemIndex).setIcon(R.drawable.moduleiconwebsite);
                    } else if (iconName.equals("HG.weather")) {
                        moduleTabBar.getMenu().getItem(tabItemIndex).setIcon(R.drawable.buttonquickweather);
                    } else if (iconName.equals("HG.news")) {
                        moduleTabBar.getMenu().getItem(tabItemIndex).setIcon(R.drawable.moduleiconnews);
                    } else if (iconName.equals("HG.feed")) {
                        moduleTabBar.getMenu().getItem(tabItemIndex).setIcon(R.drawable.moduleiconrss);
                    } else if (iconName.equals("HG.notifications")) {
                        moduleTabBar.getMenu().getItem(tabItemIndex).setIcon(R.drawable.moduleiconnotifications);
                    } else if (iconName.equals("HG.upcoming")) {
                        moduleTabBar.getMenu().getItem(tabItemIndex).setIcon(R.drawable.moduleiconupcoming);
                    } else if (iconName.equals("HG.document")) {
                        moduleTabBar.getMenu().getItem(tabItemIndex).setIcon(R.drawable.moduleicondocument);
                    }
                }
                if (module.get("icontitle") != null) {
                    // Density is rounded to a whole factor, so a density of 2.625 becomes 3 and
                    // the icon bitmap is 75 by 75 pixels.
                    float density = Math.round(getResources().getDisplayMetrics().density);
                    Bitmap bmp = Bitmap.createBitmap((int) (25 * density), (int) (25 * density), Bitmap.Config.ARGB_8888);
                    Canvas bmpcanvas = new Canvas(bmp);
                    MyStyleKit.drawModuleIcon2Letter(bmpcanvas, this, new RectF(0, 0, 25 * density, 25 * density), HGSchoolStyleKit.ResizingBehavior.AspectFit, module.get("icontitle"));
                    Drawable d = new BitmapDrawable(getResources(), bmp);
                    moduleTabBar.getMenu().getItem(tabItemIndex).setIcon(d);
                }
                if (module.get("icondata") != null) {
                    // icondata holds a Base64-encoded image; if BitmapFactory cannot decode it,
                    // the drawable wraps a null bitmap.
                    byte[] decodedString = Base64.decode(module.get("icondata"), Base64.DEFAULT);
                    Bitmap iconBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    Drawable d = new BitmapDrawable(getResources(), iconBitmap);
                    moduleTabBar.getMenu().getItem(tabItemIndex).setIcon(d);
                }
            } else if (module.get("name").equals("HG.news")) {
                ModuleNews newfrag = new ModuleNews();
                moduleNames.add(module.get("name"));
                moduleFragments.add(newfrag);
                moduleTabBar.getMenu().getItem(tabItemIndex).setIcon(R.drawable.moduleiconnews);
            } else if (module.get("name").equals("HG.feed")) {
                moduleNames.add(module.get("name"));
                moduleFragments.add(new FragmentModule());
                moduleTabBar.getMenu().getItem(tabItemIndex).setIcon(R.drawable.moduleiconrss);
            } else if (module.get("name").equals("HG.notifications")) {
                ModuleNotifications newfrag = new ModuleNotifications();
                moduleNames.add(module.get("name"));
                moduleFragments.add(newfrag);
                moduleTabBar.getMenu().getItem(tabItemIndex).setIcon(R.drawable.moduleiconnotifications);
            } else if (module.get("name").equals("HG.upcoming")) {
                ModuleUpcoming newfrag = new ModuleUpcoming();
                newfrag.theCalendar = theCalendar;
                moduleNames.add(module.get("name"));
                moduleFragments.add(newfrag);
                moduleTabBar.getMenu().getItem(tabItemIndex).setIcon(R.drawable.moduleiconupcoming);
            } else if (module.get("name").equals("HG.weather")) {
                ModuleWeather newfrag = new ModuleWeather();
                moduleNames.add(module.get("name"));
                moduleFragments.add(newfrag);

                float density = Math.round(getResources().getDisplayMetrics().density);
                Bitmap bmp = Bitmap.createBitmap((int) (25 * density), (int) (25 * density), Bitmap.Config.ARGB_8888);
                Canvas bmpcanvas = new Canvas(bmp);
                HGSchoolStyleKit.drawModuleIconWeather(bmpcanvas, new RectF(0, 0, 25 * density, 25 * density), HGSchoolStyleKit.ResizingBehavior.AspectFit);
                moduleTabBar.getMenu().getItem(tabItemIndex).setIcon(new BitmapDrawable(getResources(), bmp));
            } else if (module.get("name").equals("google.base")) {
                moduleNames.add(module.get("name"));
                ModuleWebsite newfrag = new ModuleWebsite();
                newfrag.url = module.get("url") != null ? module.get("url") : "";
                newfrag.urlTitle = module.get("urltitle") != null ? module.get("urltitle") : "";
                moduleFragments.add(newfrag);
                moduleTabBar.getMenu().getItem(tabItemIndex).setIcon(R.drawable.moduleicongoogle);
            } else if (module.get("name").equals("moodle.base")) {
                moduleNames.add(module.get("name"));
                ModuleWebsite newfrag = new ModuleWebsite();
                newfrag.url = module.get("url") != null ? module.get("url") : "";
                newfrag.urlTitle = module.get("urltitle") != null ? module.get("urltitle") : "";
                moduleFragments.add(newfrag);
                moduleTabBar.getMenu().getItem(tabItemIndex).setIcon(R.drawable.moduleiconmoodle);
            } else if (module.get("name").equals("myedbc.base")) {
                moduleNames.add(module.get("name"));
                ModuleWebsite newfrag = new ModuleWebsite();
                newfrag.url = module.get("url") != null ? module.get("url") : "";
                newfrag.urlTitle = module.get("urltitle") != null ? module.get("urltitle") : "";
                moduleFragments.add(newfrag);
                moduleTabBar.getMenu().getItem(tabItemIndex).setIcon(R.drawable.moduleiconmyedbc);
            } else {
                // A module this app does not know: no fragment, so no tab
                moduleTabBar.getMenu().removeItem(tabItemIndex);
                // Skipping the increment lets the next module reuse this id, so item ids stay
                // equal to list positions.
                continue;
            }
            tabItemIndex++;
        }

        // In the default layout the config tab is always last, which onBackPressed relies on
        // through moduleFragments.size()-1. The alternative layout ends with a blank tab that has
        // no icon and becomes the default tab.
        if (PCoreSchoolProfile.sharedSchoolProfile().appName.equals("TorontoFrench")) {
            defaultTabId = moduleTabBar.getMenu().add(0, tabItemIndex, tabItemIndex, " ").getItemId();
            moduleNames.add("HG.blank");
            moduleFragments.add(new FragmentModule());
        } else {
            moduleNames.add("HG.config");
            cfgModule = new ModuleConfig();
            moduleFragments.add(cfgModule);
            moduleTabBar.getMenu().add(0, tabItemIndex, tabItemIndex, " ");
            moduleTabBar.getMenu().getItem(tabItemIndex).setIcon(R.drawable.moduleiconoptions);
        }
    }

    /**
     * Scans the menu for the item with this id and returns its position; when no item matches it
     * falls back to 1, the calendar position in the default layout.
     */
    private int indexOfMenuItem(int itemId) {
        Menu tabs = moduleTabBar.getMenu();
        for (int i = 0; i < tabs.size(); i++) {
            MenuItem tab = tabs.getItem(i);
            if (tab.getItemId() == itemId) {
                return i;
            }
        }
        return 1;
    }
    private void changeFragment(int position) {
        changeFragment(position, true);
    }

    /**
     * Shows the fragment at a position, adding it on first use under its moduleNames tag, and
     * hides every other fragment that is already added. When pushCurrent is true the position
     * being left is pushed for onBackPressed. The timetable is reloaded before the new fragment
     * refreshes, and any failure is logged with the tab left as it was.
     */
    private void changeFragment(int position, boolean pushCurrent) {
        FragmentModule newFragment = moduleFragments.get(position);
        FragmentManager fragmentManager = getFragmentManager();

        //Check if fragment is already added, if so, just show/hide, otherwise add it

        try {

            // Looking fragments up by tag, not by the list entry, finds fragments the manager
            // already holds, so a fragment is never added twice under one tag.
            if (fragmentManager.findFragmentByTag(moduleNames.get(position)) != null) {
                if (!newFragment.isVisible()) {
                    fragmentManager.beginTransaction().show(fragmentManager.findFragmentByTag(moduleNames.get(position))).commit();
                }
            } else {
                if (!newFragment.isAdded()) {
                    fragmentManager.beginTransaction().add(R.id.module_container, newFragment, moduleNames.get(position)).commit();
                }
            }

            // Each fragment is hidden in its own transaction; fragments never shown yet have no
            // tag match and are skipped.
            for (String tag : moduleNames) {
                if (!tag.equals(moduleNames.get(position))) {
                    if (fragmentManager.findFragmentByTag(tag) != null) {
                        fragmentManager.beginTransaction().hide(fragmentManager.findFragmentByTag(tag)).commit();
                    }
                }
            }

            if (pushCurrent) {
                moduleStack.push(moduleCurrent);
            }
            moduleCurrent = position;
            // The shared timetable is reloaded on every switch so the shown module reads current
            // class settings.
            PCoreFlexCalendar.sharedCalendar().loadTimetable();
            newFragment.refresh();
        } catch(Exception e){
            Log.e("SchoolAppView", "Tab change failed", e);
        }

    }

    @Override
    public void onBackPressed() {
        if (!moduleStack.isEmpty()) {
            int previous = moduleStack.pop();
            switch(previous){
                case 89:
                    //Sidebar
                    ModuleSidebar modSB = (ModuleSidebar) moduleFragments.get(0);
                    modSB.closeOverlay();
                    break;
                case 98:
                    //Calendar popup
                    ModuleCalendar modCal = (ModuleCalendar) moduleFragments.get(1);
                    // The calendar popup fragment is removed through the fragment manager before
                    // the overlay closes.
                    getFragmentManager().beginTransaction().remove(ModuleCalendar.popupFragment).commit();
                    modCal.closeOverlay();
                    break;
                case 99:
                    //Calendar agenda overlay
                    modCal = (ModuleCalendar) moduleFragments.get(1);
                    modCal.closeOverlay();
                    break;
                case 70:
                    //Back from Filter by class
                    ModuleConfig modCfg = (ModuleConfig) moduleFragments.get(moduleFragments.size()-1);
                    // Values 70 to 74 each reopen a config page and then pop one more entry off
                    // the stack.
                    modCfg.configClasses(modCfg.pageIconClass);
                    moduleStack.pop();
                    break;
                case 71:
                    //Filter Mornings
                    modCfg = (ModuleConfig) moduleFragments.get(moduleFragments.size()-1);
                    modCfg.configMornings(modCfg.pageIconAM);
                    moduleStack.pop();
                    break;
                case 72:
                    //Filter Lunches
                    modCfg = (ModuleConfig) moduleFragments.get(moduleFragments.size()-1);
                    modCfg.configLunches(modCfg.pageIconLunch);
                    moduleStack.pop();
                    break;
                case 73:
                    //Filter Afternoons
                    modCfg = (ModuleConfig) moduleFragments.get(moduleFragments.size()-1);
                    modCfg.configAfternoons(modCfg.pageIconPM);
                    moduleStack.pop();
                    break;
                case 74:
                    //Back from settings screen
                    modCfg = (ModuleConfig) moduleFragments.get(moduleFragments.size()-1);
                    modCfg.configSettings(modCfg.pageIconSettings);
                    moduleStack.pop();
                    break;
                default:
                    // Selecting a different tab runs the listener, whose changeFragment call
                    // pushes the position being left; the second pop drops that entry so going
                    // back does not create a loop.
                    moduleTabBar.setSelectedItemId(previous);
                    moduleStack.pop();
                    break;
            }
        }

        getFragmentManager();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rval = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                changeFragment(0);
                rval = true;
                break;

            default:
                rval = super.onKeyDown(keyCode, event);
                break;
        }

        return rval;
    }

    /**
     * Below Android M permissions are granted at install, so this returns true. Otherwise it
     * returns true only if the camera permission is already held. With checkOnly it returns false
     * silently, and without it it shows an explanation whose OK button starts the system request,
     * returning false while the request is pending.
     */
    public boolean isCameraPermissionGranted(boolean checkOnly) {
        boolean rval = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(this);

            int pmCheck = checkSelfPermission(Manifest.permission.CAMERA);
            if (pmCheck != PackageManager.PERMISSION_GRANTED) {
                if (checkOnly) {
                    rval = false;
                }
                else {
                    AlertDialog explDialog = new AlertDialog.Builder(this).create();
                    explDialog.setMessage("Allowing the app to access the camera will let it store photo notes. Please select 'allow' when it asks for permission.");
                    explDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // No branch in onRequestPermissionsResult handles this request code,
                            // so a grant has no follow-up action.
                            ActivityCompat.requestPermissions(SchoolAppView.this, new String[] {
                                    Manifest.permission.CAMERA
                            }, 24242);
                        }
                    });
                    explDialog.show();
                    rval = false;
                }
            }
        }
        return rval;
    }

    /**
     * Works like isCameraPermissionGranted for write access; its request code 13131 makes
     * onRequestPermissionsResult copy the handbook once access is granted.
     */
    public boolean isStoragePermissionGranted(boolean checkOnly) {
        boolean rval = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(this);

            int pmCheck = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (pmCheck != PackageManager.PERMISSION_GRANTED) {
                if (checkOnly) {
                    rval = false;
                }
                else {
                    AlertDialog explDialog = new AlertDialog.Builder(this).create();
                    explDialog.setMessage("Allowing the app to write files will let it store a copy of the student handbook. Please select 'allow' when it asks for permission.");
                    explDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ActivityCompat.requestPermissions(SchoolAppView.this, new String[] {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, 13131);
                        }
                    });
                    explDialog.show();
                    rval = false;
                }
            }
        }
        return rval;
    }

    /**
     * Works like isCameraPermissionGranted for read access; its request code 69696 makes
     * onRequestPermissionsResult run doTransferInfo, so an import asked for before access was
     * granted still completes.
     */
    public boolean isStorageReadPermissionGranted(boolean checkOnly) {
        boolean rval = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(this);

            int pmCheck = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (pmCheck != PackageManager.PERMISSION_GRANTED) {
                if (checkOnly) {
                    rval = false;
                }
                else {
                    AlertDialog explDialog = new AlertDialog.Builder(this).create();
                    explDialog.setMessage("Allowing the app to read files will let it import your notes and settings from your old app. Please select 'allow' when it asks for permission.");
                    explDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ActivityCompat.requestPermissions(SchoolAppView.this, new String[] {
                                    Manifest.permission.READ_EXTERNAL_STORAGE
                            }, 69696);
                        }
                    });
                    explDialog.show();
                    rval = false;
                }
            }
        }
        return rval;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == 13131) {
                    try {
                        downloadHandbook();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 35353) {
                    ModuleSidebar mdl = (ModuleSidebar) moduleFragments.get(0);
                    mdl.showStudentID();
                }
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 69696) {
                    doTransferInfo();
                }
            }
        }
    }

    /**
     * Copies a file of the same name from internal storage to the app's external files directory
     * through file channels. Open or transfer failures are swallowed, and dst is returned whether
     * or not the copy happened, so callers cannot take the returned file as proof of a copy.
     */
    private File exportFile(String filename) throws IOException {

        File src = new File(getFilesDir(), filename); //  it is meant for internal storage
        File dst = new File(getExternalFilesDir(null),      filename); // it is meant for external storage

        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        try {
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } catch (Exception e) {
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
        return dst;
    }
    /**
     * Copies a bundled asset into the app's internal files directory under the same name; only
     * file.getName() is passed on, so any directory part of the asset path is dropped. Any failure
     * is only logged.
     */
    public void copyFileLocal(String filename) {

        AssetManager assetManager = getAssets();

        File file = new File(getFilesDir(), filename);

        try
        {
            InputStream in = assetManager.open(filename);

            OutputStream out = openFileOutput(file.getName(), Context.MODE_WORLD_READABLE);

            copyFile(in, out);

            in.close();

            out.flush();
            out.close();
        }  catch (Exception e)
        {
            Log.e("tag>>>>>>>>>>>>", e.getMessage());
        }

    }

    /**
     * Runs updateStatus and then posts itself again after mUpdateInterval, so the chain continues
     * until stopRepeatingUpdateTask removes the pending post.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            updateStatus();
            mUpdateHandler.postDelayed(mStatusChecker, mUpdateInterval);
        }
    };

    void startRepeatingUpdateTask() {
        mStatusChecker.run();
    }

    /**
     * Removes only the pending post; an updateStatus already running still finishes.
     */
    void stopRepeatingUpdateTask() {
        mUpdateHandler.removeCallbacks(mStatusChecker);
    }

    private long updateTicker = 0;

    /**
     * With one call every 60 seconds and the ticker starting at 0, the loads run on the first call
     * and then at calls 60, 120 and so on, which is every 60 minutes.
     */
    void updateStatus() {
        // Called every 60 seconds; profile and channel updates run every 60th call

        if (updateTicker % 60 == 0) {
            schoolProfile.LoadUpdates();
            schoolProfile.DailyUpdate();
            schoolProfile.WeeklyUpdate();
            channelEventsMgr.LoadUpdates();
        }
        updateTicker++;
    }

    /**
     * Tests a point in screen coordinates against the view's rectangle with the edges included: a
     * view at (100, 200) sized 50 by 40 contains x from 100 to 150 and y from 200 to 240.
     */
    private boolean isViewContains(View view, float rx, float ry) {
        int[] l = new int[2];
        view.getLocationOnScreen(l);
        int x = l[0];
        int y = l[1];
        int w = view.getWidth();
        int h = view.getHeight();

        return !(rx < x || rx > x + w || ry < y || ry > y + h);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Force reload calendar
        theCalendar.loadTimetable();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        return;
    }

    @Override
    protected void onRestart(){
        super.onRestart();
        Log.d("MAIN----","restart");
        currentDate = Calendar.getInstance();
        savedDate = currentDate;

        AgendaApplication.getInstance().initNotifications();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(this);
        } else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        }
    }

    /**
     * Shows the overlay with its title row and no toggle.
     */
    public void showOverlay(String title, String content, Boolean dark) {
        showOverlayToggle(title, content, dark, false, "", false);
    }

    /**
     * Fills the full-screen overlay: either the plain title or the toggle title with its checkbox
     * is visible, never both. The content is wrapped in the profile's HTML page head and closing
     * tags, with line breaks above and below. Links in the content go to the WebViewClient set in
     * onCreate.
     */
    public void showOverlayToggle(String title, String content, Boolean dark, Boolean showToggle,
                                  String toggleTitle, Boolean toggle) {
        RelativeLayout overlayLayout = (RelativeLayout) findViewById(R.id.overlayLayout);
        TextView tv = (TextView) findViewById(R.id.overlayTitle);
        WebView wv = (WebView) findViewById(R.id.overlayContent);

        TextView tbt = (TextView) findViewById(R.id.overlayToggleTitle);
        CheckBox tb = (CheckBox) findViewById(R.id.overlayToggleButton);

        tv.setText(title);
        tbt.setText(toggleTitle);
        tb.setChecked(toggle);

        if (showToggle) {
            tv.setVisibility(View.INVISIBLE);
            tbt.setVisibility(View.VISIBLE);
            tb.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.VISIBLE);
            tbt.setVisibility(View.INVISIBLE);
            tb.setVisibility(View.INVISIBLE);
        }

        wv.getSettings().setAllowContentAccess(true);
        wv.getSettings().setAllowFileAccess(true);
        wv.getSettings().setJavaScriptEnabled(true);

        // dark picks the dark page head and otherwise the light one; the asset base URL lets
        // relative paths in the content resolve to bundled assets.
        if (!dark) {
            wv.loadDataWithBaseURL("file:///android_asset", PCoreSchoolProfile.htmlBodyLight() +
                    "<br /><br /><br /><br />" +
                    content +
                    "<br /><br /><br /><br /><br /><br /></body></html>", "text/html", "utf-8", null);
        } else {
            wv.loadDataWithBaseURL("file:///android_asset", PCoreSchoolProfile.htmlBody() +
                    "<br /><br /><br /><br />" +
                    content +
                    "<br /><br /><br /><br /><br /><br /></body></html>", "text/html", "utf-8", null);
        }
        overlayLayout.setVisibility(View.VISIBLE);
        wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    public void closeOverlay(View v) {

        closeOverlay();
    }

    /**
     * Hides the overlay, and also the popup layout when the current layout has one, since that
     * view may be absent.
     */
    public void closeOverlay() {

        RelativeLayout overlayLayout = (RelativeLayout) findViewById(R.id.overlayLayout);

        overlayLayout.setVisibility(View.INVISIBLE);
        if (findViewById(R.id.popupLayout) != null) {
            findViewById(R.id.popupLayout).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Copies name, color and website from the shared profile, so the values are only as current as
     * the profile at the time of the call.
     */
    private void loadSchoolInfo() throws IOException {
        PCoreSchoolProfile sp = PCoreSchoolProfile.sharedSchoolProfile();
        appName = sp.appName;
        appColor = sp.appColor;
        website = sp.website;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            try {
                String pushpayload = extras.getString("pushMessageBody");
                String message = intent.getStringExtra("message");
                if (message != null) {
                    showMessage(message);
                    intent.removeExtra("message");
                }
            } catch (Exception e) {
                Log.e("agendacore.DayView", "Push message exception (other): " + e.getMessage());
            }
        }

        // Replacing the stored intent with an empty one keeps onResume, which reads getIntent(),
        // from showing the same extras a second time.
        setIntent(new Intent());

    }
    @Override
    public void onResume() {
        super.onResume();
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            try {

                // A "myschoolday:" extra equal to "import" starts the transfer and is removed so
                // the next resume does not import again.
                String importing = extras.getString("myschoolday:");
                if (importing != null) {
                    if (importing.equals("import")) {
                        transferInfo();
                        getIntent().removeExtra("myschoolday:");
                    }
                }

                // Push bodies arrive as "pushMessageBody" or "message"; each is shown once and
                // then removed from the intent.
                String pushpayload = extras.getString("pushMessageBody");
                if (pushpayload != null) {
                    showMessage(pushpayload);
                    getIntent().removeExtra("pushMessageBody");
                }

                pushpayload = extras.getString("message");
                if (pushpayload != null) {
                    showMessage(pushpayload);
                    getIntent().removeExtra("message");
                }
            } catch (Exception e) {
                Log.e("agendacore.DayView", "Push message exception (other): " + e.getMessage());
            }
        }

        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(this);

        //Parse the saved date if a saved state exists
        boolean isSaved = defaults.getBoolean("SAVED", false);
        if (isSaved == true) {
            String dateString = defaults.getString("CURRENTDATE", "2014-09-02");
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Calendar cal = Calendar.getInstance();
            try {
                cal.setTime(format.parse(dateString));
            } catch (ParseException e) {
                //Do nothing
            }
        }

        Boolean privacyNotice = defaults.getBoolean("privacyNotice", false);
        // Both conditions must hold: the flag is unset and onCreate found no stored CURRENTDATE,
        // so existing users with a stored date never see the notice.
        if (!privacyNotice && firstRunCheck.isEmpty()) {
            showOverlay("Privacy Policy", loadTextFile("privacy.html"), true);
            // commit writes synchronously, so the flag is already set before any later resume
            // reads it.
            defaults.edit().putBoolean("privacyNotice",true).commit();
            // getIdentifier returns 0 when the app has no string named agreement, and in that case
            // the agreement step is skipped.
            int checkExistence = appContext.getResources().getIdentifier("agreement", "string",appContext.getPackageName());
            if (checkExistence != 0) {
                Boolean agreedToUserAgreement = defaults.getBoolean("useragreement",false);
                if (agreedToUserAgreement == false) {
                    AlertDialog.Builder agreement = new AlertDialog.Builder(this);
                    agreement.setTitle("User Agreement");
                    agreement.setMessage(getString(checkExistence));
                    // The dialog cannot be dismissed without agreeing, and the return leaves the
                    // calendar update and handbook copy to AgreementClickListener.
                    agreement.setCancelable(false);
                    agreement.setPositiveButton("Agree", new AgreementClickListener(this, defaults));
                    agreement.show();
                    // The start-up tasks wait for the agreement: its listener runs them.
                    return;
                }
            }
            // First run with no agreement needed, or one already given: start the calendar
            // download and check the optional permissions without prompting.
            LoadCalendarUpdates calupdates = new LoadCalendarUpdates(this);
            calupdates.execute();

            Boolean newFeatures = defaults.getBoolean("NewFeatures29p", false);
            if (newFeatures == false) {
            }
            if (isStoragePermissionGranted(true)) {
                try {
                    downloadHandbook();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            isCameraPermissionGranted(true);
        } else {
            // Returning users get the same calendar download and handbook copy, without the camera
            // check.
            LoadCalendarUpdates calupdates = new LoadCalendarUpdates(this);
            calupdates.execute();

            Boolean newFeatures = defaults.getBoolean("NewFeatures29p", false);
            if (newFeatures == false) {
            }

            if (isStoragePermissionGranted(true)) {
                try {
                    downloadHandbook();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (isStoragePermissionGranted(true)) {
            try {
                downloadHandbook();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Paired with the unregister in onPause; registering the same listener again has no
        // further effect on SharedPreferences.
        defaults.registerOnSharedPreferenceChangeListener(this);

        // This app always returns to the sidebar tab on resume
        if (appName.equals("UAPiping")) {
            changeFragment(0);
        }

    }

    /**
     * Asks for read access first; if it is not yet granted the method returns, and the grant
     * callback for request code 69696 runs doTransferInfo later.
     */
    public void transferInfo() {
        if (! isStorageReadPermissionGranted(false)) return;
        doTransferInfo();
    }
    /**
     * Runs all four imports in a fixed order, each on its own, and lists in the dialog only those
     * that returned true; if none did, the dialog shows just its heading.
     */
    public void doTransferInfo() {
        boolean todoTransfer = transferTodos();
        boolean subTransfer = transferNotes();
        boolean channelTransfer = transferChannels();
        boolean classXfer = transferClasses();

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Transfer complete!");

        alert.setMessage("Transferred: \n\n" +
                (todoTransfer?"- To Do items\n":"") +
                (subTransfer?"- Notes\n":"") +
                (channelTransfer?"- Channels\n":"") +
                (classXfer?"- Class names\n":""));

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        alert.show();
    }

    /**
     * Reads a JSON array of objects with title, course and checked from a file in the public
     * Downloads directory and adds each as a task. A missing file returns false, and a bad entry
     * stops the import with the earlier tasks already added, also returning false.
     */
    public boolean transferTodos() {
        boolean rval = false;
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());
        TodoProvider todosdb;


        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        todosdb = new TodoProvider(this,"");
        Toast.makeText(getApplicationContext(), "Importing todos...", Toast.LENGTH_LONG).show();

        File dst = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "myschoolday_xfer_todo.json");

        FileReader fr = null;
        try {
            fr = new FileReader(dst);

            BufferedReader br = new BufferedReader(fr);
            String line;
            StringBuilder text = new StringBuilder();

            while(true) {
                line = br.readLine();
                if (line != null) {
                    text.append(line);
                    text.append('\n');
                } else {
                    break;
                }
            }
            br.close();
            String jsonString = text.toString();
            try {
                JSONArray todosJ = new JSONArray(jsonString);
                for (int i = 0; i<todosJ.length(); i++) {
                    JSONObject todo = todosJ.getJSONObject(i);
                    todosdb.addTask(todo.getString("title"), todo.getString("course"), todo.getBoolean("checked"));
                }
                // Reached only when every entry has been added.
                rval = true;
            } catch (final JSONException e) {
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rval;
    }

    /**
     * Merges a JSON array of channel names into the selected channels without duplicates, saves
     * them, and tags each imported name with OneSignal. A missing file or bad JSON returns false,
     * and parse errors leave the saved list as it was.
     */
    public boolean transferChannels() {
        boolean rval = false;
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());
        TodoProvider todosdb;


        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        todosdb = new TodoProvider(this,"");
        Toast.makeText(getApplicationContext(), "Importing channels...", Toast.LENGTH_LONG).show();

        File dst = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "myschoolday_xfer_channels.json");

        FileReader fr = null;
        try {
            fr = new FileReader(dst);

            BufferedReader br = new BufferedReader(fr);
            String line;
            StringBuilder text = new StringBuilder();

            while(true) {
                line = br.readLine();
                if (line != null) {
                    text.append(line);
                    text.append('\n');
                } else {
                    break;
                }
            }
            br.close();
            String jsonString = text.toString();
            ArrayList<String> channels = new ArrayList<String>();
            try {
                JSONArray channelsJ = new JSONArray(jsonString);
                for (int i = 0; i<channelsJ.length(); i++) {
                    String channel = channelsJ.getString(i);
                    channels.add(channel);
                    if (! mSelectedChannels.contains(channel)) {
                        mSelectedChannels.add(channel);
                    }
                }
                // Saved in List.toString form, the same "[a, b]" format that onCreate strips and
                // splits.
                defaults.edit().putString("Channels",mSelectedChannels.toString()).apply();
                // Tags every imported name, including names that were already selected.
                for (String aChannel : channels) {
                    OneSignal.sendTag(AgendaApplication.channelPrefix()+aChannel, "yes");
                }

                rval = true;
            } catch (final JSONException e) {
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rval;
    }

    /**
     * Copies every key of a JSON object into default preferences as a string, so a key already
     * present is overwritten by the imported value.
     */
    public boolean transferNotes() {
        boolean rval = false;
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        Toast.makeText(getApplicationContext(), "Importing notes...", Toast.LENGTH_LONG).show();

        File dst = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "myschoolday_xfer_notes.json");

        FileReader fr = null;
        try {
            fr = new FileReader(dst);

            BufferedReader br = new BufferedReader(fr);
            String line;
            StringBuilder text = new StringBuilder();

            while(true) {
                line = br.readLine();
                if (line != null) {
                    text.append(line);
                    text.append('\n');
                } else {
                    break;
                }
            }
            br.close();
            String jsonString = text.toString();
            try {
                JSONObject notesJ = new JSONObject(jsonString);
                Iterator<String> iterator = notesJ.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    defaults.edit().putString(key, notesJ.getString(key)).apply();
                }
                rval = true;
            } catch (final JSONException e) {
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rval;
    }

    /**
     * Imports the Student1 to Student4 values and then per-student class settings from objects
     * keyed "0" to "4". Any missing key raises JSONException, which returns false with earlier
     * writes kept.
     */
    public boolean transferClasses() {
        boolean rval = false;
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        Toast.makeText(getApplicationContext(), "Importing classes...", Toast.LENGTH_LONG).show();

        File dst = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "myschoolday_xfer_classes.json");

        FileReader fr = null;
        try {
            fr = new FileReader(dst);

            BufferedReader br = new BufferedReader(fr);
            String line;
            StringBuilder text = new StringBuilder();

            while(true) {
                line = br.readLine();
                if (line != null) {
                    text.append(line);
                    text.append('\n');
                } else {
                    break;
                }
            }
            br.close();
            String jsonString = text.toString();
            try {
                JSONObject classesJ = new JSONObject(jsonString);

                //First, set master active class list setting
                defaults.edit().putString("Student1", classesJ.getString("Student1")).apply();
                defaults.edit().putString("Student2", classesJ.getString("Student2")).apply();
                defaults.edit().putString("Student3", classesJ.getString("Student3")).apply();
                defaults.edit().putString("Student4", classesJ.getString("Student4")).apply();

                //Add keys for active class list settings for additional students
                for (int exportStudent=0; exportStudent < 5; exportStudent++) {
                    String studentKeyEx = "";
                    if (exportStudent > 0) {
                        // Student 0 keeps its keys unchanged, while students 1 to 4 get a suffix:
                        // student 2 uses "_STUDENT2".
                        studentKeyEx = String.format("_STUDENT%d", exportStudent);
                    }


                    JSONObject studentJ = classesJ.getJSONObject(String.valueOf(exportStudent));
                    Iterator<String> iterator = studentJ.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        String xkey = key + studentKeyEx;
                        // Color keys keep "color" at the end: "Block1color" for student 2 becomes
                        // "Block1_STUDENT2color", while "Block1" becomes "Block1_STUDENT2".
                        // replace removes every "color" in the key, not only the last one.
                        if (key.contains("color")) {
                            xkey = key.replace("color", "") + studentKeyEx + "color";
                        }
                        defaults.edit().putString(xkey, studentJ.getString(key)).apply();
                    }
                }
                // Reloads the timetable so the imported class settings take effect without a
                // restart.
                PCoreFlexCalendar.sharedCalendar().loadTimetable();

                rval = true;
            } catch (final JSONException e) {
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rval;
    }

    /**
     * Copies the bundled handbook PDF, named with the app's file prefix, to schoolhandbook.pdf in
     * the app's external files directory, overwriting any earlier copy. Callers here check storage
     * access first.
     */
    public void downloadHandbook() {
        String s = AgendaApplication.filePrefix() + "handbook.pdf";
        try {
            CopyFromAssetsToStorage(this, s, new File(getExternalFilesDir(null), "schoolhandbook.pdf").getPath());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(this);

        LoadCalendarUpdates calupdates = new LoadCalendarUpdates(this);
        calupdates.execute();

        defaults.unregisterOnSharedPreferenceChangeListener(this);
        //Mark the state as saved
        defaults.edit().putBoolean("SAVED", true).commit();
        // SAVED is committed synchronously before super.onPause so it is on disk when onResume
        // reads it.
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        // Removing the pending post stops the update chain, so the handler no longer calls into a
        // destroyed activity.
        stopRepeatingUpdateTask();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        //Save date in case the app is closed
        outState.putSerializable("CURRENTDATE", currentDate);
        // currentDate is only set in onRestart here, so before the first restart the stored value
        // is null.
        super.onSaveInstanceState(outState);
    }


    /**
     * Downloads calendar changes newer than the last applied update id and writes each into the
     * school-day database. As an inner class it reads the activity's appName, progress dialog,
     * calendar and calendar module. Progress is shown only for large batches.
     */
    class LoadCalendarUpdates extends AsyncTask<String, String, String> {

        Context context;

        public LoadCalendarUpdates(Context context){
            this.context=context;
        }

        JSONParser jParser = new JSONParser();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            // Check for last update id
            SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context);
            // "0" as the default makes the first request ask for every update.
            String lastUpdate = defaults.getString("LastCalendarUpdateId", "0");
            // Building Parameters
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("app", appName);
            params.put("since", lastUpdate);
            // getting JSON string from URL
            JSONObject json = jParser.makeHttpRequest(PCoreSchoolProfile.apiUrl+"/api/calendarupdates_dist/", "GET", params);
            SchoolDayProvider schooldaysdb = new SchoolDayProvider(context);
            if (json != null) {
                try {
                    boolean progressOpen = false;

                    JSONArray rawUpdateIds = json.names();
                    ArrayList<String> sortedUpdateIds = new ArrayList<String>();
                    for (int i=0; i<rawUpdateIds.length(); i++) {
                        sortedUpdateIds.add(rawUpdateIds.getString(i));
                    }
                    // Numeric ids: a shorter one is the smaller, so 9 comes before 10
                    Collections.sort(sortedUpdateIds, (a, b) -> a.length() != b.length() ? a.length() - b.length() : a.compareTo(b));

                    // progressMax is the total count and stays fixed, while the shown message
                    // counts down.
                    final int progressMax = rawUpdateIds.length();

                    // Only batches of more than 100 updates open a dialog; it is created on the UI
                    // thread, so the first loop passes may still find progress null.
                    if (rawUpdateIds.length() > 100) {
                        progressOpen = true;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (progress == null) {
                                    progress = new ProgressDialog(context);
                                }
                                progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                progress = ProgressDialog.show(context, "Updating Calendar", String.valueOf(progressMax)+" updates, thanks for waiting...", false);
                            }
                        });
                    }

                    // Applying updates in ascending id order means the id stored last is the
                    // highest one, so the next request's since parameter skips everything already
                    // applied.
                    for (int i=0; i<sortedUpdateIds.size(); i++) {
                        JSONArray updateValues = json.getJSONArray(sortedUpdateIds.get(i));
                            // The id is stored before its row is written, once per update.
                            defaults.edit().putString("LastCalendarUpdateId", sortedUpdateIds.get(i)).apply();

                            String updateDate = updateValues.getString(0);
                            String updateDaytype = updateValues.getString(1);
                            String updateString1 = updateValues.getString(2);
                            updateString1 = URLEncoder.encode(updateString1,"UTF-8");
                            String updateString2 = updateValues.getString(3);
                            updateString2 = URLEncoder.encode(updateString2,"UTF-8");
                            String updateString3 = updateValues.getString(4);
                            updateString3 = URLEncoder.encode(updateString3,"UTF-8");

                            // The database row gets the raw strings; the URL-encoded copies above
                            // are not passed to it.
                            schooldaysdb.updateDate(new SchoolDayItem(updateValues.getString(0),updateValues.getString(1),updateValues.getString(2),updateValues.getString(3), updateValues.getString(4)));
                        String s = updateDate + "," + updateDaytype + "," + updateString1 + "," + updateString2 + "," + updateString3 + ",,,\n";
                            // With 250 updates the message reads "250 updates" at i = 0 and "240
                            // updates" at i = 10, refreshed on every tenth pass.
                            final String msg = String.valueOf(progressMax-i)+" updates, thanks for waiting...";



                            // Display progress
                            if (progressOpen && progress != null && (i % 10 == 0)) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        progress.setMessage(msg);
                                    }
                                });
                            }
                    }
                } catch (final JSONException e) {
                    Log.e("LoadCalendarUpdates", "JSON exception " + e.toString());
                } catch (IOException e) {

                } catch (Exception e) {
                    Log.e("LoadCalendarUpdates", "Unknown exception " + e.toString());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (progress != null) {
                        progress.dismiss();
                    }
                    try {
                        theCalendar.loadDaysFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The calendar shows the updated days, while it is still on a screen.
                    if (calendarModule != null && calendarModule.isAdded()) calendarModule.refresh();
                }
            });
        }

    }

    /**
     * Shows a push or intent message in a dark dialog: plain text becomes links through Linkify,
     * is turned into HTML and is wrapped in the profile's page head. The neutral button clears the
     * app's OneSignal notifications.
     */
    private void showMessage(String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);

        WebView wv = new WebView(this);
        Spannable sp = new SpannableString(message);
        Linkify.addLinks(sp, Linkify.ALL);

        wv.loadData(PCoreSchoolProfile.htmlBody() + Html.toHtml(sp) + "</body></html>", "text/html", "utf-8");

        alert.setView(wv);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        alert.setNeutralButton("Clear Notifications", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                OneSignal.clearOneSignalNotifications();
            }
        });

        alert.show();
    }

    /**
     * Static version of showMessage without the clear button, built on DayView.appContext instead
     * of this activity.
     */
    static void showPushMessage(String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(DayView.appContext, AlertDialog.THEME_DEVICE_DEFAULT_DARK);

        WebView wv = new WebView(DayView.appContext);
        Spannable sp = new SpannableString(message);
        Linkify.addLinks(sp, Linkify.ALL);

        wv.loadData(PCoreSchoolProfile.htmlBody() + Html.toHtml(sp) + "</body></html>", "text/html", "utf-8");

        alert.setView(wv);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        alert.show();
    }


    /**
     * Copies until read returns -1, one 1024-byte buffer at a time; the caller closes both
     * streams.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * Opens the asset and the destination file, overwriting it, copies, then flushes and closes
     * both streams.
     */
    private void CopyFromAssetsToStorage(Context Context1, String SourceFile, String DestinationFile) throws IOException {
        InputStream IS = Context1.getAssets().open(SourceFile);

        OutputStream OS = new FileOutputStream(DestinationFile);

        CopyStream(IS, OS);

        OS.flush();
        OS.close();
        IS.close();

    }

    /**
     * Copies in 5120-byte chunks and stops at the first read that returns 0 or -1.
     */
    private void CopyStream(InputStream Input, OutputStream Output) throws IOException {
        byte[] buffer = new byte[5120];
        int length = Input.read(buffer);
        while (length > 0) {
            Output.write(buffer, 0, length);
            length = Input.read(buffer);
        }
    }

    /**
     * Returns a bundled text asset with its line breaks removed, since lines are joined without
     * separators, or "" on any failure; loadModules depends on that empty result.
     */
    public String loadTextFile(String fileName) {
        String result = "";
        try {
            InputStream is = getAssets().open(fileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ((line = reader.readLine()) != null) {
                result += line;
            }
            reader.close();
            return result;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Resolves an image name in HTML to a drawable, first from the app's own resources and then
     * from the platform's; it returns null when neither has it, and otherwise sets bounds to the
     * drawable's natural size.
     */
    private class ImageGetter implements Html.ImageGetter {

        @Override
        public Drawable getDrawable(String source) {
            Drawable d = null;

            int id = getResources().getIdentifier(source, "drawable", getPackageName());

            if (id == 0) { // the drawable resource wasn't found in our package, maybe it is a stock android drawable?
                id = getResources().getIdentifier(source, "drawable", "android");
            }

            if (id == 0) { // no drawable found
                d = null;
            } else {
                d = getResources().getDrawable(id);
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            }

            return d;
        }
    }

    /**
     * Fully transparent counts as dark. Otherwise the channels are weighted and scaled to 0 to 1,
     * and a value under 0.2 means dark: pure red gives 0.2126 and is not dark, while pure blue
     * gives 0.0722 and is dark.
     */
    public static boolean isDarkColor(int color) {
        if(Color.TRANSPARENT == color)
            return true;

        boolean rtnValue = false;

        int[] rgb = { Color.red(color), Color.green(color), Color.blue(color) };

        // if luminance is below a threshold, return true
        double luminance = (rgb[0] * 0.2126 + rgb[1] * 0.7152 + rgb[2] * 0.0722) / 255;

        if (luminance < 0.2f)
            rtnValue = true;
        else
            rtnValue = false;

        return (rtnValue);
    }

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        // Get custom datas from notification
        OSNotificationAction.ActionType type = result.action.type;
        JSONObject additionalData = result.notification.payload.additionalData;
        showMessage(result.notification.payload.body);
        return;
    }

    /**
     * Takes over every link: URLs containing the marker text load in the same WebView, and all
     * others open through an ACTION_VIEW intent.
     */
    class HgaWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            if (url.contains("somePartOfYourUniqueUrl")){
                //LOAD A URL IN THIS WEBVIEW
                view.loadUrl(url);
            } else {
                //LOAD A URL IN FULL BROWSER MODE
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
            // Returning true tells the WebView the link was handled, so it never loads the URL
            // itself.
            return true;
        }
    }
}
