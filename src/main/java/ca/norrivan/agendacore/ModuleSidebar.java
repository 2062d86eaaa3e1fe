/*
 * Drives the sidebar fragment of a school app. It builds a menu list from the school profile's
 * sidebar entries, shows a social feed stream under that list, and opens news, notifications,
 * documents, links, contacts, student ID photos, channel selection and about screens. A menu tap
 * is routed by the entry's action string to a show method. Most of these render HTML into one
 * shared popup WebView overlay or into a dialog. AsyncTasks fetch channels, the feed, news counts
 * and channel-code checks from the profile's API URL, and write fields that the UI thread reads
 * afterwards. Joined channels persist in default preferences under "Channels" and are mirrored as
 * OneSignal tags; onCreateView must run first, because nearly every method uses the view, appName
 * and schoolProfile it sets.
 */
package ca.norrivan.agendacore;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.onesignal.OneSignal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment registers as its own touch and preference listener, but both callbacks below are
 * empty. The working touch routing is the anonymous listener that onCreateView sets on the feed
 * scroller.
 */
public class ModuleSidebar extends FragmentModule implements
		SharedPreferences.OnSharedPreferenceChangeListener, View.OnTouchListener  {

	/**
	 * The sidebar menu list. Its rows map one-to-one onto schoolProfile.sidebarMenu entries, and
	 * CheckNews redraws it through its adapter once a count arrives.
	 */
	private ListView mDrawerList;
	public static boolean storagePermission;
	/**
	 * Written by CheckNews on its background thread. It holds the number of feed items whose key
	 * sorts after the stored LastReadNews value and is reset to 0 at the start of every check.
	 */
	public static int newsCountCombined = 0;
	/**
	 * Dropdown labels for the news and notification overlays, rebuilt each time those overlays
	 * open. Their positions carry meaning for the matching dropdown listeners, so fixed entries
	 * must stay in front of the channel names.
	 */
	ArrayList<String> newsFilters;
	ArrayList<String> notificationFilters;
	ArrayList<HashMap<String, String>> notificationList;
    /**
     * Channel names known to the picker, sorted, followed by any joined channels the server did
     * not list. LoadChannelList replaces this list with a new one on every run.
     */
    ArrayList<String> mChannelList;
    /**
     * Per-channel details keyed by channel name, each an object with "private", "hidden" and
     * "description". selectChannels reads them to group rows and mark private channels.
     */
    Map<String, JSONObject> mChannelInfo;
    /**
     * Channel names the user has joined. They are saved with toString(), and its "[a, b]" form is
     * exactly what the parsing in onCreateView, showNews and showNotifications expects to read
     * back.
     */
    ArrayList<String> mSelectedChannels;

	/**
	 * tweetContent is filled by LoadTweets and reused by showTweets, so the stream can be shown at
	 * once. newsContent only supplies placeholder text before news loads.
	 */
	String newsContent, tweetContent;
	LoadNotifications notificationLoader;
	String notificationContent;
	/**
	 * Shared result of the last channel-code check. Each ValidateChannelCode resets it to "void",
	 * and its onPostExecute reads it together with validatedchannel.
	 */
	String validation;
	String validatedchannel;

	JSONObject notificationJSON;

	String appName;
	/**
	 * Root of the inflated layout. It stays null until onCreateView runs, which is why refresh and
	 * showTweets check it before use.
	 */
	private View view;

	/**
	 * The shared profile singleton, read throughout for menu entries, links, documents, contacts
	 * and email addresses.
	 */
	PCoreSchoolProfile schoolProfile;
	ChannelEvents channelEventsMgr;
	CourseInfo courseInfoMgr;
	int currentStudent;
	private ProgressDialog pDialog;

	public ModuleSidebar() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated once here; every later lookup of the popup, spinner and stream views goes
		// through this root.
		view = inflater.inflate(R.layout.module_sidebar, container, false);

        Calendar cal = Calendar.getInstance();
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// appName must be set before ChannelEvents is built and before any background task sends
		// it as the "app" request parameter.
		try {
			loadSchoolInfo();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Profile updates load before rebuildSidebar, which reads sidebarMenu, titles and link
		// lists from the profile.
		schoolProfile = PCoreSchoolProfile.sharedSchoolProfile();
		schoolProfile.LoadUpdates();

		channelEventsMgr = new ChannelEvents(getActivity(),appName);
		channelEventsMgr.LoadUpdates(); // ensure channels are up to date

		// The list reference has to exist before rebuildSidebar sets its adapter and click
		// listener on it.
		mDrawerList = (ListView) view.findViewById(R.id.sidebar_list);

		rebuildSidebar();

		ScrollView tweetScroller = (ScrollView) view.findViewById(R.id.tweet_scroller);
		// pass touches on the area covered by the sidebar list through to the list
		tweetScroller.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ListView sidebarList = (ListView) view.findViewById(R.id.sidebar_list);
				ScrollView scroller = (ScrollView) view.findViewById(R.id.tweet_scroller);
				// The list gets the touch only when the finger is above the list's bottom edge and
				// the scroller has not scrolled that part away. With the list bottom at 600, a
				// touch at y 500 is forwarded at scrollY 50 because 50 < 100, but not at scrollY
				// 150.
				float y = event.getY();
				if (y <= sidebarList.getBottom() && scroller.getScrollY() < (sidebarList.getBottom() - y)) {
					boolean result = sidebarList.onTouchEvent(event);
					return result;
				}
				// Returning false leaves touches below the list to the ScrollView's own scrolling.
				return false;
			}
		});

		tweetScroller.setClickable(false);

		// Selections are parsed before LoadChannelList starts, because that task appends joined
		// channels the server does not list.
		mSelectedChannels = new ArrayList<String>();
		// need to read previously saved selections:
		String selChannels = defaults.getString("Channels", "[]");
		// Strips the brackets and splits on commas. "[math, band]" gives "math" and " band", which
		// trim to "math" and "band". "[]" gives a single empty piece, which the length check
		// skips.
		String[] temp = selChannels.substring(1, selChannels.length() - 1)
				.split(",");
		for (int i = 0; i < temp.length; i++) {
			String chan = temp[i].trim();
			if (chan.length() > 0) {
				if (!mSelectedChannels.contains(chan))
					mSelectedChannels.add(chan);
			}
		}
		// Both containers must exist before the task runs, since LoadChannelList clears
		// mChannelInfo and reads mSelectedChannels.
		mChannelList = new ArrayList<String>();
        mChannelInfo = new HashMap<String, JSONObject>();
		new LoadChannelList(getActivity()).execute(); // fetch whole channel list for lookups


		WebView wv  = (WebView) view.findViewById(R.id.popupContent);
		// This client only defers to the default behaviour. showOverlayToggle replaces it with
		// HgaWebViewClient every time the overlay opens.
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}
		});

		// Runs last, so the cached feed can go straight into the already-inflated view.
		showTweets();

		return view;
	} // onCreateView

    /**
     * Builds one label and one icon per sidebarMenu entry, in menu order, then binds them to the
     * list with a click handler that reads the same entries.
     */
    public void rebuildSidebar() {
        // Menu ordering and icons:
        ArrayList<String> myStringArray1 = new ArrayList<String>();
        ArrayList<HGSidebarIcon.IconImage> myIconArray1 = new ArrayList<HGSidebarIcon.IconImage>();

        // Tracks whether an about entry exists and where the settings label landed. When there is
        // no about entry, the settings row takes over the about label.
        boolean hasAbout = false;
        int settingsIndex = -1;

        // Every branch adds exactly one label and, further down, exactly one icon, so a list
        // position always equals a sidebarMenu index. The click handler depends on this to find
        // the tapped action.
        for (Map<String,String> menuitem : schoolProfile.sidebarMenu ) {
            if (menuitem.get("action").equals("news")) {
                myStringArray1.add(schoolProfile.newslinktitle);
            } else if (menuitem.get("action").equals("notifications")) {
                myStringArray1.add(getString(R.string.str_Notifications));
            } else if (menuitem.get("action").equals("channels")) {
                myStringArray1.add(getString(R.string.select_channels));
            } else if (menuitem.get("action").equals("website")) {
                myStringArray1.add(getString(R.string.str_SchoolWebsite));
            } else if (menuitem.get("action").equals("documents")) {
                myStringArray1.add(menuitem.get("title"));
            } else if (menuitem.get("action").equals("handbook")) {
                myStringArray1.add(getString(R.string.str_SchoolHandbook));
            } else if (menuitem.get("action").equals("globalnotes")) {
                myStringArray1.add(menuitem.get("title"));
            } else if (menuitem.get("action").equals("quicklinks")) {
                // A single quick link is labelled with its own title. This matches the click
                // handler, which opens that one link directly instead of showing a list.
                if (schoolProfile.quickLinksTitleList.size() == 1) {
                    myStringArray1.add(schoolProfile.quickLinksTitleList.get(0));
                } else {
                    myStringArray1.add(getString(R.string.str_quickklinks));
                }
            } else if (menuitem.get("action").equals("contacts")) {
                myStringArray1.add(getString(R.string.str_SchoolContacts));
            } else if (menuitem.get("action").equals("studentid")) {
                myStringArray1.add(getString(R.string.str_StudentID));
            } else if (menuitem.get("action").equals("morelinks")) {
                myStringArray1.add(menuitem.get("title"));
            } else if (menuitem.get("action").equals("settings")) {
                myStringArray1.add(getString(R.string.str_Settings));
                // Index of the label just added, used after the loop to build the combined label.
                settingsIndex = myStringArray1.size() - 1;
            } else if (menuitem.get("action").equals("about")) {
                hasAbout = true;
                myStringArray1.add(getString(R.string.str_About) + "/" + getString(R.string.str_Feedback));
            } else {
                myStringArray1.add(menuitem.get("title"));
            }// else

            // get the icon array going as well:
            if (menuitem.containsKey("icon")) {
                // An explicit "icon" value wins over the action, and unknown icon names fall back
                // to the Handbook icon.
                String iconName = menuitem.get("icon");
                if (iconName.equals("doc")) {
                    myIconArray1.add(HGSidebarIcon.IconImage.Handbook);
                } else if (iconName.equals("link")) {
                    myIconArray1.add(HGSidebarIcon.IconImage.Links);
                } else if (iconName.equals("help")) {
                    myIconArray1.add(HGSidebarIcon.IconImage.Help);
                } else if (iconName.equals("info")) {
                    myIconArray1.add(HGSidebarIcon.IconImage.Info);
                } else if (iconName.equals("calendar")) {
                    myIconArray1.add(HGSidebarIcon.IconImage.Calendar);
                } else if (iconName.equals("photo")) {
                    myIconArray1.add(HGSidebarIcon.IconImage.Photo);
                } else if (iconName.equals("web")) {
                    myIconArray1.add(HGSidebarIcon.IconImage.Website);
                } else if (iconName.equals("feedback")) {
                    myIconArray1.add(HGSidebarIcon.IconImage.Feedback);
                } else if (iconName.equals("student")) {
                    myIconArray1.add(HGSidebarIcon.IconImage.Students);
                } else if (iconName.equals("news")) {
                    myIconArray1.add(HGSidebarIcon.IconImage.News);
                } else if (iconName.equals("notifications")) {
                    myIconArray1.add(HGSidebarIcon.IconImage.Notifications);
                } else if (iconName.equals("settings")) {
                    myIconArray1.add(HGSidebarIcon.IconImage.Settings);
                } else {
                    myIconArray1.add(HGSidebarIcon.IconImage.Handbook);
                }
            } else {
                if (menuitem.get("action").equals("news"))
                    myIconArray1.add(HGSidebarIcon.IconImage.News);
                 else if (menuitem.get("action").equals("notifications"))
                    myIconArray1.add(HGSidebarIcon.IconImage.Notifications);
                else if (menuitem.get("action").equals("channels"))
                    myIconArray1.add(HGSidebarIcon.IconImage.Channels);
                else if (menuitem.get("action").equals("website"))
                    myIconArray1.add(HGSidebarIcon.IconImage.Website);
                else if (menuitem.get("action").equals("documents"))
                    myIconArray1.add(HGSidebarIcon.IconImage.Handbook);
                else if (menuitem.get("action").equals("handbook"))
                    myIconArray1.add(HGSidebarIcon.IconImage.Handbook);
                else if (menuitem.get("action").equals("globalnotes"))
                    myIconArray1.add(HGSidebarIcon.IconImage.Handbook);
                else if (menuitem.get("action").equals("quicklinks"))
                    myIconArray1.add(HGSidebarIcon.IconImage.Links);
                else if (menuitem.get("action").equals("contacts"))
                    myIconArray1.add(HGSidebarIcon.IconImage.Students);
                else if (menuitem.get("action").equals("studentid"))
                    myIconArray1.add(HGSidebarIcon.IconImage.Info);
                else if (menuitem.get("action").equals("morelinks"))
                    myIconArray1.add(HGSidebarIcon.IconImage.Links2);
                else if (menuitem.get("action").equals("settings"))
                    myIconArray1.add(HGSidebarIcon.IconImage.Settings);
                else if (menuitem.get("action").equals("about"))
                    myIconArray1.add(HGSidebarIcon.IconImage.Help);
                else if (menuitem.get("action").contains("file://"))
                    myIconArray1.add(HGSidebarIcon.IconImage.Handbook);
                else if (menuitem.get("action").contains("http"))
                    myIconArray1.add(HGSidebarIcon.IconImage.Links);
                else
                    myIconArray1.add(HGSidebarIcon.IconImage.Links);
            }
        }// next menuitem

        // Example: a menu with settings but no about entry shows "Settings/About" on the settings
        // row, and a tap on that row still calls showSettings.
        if (hasAbout == false && settingsIndex >= 0) {
            myStringArray1.set(settingsIndex, getString(R.string.str_Settings) + "/" + getString(R.string.str_About));
        }

        // final icon array:
        HGSidebarIcon.IconImage[] sidebarimgid = new HGSidebarIcon.IconImage[myIconArray1.size()];
        for (int i=0; i < myIconArray1.size(); i++) {
            sidebarimgid[i] = myIconArray1.get(i);
        }

		// The adapter gets the labels plus a plain array copy of the icons, both in the same
		// order.
		final SidebarListAdapter adapter = new SidebarListAdapter(
				getActivity(), myStringArray1, sidebarimgid);

		mDrawerList.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

                // Looks up the tapped row's action by position, relying on the one-label-per-entry
                // rule above.
                String action = schoolProfile.sidebarMenu.get(position).get("action");
                if (action.equals("news")) {
				    // Plain "news" opens the overlay with filters. The newsfeed_ variants pass
				    // their school and district flags straight to LoadNews.
				    showNews();
                } else if (action.equals("newsfeed_combined"))
                    showNews(true, true);
                else if (action.equals("newsfeed_school"))
                    showNews(true, false);
                else if (action.equals("newsfeed_district"))
                    showNews(false, true);
                else if (action.equals("notifications"))
                    showNotifications();
                else if (action.equals("channels"))
					selectChannels(false);
                else if (action.equals("website"))
					schoolWebsite();
                else if (action.equals("documents"))
                    showDocuments();
                else if (action.equals("handbook"))
					showHandbook();
                else if (action.contains("handbook.pdf") && !action.contains("file://"))
                    showHandbook();
                else if (action.equals("quicklinks")) {
                    // One quick link opens directly in the browser, the same rule that chose its
                    // label.
                    if (schoolProfile.quickLinksTitleList.size() == 1) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(schoolProfile.quickLinksUrlList.get(0)));
                        startActivity(browserIntent);
                    } else {
                        showQuickLinks();
                    }
                }
                else if (action.equals("contacts"))
					showContacts();
                else if (action.equals("studentid"))
					showStudentID();
                else if (action.equals("morelinks")) {
                    // Each moreLinks entry is a pair: index 0 holds the title and index 1 the URL.
                    if (schoolProfile.moreLinks.size() == 1) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(schoolProfile.moreLinks.get(0)[1]));
                        startActivity(browserIntent);
                    } else {
                        showMoreLinks();
                    }
                }
                else if (action.equals("settings"))
                    showSettings();
                else if (action.equals("about"))
					showAbout();
                else if (action.equals("feedback"))
					sendFeedback();

                else if ( action.contains("file://")) {
                    if (action.contains("file://handbook.pdf")) action = "file://schoolhandbook.pdf";
                    // Looks in the app's external files directory first, then in the internal one.
                    // If neither holds the file, the tap does nothing.
                    File pdf = new File(getActivity().getExternalFilesDir(null),  action.replace("file://", ""));
                    if (!pdf.exists())
                        pdf = new File(getActivity().getFilesDir(), action.replace("file://", ""));
                    if (pdf.exists()) {
                        Uri path = Uri.fromFile(pdf);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // From Android M on, the file is shared as a FileProvider content URI,
                        // with the package name plus ".provider" as the authority, and the viewer
                        // gets read and write grants. Older versions pass a plain file URI.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            path = FileProvider.getUriForFile(SchoolAppView.appContext, SchoolAppView.appContext.getApplicationContext().getPackageName() + ".provider", pdf);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }
                        intent.setDataAndType(path, "application/pdf");
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }
                else if ( action.contains("http")) {
                    // Any remaining action containing "http" is opened as a web URL.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
                    startActivity(browserIntent);
                }
			}
		});
	}

	@Override
	public void  onResume(){
		// Each return to the fragment refreshes the feed stream and recounts unread news.
		super.onResume();
		showTweets(); // refresh...
		new CheckNews(getActivity(), true, true).execute();
	}


    /**
     * Builds one linkRow per moreLinks pair, in stored order, and shows them in the links dialog.
     */
    public void showMoreLinks() {
        String linkContent = "";
        for (int i = 0; i < schoolProfile.moreLinks.size(); i++) {
            linkContent += linkRow(schoolProfile.moreLinks.get(i)[1], schoolProfile.moreLinks.get(i)[0]);
        }
        showLinks(linkContent);
    }


    /**
     * Returns true below Android M, or when write permission is already held. Otherwise it shows
     * an explanation, records "StorageWarning" in preferences and returns false, leaving the
     * actual request to the dialog's OK button.
     */
    public boolean isStoragePermissionGranted() {
        boolean result = true;

        final Activity mainActivity = getActivity();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getActivity());
            if (mainActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                result = true;
            } else {
                // User needs to explicitly grant permission
                final AlertDialog explDialog = new AlertDialog.Builder(getActivity()).create();
                explDialog.setMessage("Allowing the app to write files will let it store a copy of the student handbook and photo notes taken within the app. No other files will be accessed.");
                explDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // onRequestPermissionsResult matches this request code and then calls
                        // downloadHandbook.
                        ActivityCompat.requestPermissions(mainActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 13131);
                    }
                });
                explDialog.show();
                defaults.edit().putBoolean("StorageWarning", true).commit();
                result = false;
            }
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, which matches the single permission in the
        // storage request.
        if (grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED && requestCode == 13131) {
            try {
                downloadHandbook();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This code comes from isCameraPermissionGranted, where storage is requested first, so
        // grantResults[0] is the storage result. On approval the student ID dialog opens again.
        if (grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED && requestCode == 35353) {
            showStudentID();
        }
    }


    /**
     * Copies a file from internal files storage to the same name in external files storage and
     * returns the destination. showDocuments calls it after copyFileLocal has placed the asset
     * internally.
     */
    private File exportFile (String filename) throws IOException {

        File src = new File(getActivity().getFilesDir(), filename);
        File dst = new File(getActivity().getExternalFilesDir(null), filename);
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        // If either stream fails to open, an already opened input channel is closed and the
        // FileNotFoundException is rethrown to the caller.
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
            if (inChannel != null)
                inChannel.close();
            throw fnfe;
        }
        try {
            // transferTo copies the whole source size in one call from offset 0. The finally block
            // closes both channels whether the copy succeeds or throws.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }

        return dst;
    }

    /**
     * Copies the asset of the same name into private internal storage. Failures are logged, not
     * thrown, so exportFile is the step that reports a missing file.
     */
    public void copyFileLocal(String filename) {
        AssetManager assetManager = getActivity().getAssets();
        InputStream in = null;
        OutputStream out = null;
        File file = new File(getActivity().getFilesDir(), filename);
        try {
            in = assetManager.open(filename);
            out = getActivity().openFileOutput(file.getName(), Context.MODE_PRIVATE);

            copyFile(in, out);
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;
        } catch (Exception e) {
            Log.e("tag>>>>>>>>>>>>", e.getMessage());
        }
    }

    /**
     * Screen-space hit test, edges included. A view at screen x 100 with width 50 contains rx 150
     * but not rx 151.
     */
    private boolean isViewContains(View view, float rx, float ry) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        int w = view.getWidth();
        int h = view.getHeight();

        if (rx < x || rx > x + w || ry < y || ry > y + h) {
            return false;
        }
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
    }

    @Override
    public void refresh() {
        // view is null until onCreateView runs; the news count needs the sidebar list.
        if (view != null)
            new CheckNews(getActivity(), true, true).execute();
    }

    /**
     * Plain overlay with no toggle, so the title stays visible.
     */
    public void showOverlay(String title, String content, Boolean dark) {
        showOverlayToggle(title, content, dark, false, "", false);
    }

    /**
     * Shows the shared popup overlay with a title and an HTML body. showNews and showNotifications
     * call it, then swap the title for their filter spinner.
     */
    public void showOverlayToggle(String title, String content, Boolean dark, Boolean showToggle, String toggleTitle, Boolean toggle) {
        // Records the overlay on the main view's module stack before it becomes visible.
        SchoolAppView.instance.moduleStack.push(89);
        LinearLayout overlayLayout = (LinearLayout) view.findViewById(R.id.popupLayout);
        TextView tv = (TextView) view.findViewById(R.id.popupTitle);
        WebView wv = (WebView) view.findViewById(R.id.popupContent);

        tv.setVisibility(View.VISIBLE);
        // The spinner is hidden here and only callers that need filters show it again, so a plain
        // overlay never shows a stale dropdown.
        Spinner spi = (Spinner) getView().findViewById(R.id.popupSpinner);
        spi.setVisibility(View.GONE);

        tv.setText(title);

        // INVISIBLE keeps the title's space in the layout while hiding its text.
        if (showToggle)
            tv.setVisibility(View.INVISIBLE);
        else
            tv.setVisibility(View.VISIBLE);

        DisplayMetrics displayMetrics = SchoolAppView.appContext.getResources()
                .getDisplayMetrics();
        // Scales content on high-density screens. At density 3 the initial scale is 300 percent;
        // densities of 2 or below keep the default.
        if (displayMetrics.density > 2) {
            wv.setInitialScale(Math.round(100 * displayMetrics.density));
        }
        wv.getSettings().setAllowContentAccess(true);
        wv.getSettings().setAllowFileAccess(true);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebViewClient(new HgaWebViewClient());

        if (AppSettings.sharedSettings().isDarkModeOn())
            wv.setBackgroundColor(Color.BLACK);
        else
            wv.setBackgroundColor(Color.WHITE);

        wv.loadDataWithBaseURL("file:///android_asset",
                AppSettings.sharedSettings().wrapHTML(content), "text/html", "utf-8", null );

        overlayLayout.setVisibility(View.VISIBLE);

        wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
    }

    public void closeOverlay(View v) {
        closeOverlay();
    }

    /**
     * Hides the overlay without clearing it. The next showOverlayToggle reloads the WebView
     * content anyway.
     */
    public void closeOverlay() {
        LinearLayout overlayLayout = (LinearLayout) view
                .findViewById(R.id.popupLayout);
        overlayLayout.setVisibility(View.INVISIBLE);
    }

    public void onCheckboxClicked(View view) {
        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();
    }

    /**
     * localEventColor holds the colour picked in onItemSelected, or is empty. newsLink holds the
     * anchor that LoadNewsLink builds.
     */
    String localEventColor = "";
    String newsLink = "";

    /**
     * Converts the picked palette entry into a "#RRGGBB" string. The mask drops alpha, so
     * 0xFF3366CC becomes "#3366CC". Position 0 means no colour.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int pos,
                               long id) {

        if (pos > 0)
            localEventColor = String
                    .format("#%06X", 0xFFFFFF & HGACoreUtils.colorArray[pos]);
        else
            localEventColor = "";

    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Only copies appName from the shared profile; no I/O happens, despite the declared
     * IOException.
     */
    private void loadSchoolInfo() throws IOException {

        PCoreSchoolProfile sp = PCoreSchoolProfile.sharedSchoolProfile();

        appName = sp.appName;

    }

    /**
     * Either opens the profile's news link in a browser, or shows the news overlay with a filter
     * dropdown and starts a fresh LoadNews into it.
     */
    public void showNews() {

        if ( schoolProfile.newslinkdirect ) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(schoolProfile.newslink));
            startActivity(browserIntent);
        } else {
            SharedPreferences defaults = PreferenceManager
                    .getDefaultSharedPreferences(getActivity());

            // A null value becomes "...". Only an already-empty string, as showNews(boolean,
            // boolean) can leave it, falls through to the saved "NewsCache" text.
            if (newsContent == null) newsContent = "...";
            if (newsContent.length() <= 0)
                newsContent = defaults.getString("NewsCache", "retrieving news...");

            showOverlay(getActivity().getResources().getString(R.string.str_News), newsContent,
                    false);

            // call in the cavalry to fill in news:
            new LoadNews(getActivity(), true, true, "", true, (WebView) getView().findViewById(R.id.popupContent), getActivity())
                    .execute();
            // runs after LoadNews has stored LastReadNews, so the badge clears
            new CheckNews(getActivity(), true, true).execute();

            // Filter positions are fixed. Position 0 is all news, 1 is news without channels, and
            // channel names start at 2, in saved order without duplicates.
            newsFilters = new ArrayList<String>();
            newsFilters.add(getActivity().getResources().getString(
                    R.string.str_News));
            newsFilters.add(getActivity().getResources().getString(
                    R.string.str_news_no_channels));
            String selChannels = defaults.getString("Channels", "[]");
            String[] temp = selChannels.substring(1, selChannels.length() - 1)
                    .split(",");
            for (int i = 0; i < temp.length; i++) {
                String chan = temp[i].trim();
                if (chan.length() > 0) {
                    if (!newsFilters.contains(chan))
                        newsFilters.add(chan);
                }
            }

            TextView tv = (TextView) getView().findViewById(R.id.popupTitle);
            tv.setVisibility(View.GONE);
            final Spinner spi = (Spinner) getView().findViewById(R.id.popupSpinner);
            spi.setVisibility(View.VISIBLE);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.dropdown_spinner_item, newsFilters.toArray(new String[newsFilters.size()]));
            spi.setAdapter(adapter);

            // Maps dropdown positions back to LoadNews calls. The first two differ only in the
            // fifth argument; later positions pass the channel name with the school and district
            // flags off.
            class NewsDropdown implements AdapterView.OnItemSelectedListener {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    if (pos == 0) {
                        // all news
                        new LoadNews(getActivity(), true, true, "", true, (WebView) getView().findViewById(R.id.popupContent), getActivity())
                                .execute();
                    } else if (pos == 1) {
                        // news without channels
                        new LoadNews(getActivity(), true, true, "", false, (WebView) getView().findViewById(R.id.popupContent), getActivity())
                                .execute();
                    } else {
                        // filter to selected
                        new LoadNews(getActivity(), false, false, parent.getItemAtPosition(pos).toString(), true, (WebView) getView().findViewById(R.id.popupContent), getActivity())
                                .execute();
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                    // Do nothing.
                }
            }

            spi.setOnItemSelectedListener(new NewsDropdown());

        } // else
	}  // show news

    /**
     * Starts LoadNews for the given school and district flags into the popup WebView, without
     * opening or relabelling the overlay itself.
     */
    public void showNews(boolean school, boolean district) {

        if ( newsContent == null) newsContent = "";
        if (newsContent.length() <= 0) {
            SharedPreferences defaults = PreferenceManager
                    .getDefaultSharedPreferences(getActivity());

            newsContent = defaults.getString("NewsCache", "");
        }

        new LoadNews(getActivity(), school, district, "", true, (WebView) getView().findViewById(R.id.popupContent), getActivity())
              .execute();
    }

	/**
	 * Shows cached notifications at once, then lets LoadNotifications refresh them, and adds a
	 * dropdown that re-filters through the same loader.
	 */
	public void showNotifications() {

		SharedPreferences defaults = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

        String notificationContent = defaults.getString("NotificationsCache", "retrieving notifications...");

        showOverlay(getActivity().getResources().getString(R.string.str_Notifications), notificationContent, false);

        // The same loader is handed to the dropdown. Filter changes then call
        // processNotificationJson and show on it rather than creating another task.
        LoadNotifications notificationLoader = new LoadNotifications(getActivity(), (WebView) getView().findViewById(R.id.popupContent), getActivity());
        notificationLoader.execute();

        // Three fixed entries come first, so channel names start at dropdown position 3.
        notificationFilters = new ArrayList<String>();
        notificationFilters.add(getActivity().getResources().getString(R.string.str_Notifications));
        notificationFilters.add(getActivity().getResources().getString(R.string.str_notifs_allpublic));
        notificationFilters.add(getActivity().getResources().getString(R.string.str_notifs_nochannels));
        String selChannels = defaults.getString("Channels", "[]");
        String[] temp = selChannels.substring(1, selChannels.length() - 1).split(",");
        for (int i = 0; i < temp.length; i++) {
            String chan = temp[i].trim();
            if (chan.length() > 0) {
                if (!notificationFilters.contains(chan))
                    notificationFilters.add(chan);
            }
        }

        TextView tv = (TextView) getView().findViewById(R.id.popupTitle);
        tv.setVisibility(View.GONE);
        final Spinner spi = (Spinner) getView().findViewById(R.id.popupSpinner);
        spi.setVisibility(View.VISIBLE);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.dropdown_spinner_item, notificationFilters.toArray(new String[notificationFilters.size()]));
        spi.setAdapter(adapter);


        class NotificationsDropdown implements AdapterView.OnItemSelectedListener {
            LoadNotifications notificationLoader;

            public NotificationsDropdown(LoadNotifications loader) {
                notificationLoader = loader;
            }

            /**
             * Position 0 passes (false, true, ""), 1 passes (true, true, ""), and 2 passes (false,
             * false, ""). Later positions pass the channel name with both flags false, and show()
             * then displays the result.
             */
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                notificationLoader.showWorking();
                if (pos == 0) {
                    // custom/selected
                    notificationLoader.processNotificationJson(false, true, "");
                } else if (pos == 1) {
                    // all public
                    notificationLoader.processNotificationJson(true, true, "");
                } else if (pos == 2) {
                    // public but no channels
                    notificationLoader.processNotificationJson(false, false, "");
                } else {
                    // filter to selected
                    notificationLoader.processNotificationJson(false, false, parent.getItemAtPosition(pos).toString());
                }
                notificationLoader.show();
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        }
        spi.setOnItemSelectedListener(new NotificationsDropdown(notificationLoader));
    }  // show notifications

	/**
	 * An empty title list shows the no-links message. Otherwise titles and URLs are paired by
	 * index, so both lists must be the same length.
	 */
	public void showQuickLinks() {
        String linkContent = "";

        if ( schoolProfile.quickLinksTitleList.size() < 1) {
            linkContent += getString(R.string.str_nolinks);
        } else {
            for (int i = 0; i < schoolProfile.quickLinksTitleList.size(); i++) {
                linkContent += linkRow(schoolProfile.quickLinksUrlList.get(i), schoolProfile.quickLinksTitleList.get(i));
            }
        }
        showLinks(linkContent);
	}  // show quick links

    /** One link's row in the links dialog: its icon and title, opening its url. */
    private static String linkRow(String url, String title) {
        return "<a href=\"" + url + "\"><div class=\"quicklink\" ><img src='file:///android_asset/buttonquicklinks_3x.png' width='40' height='40' style='padding-right: 10px; vertical-align: middle;' />" + title + "</div></a>";
    }

    /** Shows the links' markup in a dialog. */
    private void showLinks(String linkContent) {
    		AlertDialog.Builder alert = new AlertDialog.Builder(
                    getActivity(), AlertDialog.THEME_HOLO_DARK);

            WebView wv = new WebView(getActivity());
            // The rows sit in a WebView inside a dark dialog. The inline style colours anchors
            // light and draws a divider under each row, starting 50px in so it clears the icon.
            wv.loadDataWithBaseURL("file:///android_asset", PCoreSchoolProfile.htmlBody() + "<style>a { color: #f0f0f0; } .quicklink { width: 100%%  padding: 5px; padding-top: 14px; min-height: 34px; vertical-align: middle; position: relative; } .quicklink:after { content : ''; position: absolute; left: 50px; bottom: 0; width: 100%%; border-bottom:1px solid #3e3e3e; }</style><body>" + linkContent + "</body></html>", "text/html", "utf-8", null);
            alert.setView(wv);
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alert.show();
    }

    /**
     * Static so the row click listeners can dismiss the dialog. It is assigned from alert.show(),
     * before any row can be tapped.
     */
    static AlertDialog docsListDialog;

    public void showDocuments() {

        String json = loadTextFile(AgendaApplication.filePrefix() + "sidebar_custom.json");
        JSONArray mainArray;
        JSONObject mainObject;
        try {
            mainArray = new JSONArray(json);
            for (int i = 0; i < mainArray.length(); i++) {
                mainObject = mainArray.getJSONObject(i);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final AlertDialog.Builder alert = new AlertDialog.Builder(
                getActivity(), AlertDialog.THEME_HOLO_DARK);
        alert.setTitle("School Documents");

        final ListView lv = new ListView(getActivity());
        final ArrayList<String> myStringArray1 = new ArrayList<String>();
        // With no documents, a single placeholder row is shown, and tapping it only closes the
        // dialog.
        if (schoolProfile.docLinks.size() < 1) {
            myStringArray1.add("( no documents found )");
            HGSidebarIcon.IconImage[] sidebarimgid = {HGSidebarIcon.IconImage.Handbook, HGSidebarIcon.IconImage.Handbook};
            final SidebarListAdapter adapter = new SidebarListAdapter(
                    getActivity(), myStringArray1, sidebarimgid);
            lv.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    docsListDialog.dismiss();
                }
            });
        } else {
            // docLinks entries are pairs: index 0 is the title shown and index 1 the link opened.
            for (String[] entry : schoolProfile.docLinks) {
                myStringArray1.add(entry[0]);
            }
            HGSidebarIcon.IconImage[] sidebarimgid = new HGSidebarIcon.IconImage[myStringArray1.size()];
            for (int i=0; i < myStringArray1.size(); i++) {
                sidebarimgid[i] = HGSidebarIcon.IconImage.Handbook;
            }
            final SidebarListAdapter adapter = new SidebarListAdapter(
                    getActivity(), myStringArray1, sidebarimgid);
            lv.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    String link = schoolProfile.docLinks.get(position)[1];
                    // Any handbook-looking link goes to the remote handbook rather than to a local
                    // copy.
                    if (link.contains("handbook.pdf") || link.contains("file://handbook.pdf") || link.contains("webui/handbook")) {
                        showHandbook();
                    } else if (link.contains("file://")) {
                        // Same lookup order as the sidebar: the external files directory first,
                        // then internal storage.
                        File pdf = new File(getActivity().getExternalFilesDir(null),  link.replace("file://", ""));
                        if (!pdf.exists())
                            pdf = new File(getActivity().getFilesDir(), link.replace("file://", ""));
                        if (pdf.exists()) {
                            Uri path = Uri.fromFile(pdf);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                path = FileProvider.getUriForFile(SchoolAppView.appContext, SchoolAppView.appContext.getApplicationContext().getPackageName() + ".provider", pdf);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            }
                            intent.setDataAndType(path, "application/pdf");
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        } else {
                            // copy the bundled asset out to storage first, then open it
                            try {
                                // The asset is first copied into internal storage, then exportFile
                                // copies it to external storage, and that external copy is opened.
                                // If exportFile throws an IOException, a toast is shown instead.
                                copyFileLocal(link.replace("file://", ""));
                                File copyto = exportFile(link.replace("file://", ""));
                                File pdf2 = new File(getActivity().getExternalFilesDir(null), link.replace("file://", ""));
                                Uri path = Uri.fromFile(pdf2);
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    path = FileProvider.getUriForFile(SchoolAppView.appContext, SchoolAppView.appContext.getApplicationContext().getPackageName() + ".provider", pdf2);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                }
                                intent.setDataAndType(path, "application/pdf");
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            } catch (IOException userEx) {
                                Toast.makeText(getActivity(), "The document could not be opened.", Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        // The literal link "contacts" opens the contacts overlay. Anything else is
                        // handed to the system as a URL.
                        if (link.equals("contacts")) {
                            showContacts();
                        } else {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                            startActivity(browserIntent);
                        }
                    }
                    // The dialog closes after every tap, whichever branch ran.
                    docsListDialog.dismiss();
                }
            });
        }
        alert.setView(lv);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        docsListDialog = alert.show();
    }

    /**
     * Shows the feed from memory or from the saved "TweetCache" at once, then always starts
     * LoadTweets to refresh it. Nothing happens before onCreateView has set the view.
     */
    public void showTweets() {
        if (view != null) {
            WebView wv = (WebView) view.findViewById(R.id.tweetStream);
            if (tweetContent == null) tweetContent = "";
            // Content already in memory was loaded into this WebView by an earlier LoadTweets run,
            // so only its visibility changes here.
            if (tweetContent.length() > 0) {
                wv.setVisibility(View.VISIBLE);
            } else {
                SharedPreferences defaults = PreferenceManager
                        .getDefaultSharedPreferences(getActivity().getApplicationContext());

                tweetContent = defaults.getString("TweetCache", "");
                if (tweetContent.length() > 0) {
                    wv.getSettings().setDefaultTextEncodingName("utf-8");
                    wv.loadDataWithBaseURL(null, tweetContent, "text/html", "utf-8", null);
                    wv.setVisibility(View.VISIBLE);
                }
            }
            new LoadTweets(getActivity()).execute();
        }
	}  // show tweet overlay

	public void schoolWebsite() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + schoolProfile.website));
        startActivity(browserIntent);
	}

    public void downloadHandbook() {
        String handbook = AgendaApplication.filePrefix() + "handbook.pdf";
        try {
            CopyFromAssetsToStorage(getActivity(), handbook, new File(getActivity().getExternalFilesDir(null), "schoolhandbook.pdf").getPath());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Opens the handbook from a remote download path built from the app's remote prefix, not from
	 * local storage.
	 */
	public void showHandbook() {
        String filename = "/" + AgendaApplication.remotePrefix(appName) + "handbook.pdf";
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example" + filename));
            startActivity(browserIntent);
	}

    /**
     * Copies until read returns -1, writing only the bytes each read filled.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Used by downloadHandbook. The FileOutputStream replaces any existing file at the
     * destination, and both streams are flushed and closed after the copy.
     */
    private void CopyFromAssetsToStorage(Context ctx, String sourceFile, String destinationFile) throws IOException {
        InputStream inStream = ctx.getAssets().open(sourceFile);
        OutputStream outStream = new FileOutputStream(destinationFile);
        CopyStream(inStream, outStream);
        outStream.flush();
        outStream.close();
        inStream.close();
    }

    /**
     * Stops at end of stream (-1). A read only returns 0 for an empty buffer, which cannot happen
     * with this 5120-byte one.
     */
    private void CopyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[5120];
        int length = input.read(buffer);
        while (length > 0) {
            output.write(buffer, 0, length);
            length = input.read(buffer);
        }
    }

    /**
     * Builds the contacts overlay from the profile's contacts HTML, with an absence button on top
     * when an absence email is set.
     */
    public void showContacts() {
        String contacts = schoolProfile.contactsHtml;
        String absenceLink = "";
        String absenceLink_placeholder = "";
        if (schoolProfile.absencesEmail.trim().length() > 0) {
            // The marker text passes through the Html and Linkify round trip unchanged and is
            // swapped for the button markup afterwards. As a result, the button's markup is never
            // converted by fromHtml and toHtml.
            absenceLink_placeholder = "BUTTON:ABSENCE";
            absenceLink = "<a href='didtap://absence' style='text-decoration: none;'><div style='border-style: solid; border-width: 1px; border-color: #eee; border-radius: 8px; padding: 5px; text-align: center; background: #333; color: #eee'>" + getString(R.string.str_absence) + "</div></a>";
        }
        // Linkify turns plain email addresses, phone numbers and web addresses in the contacts
        // into links before the text is turned back into HTML.
        SpannableString linkified = new SpannableString(Html.fromHtml(absenceLink_placeholder + contacts));
        Linkify.addLinks(linkified, Linkify.ALL);
        String finalHtml = Html.toHtml(linkified);
        finalHtml = finalHtml.replaceAll("BUTTON:ABSENCE", absenceLink);
        showOverlay("", finalHtml, true);
    }

    /**
     * Like isStoragePermissionGranted, but needs both camera and storage. It returns false and
     * asks through a dialog when either one is missing.
     */
    public boolean isCameraPermissionGranted() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            final SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getActivity());
            if (
                    (getActivity().checkSelfPermission(Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED) &&
                    (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED)) {
                result = true;
            } else {
                // User needs to explicitly grant permission
                final AlertDialog explDialog = new AlertDialog.Builder(getActivity()).create();
                explDialog.setMessage("Allowing the app to store files and access the camera will let it store the student id, school handbook and photo notes taken within the app. "
                        + " No other files will be accessed. Please select 'allow' when asked for permission.");
                explDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // onRequestPermissionsResult matches this request code and reopens the
                        // student ID dialog after approval.
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                                35353);
                    }
                });
                explDialog.show();
                result = false;
            }
        }
        return result;
    }


    /**
     * Spinner dialog for the student ID screen and the capture results. Each use replaces it with
     * the new dialog that ProgressDialog.show returns.
     */
    ProgressDialog progress;
    CustomImageAdapter studentIdImgAdapter;

    /**
     * Opens a dialog with two ID photo slots. The add button starts a two-photo capture chain, and
     * tapping a slot opens that photo full-size.
     */
    public void showStudentID() {

        // Without permissions, this call only triggers the request dialog. The method runs again
        // from onRequestPermissionsResult once the user approves.
        if (isCameraPermissionGranted()) {
            if (progress == null)
                progress = new ProgressDialog(getActivity());
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // ProgressDialog.show creates and shows a new dialog, replacing the one configured
            // just above. That new dialog is dismissed at the end of this method.
            progress = ProgressDialog.show(
                    getActivity(),
                    getActivity().getResources().getString(R.string.str_retrieving), "", false);

            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            View studentIdLayout = layoutInflater.inflate(R.layout.student_id_dialog, null);
            final AlertDialog studentidDialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK).create();

            Matrix matrix = new Matrix();
            matrix.postRotate(90);

            final File storageDir = getActivity().getExternalFilesDir(null);

            // Kept in a field so onActivityResult can refresh the slots after each capture.
            studentIdImgAdapter = new CustomImageAdapter(getActivity());
            ListView lv = (ListView) studentIdLayout.findViewById(R.id.photoList);
            lv.setAdapter(studentIdImgAdapter);


            TextView addIdBtn = (TextView) studentIdLayout.findViewById(R.id.addIdButton);

            addIdBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    takeFirstIdPhoto();
                }
            });

            TextView doneBtn = (TextView) studentIdLayout.findViewById(R.id.doneIdButton);
            doneBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    studentidDialog.dismiss();
                }
            });

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int imgposition, long arg3) {
                    try {
                        // Slot positions map to file names. Position 0 reads appName +
                        // "_studentID0", the file takeFirstIdPhoto writes, and position 1 reads
                        // the second file.
                        String imgIdentifier = appName + "_studentID";
                        String fullPhotoPath = storageDir.getAbsolutePath() + "/" + imgIdentifier + String.valueOf(imgposition);
                        Intent intent = new Intent(getActivity().getApplicationContext(),ImageViewer.class);
                        intent.putExtra("imagepath", fullPhotoPath);
                        startActivity(intent);
                    } catch (Exception ex) {
                        Log.e("OpenIdImage", ex.getMessage());
                    }
                }
            });

            studentidDialog.setView(studentIdLayout);
            studentidDialog.show();
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                isCameraPermissionGranted();
            }
            if (progress != null)
                progress.dismiss();
        }
    }

    /**
     * These request codes tie each camera result in onActivityResult to the capture that started
     * it.
     */
    static final int REQUEST_TAKE_FIRST_ID_PHOTO = 77101;
    static final int REQUEST_TAKE_SECOND_ID_PHOTO = 77102;
    static Context appContext;

    /**
     * Always shows two rows, each loading its photo from external files storage by position.
     */
    public class CustomImageAdapter extends BaseAdapter {
        Context _c;
        Bitmap[] _data;

        public CustomImageAdapter(Context _c) {
            this._c = _c;
        }

        @Override
        public int getCount() {
            // Fixed at two, one row per ID photo slot.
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
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater li = (LayoutInflater) _c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = li.inflate(R.layout.studentiditem, null);
            }
            try {
                ImageView imageView = (ImageView) view.findViewById(R.id.idPhoto);
                final File storageDir = getActivity().getExternalFilesDir(null);
                // Same naming scheme as the capture methods, so row 0 shows the first photo and
                // row 1 the second.
                String path = storageDir.getAbsolutePath() + "/" + appName + "_studentID" + String.valueOf(position);

                File imgFile = new File(path);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes at one sixteenth of each side to save memory; a 4000 x 3000 photo
                // decodes to about 250 x 188 pixels.
                options.inSampleSize = 16;
                Bitmap tmp = null;
                if (imgFile.exists()) {
                    tmp = BitmapFactory.decodeFile(path, options);
                } else {
                    // put in a watermark:
                    AssetManager assetManager = _c.getAssets();
                // A missing photo shows the bundled watermark asset instead. If that asset cannot
                // be read, the image is left unchanged.
                try { Drawable d = Drawable.createFromStream(assetManager.open(AgendaApplication.filePrefix() + "watermark.png"), null);
                    imageView.setImageDrawable(d);
                    } catch (IOException ex) { }
                }

                if ((tmp != null)) {
                    // Portrait images are turned 90 degrees so every slot shows landscape; a 188 x
                    // 250 bitmap becomes 250 x 188.
                    if ( (tmp.getWidth() < tmp.getHeight()) ) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(90);

                        Bitmap rotated = Bitmap.createBitmap(tmp, 0, 0, tmp.getWidth(), tmp.getHeight(),
                                matrix, true);

                        imageView.setImageBitmap(rotated);
                    } else {
                        imageView.setImageBitmap(tmp);
                    }
                }
            } catch (Exception ex) {
                Log.e("CustomImageAd::getView", ex.getMessage());
            }
            return view;
        }
    }

    /**
     * Chains the capture. A successful first photo refreshes the slots and starts the second
     * capture; a cancelled or failed one stops the chain.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_TAKE_FIRST_ID_PHOTO && resultCode == Activity.RESULT_OK) {
            if (progress == null)
                progress = new ProgressDialog(getActivity());
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress = ProgressDialog.show(
                    getActivity(),
                    getActivity().getResources().getString(R.string.str_retrieving), "", false);

            // notifyDataSetChanged makes getView reload the file the camera just wrote.
            studentIdImgAdapter.notifyDataSetChanged();

            progress.dismiss();

            // now take the second one.
            takeSecondIdPhoto();

        } else if (requestCode == REQUEST_TAKE_SECOND_ID_PHOTO && resultCode == Activity.RESULT_OK) {
            if (progress == null)
                progress = new ProgressDialog(getActivity());
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress = ProgressDialog.show(
                    getActivity(),
                    getActivity().getResources().getString(R.string.str_retrieving), "", false);

            studentIdImgAdapter.notifyDataSetChanged();
            progress.dismiss();
        }
    }

    /**
     * Asks a camera app to write a full-size photo into appName + "_studentID0" in external files
     * storage. The result returns to onActivityResult with the first request code.
     */
    void takeFirstIdPhoto() {
        final File storageDir = getActivity().getExternalFilesDir(null);

        Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            File photoFile = null;
            try {
                String imageFilePath = storageDir.getAbsolutePath() + "/" + appName + "_studentID0";
                photoFile = new File(imageFilePath);

                // Creates an empty file if none exists, so the isFile check passes for a new path.
                // An existing photo is simply replaced by the capture.
                photoFile.createNewFile();

                if (photoFile.isFile()) {
                    Uri photoUri = null;
                    // From Android M on, the path goes through the FileProvider with read and
                    // write grants so the camera app can write to it. Earlier versions pass a file
                    // URI.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        photoUri = FileProvider.getUriForFile(SchoolAppView.appContext, SchoolAppView.appContext.getApplicationContext().getPackageName() + ".provider", photoFile);
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } else {
                        photoUri = Uri.fromFile(photoFile);
                    }
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    // Any failure before this point ends silently, with no capture started.
                    startActivityForResult(takePictureIntent, REQUEST_TAKE_FIRST_ID_PHOTO);
                }
            } catch (IOException ex) {
            } catch (Exception ex) {
                // Error occurred while creating the File
            }
        }
    }

    /**
     * Same as takeFirstIdPhoto, but for the second slot file, appName + "_studentID1". It reports
     * with the second request code, after which the chain ends.
     */
    void takeSecondIdPhoto() {
        final File storageDir = getActivity().getExternalFilesDir(null);

        Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            File photoFile = null;
            try {
                String imageFilePath = storageDir.getAbsolutePath() + "/" + appName + "_studentID1";
                photoFile = new File(imageFilePath);

                photoFile.createNewFile();

                if (photoFile.isFile()) {
                    Uri photoUri = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        photoUri = FileProvider.getUriForFile(SchoolAppView.appContext, SchoolAppView.appContext.getApplicationContext().getPackageName() + ".provider", photoFile);
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } else {
                        photoUri = Uri.fromFile(photoFile);
                    }
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    startActivityForResult(takePictureIntent, REQUEST_TAKE_SECOND_ID_PHOTO);
                }
            } catch (IOException ex) {
            } catch (Exception ex) {
                // Error occurred while creating the File
            }
        }
    }

    /**
     * Switches the main tab bar to the module named "HG.config" rather than opening anything here.
     */
    public void showSettings() {
        SchoolAppView main = SchoolAppView.instance;
        main.moduleTabBar.setSelectedItemId(main.moduleNames.indexOf("HG.config"));
    }

    /**
     * The open channel picker, kept so the child click listener can dismiss it before asking for a
     * private channel's code.
     */
    AlertDialog channelDialog;

    /**
     * Asks for a named private channel's access code and always returns false. Validate starts
     * ValidateChannelCode for that channel, whose result either joins it or calls this method
     * again with failed set; Cancel reopens the picker.
     */
    public boolean selectPrivateChannel(final String privateChannel, boolean failed) {

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle("Private Channel");
        if (failed)
            alertDialog.setMessage("Incorrect code for \"" + privateChannel + "\", please try again.");
        else
            alertDialog.setMessage("The channel \"" + privateChannel + "\" is private. Please enter access code.");

        final EditText userInput = new EditText(getActivity());
        alertDialog.setView(userInput);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Validate", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ValidateChannelCode newCode = new ValidateChannelCode(getActivity().getApplicationContext(), privateChannel, userInput.getText().toString());
                newCode.execute();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectChannels(false);
            }
        });

        alertDialog.show();

        return false;
    }

    // like selectPrivateChannel, but searches for the channel matching the code
    public boolean addPrivateChannel(boolean failed) {

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle("Private Channel");
        if (failed)
            alertDialog.setMessage("Incorrect code - no matching channels found, please try again.");
        else
            alertDialog.setMessage("Please enter the private channel access code.");

        final EditText userInput = new EditText(getActivity());
        alertDialog.setView(userInput);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Validate", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // The "_SEARCH_" channel name tells ValidateChannelCode to take the channel's name
                // from the server's reply instead of from a known channel.
                ValidateChannelCode newCode = new ValidateChannelCode(getActivity().getApplicationContext(), "_SEARCH_", userInput.getText().toString());
                newCode.execute();

            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                selectChannels(false);
            }
        });

        alertDialog.show();

        return false;
    }


    /**
     * Shows the channel picker grouped by description. Taps join or leave channels immediately,
     * and private channels first ask for a code.
     */
    public void selectChannels(final Boolean settings) {
        boolean[] channelsNow;
        int i = 0;

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		CharSequence[] sequences = mChannelList
				.toArray(new CharSequence[mChannelList.size()]);

        channelsNow = new boolean[mChannelList.size()];
        for (i = 0; i < mChannelList.size(); i++) {
            String channelkey = mChannelList.get(i);
            if (mSelectedChannels.contains(channelkey))
                channelsNow[i] = true;
            try {
                JSONObject cinfo = mChannelInfo.get(channelkey);
                String description = cinfo.getString("description");
                int pvt = cinfo.getInt("private");
                boolean pvtChannel = (pvt == 1);
            } catch (JSONException e) {
            }
        }

        // group list: one group per channel description, plus an unnamed group
        List<String> groupList = new ArrayList<String>();
        // The unnamed group always exists and sorts first, because "" precedes any name, so
        // expandGroup(0) opens it.
        groupList.add("");
        for (i = 0; i < mChannelList.size(); i++) {
            String channelkey = mChannelList.get(i);
            try {
                JSONObject cinfo = mChannelInfo.get(channelkey);
                String description = cinfo.getString("description");
                // A description equal to the channel name does not form a group; that channel goes
                // into the unnamed group. Example: "band" described as "Music" and "news"
                // described as "news" give the groups "" and "Music".
                if (!groupList.contains(description) && !description.equals(channelkey))
                    groupList.add(description);
            } catch (JSONException e) {
            }
        }
        Collections.sort(groupList, String.CASE_INSENSITIVE_ORDER);

        // LinkedHashMap keeps the groups in the sorted groupList order, which the adapter's group
        // positions follow.
        Map<String, List<String>> channelCollection = new LinkedHashMap<String, List<String>>();
        for (String category : groupList) {
            List<String> childList = new ArrayList<String>();
            for (i = 0; i < mChannelList.size(); i++) {
                String description = "";
                String channelkey = mChannelList.get(i);
                try {
                    JSONObject cinfo = mChannelInfo.get(channelkey);
                    description = cinfo.getString("description");
                    if ( description.equals(channelkey)) description = "";
                    int pvt = cinfo.getInt("private");
                    boolean pvtChannel = (pvt == 1);
                    // Private channels are listed with a " (private)" suffix. The click handler
                    // strips it off again and uses it to decide when a code is required.
                    if (pvtChannel)	channelkey += " (private)";
                } catch (JSONException e) {
                }
                // Each channel goes only into the group equal to its description, after a
                // description matching the name has been blanked.
                if ( description.equals(category) ) {
                    childList.add(channelkey);
                }
            }
            channelCollection.put(category, childList);
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View expView = inflater.inflate(R.layout.channel_selector, null);

        final ExpandableListView expListView = new ExpandableListView(getActivity());
        // The adapter receives the live selection list. Every change below is followed by
        // notifyDataSetChanged so the rows redraw.
        final ExpandableListAdapter expListAdapter = new ExpandableListAdapter(getActivity(), groupList, channelCollection, mSelectedChannels);
        expListView.setAdapter(expListAdapter);
        expListView.expandGroup(0);

        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                final String selected = (String) expListAdapter.getChild(groupPosition, childPosition);
                SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                String selectedName = selected.replace(" (private)", "");

                // Three outcomes. An unselected public channel is joined. An unselected private
                // one closes the picker and asks for its code. Any selected channel, private or
                // not, is left.
                if (!mSelectedChannels.contains(selectedName) && !selected.contains("(private)")) {
                    mSelectedChannels.add(selectedName);
                    expListAdapter.notifyDataSetChanged();
                    // Saved with apply right away and mirrored as a OneSignal tag, the channel
                    // prefix plus the name set to "yes". Leaving a channel deletes that tag.
                    defaults.edit().putString("Channels", mSelectedChannels.toString()).apply();
                    OneSignal.sendTag(AgendaApplication.channelPrefix() + selectedName, "yes");
                } else {
                    if (!mSelectedChannels.contains(selectedName)) {
                        // private channel: ask for the access code
                        defaults.edit().putString("Channels", mSelectedChannels.toString()).apply();
                        // channelDialog is already assigned here, because the picker is created
                        // and stored below before any tap can happen.
                        channelDialog.dismiss();
                        selectPrivateChannel(selectedName, false);
                    } else {
                        mSelectedChannels.remove(selectedName);
                        expListAdapter.notifyDataSetChanged();
                        defaults.edit().putString("Channels", mSelectedChannels.toString()).apply();
                        OneSignal.deleteTag(AgendaApplication.channelPrefix() + selectedName);
                    }
                }
                return true;
            }
        });
        builder.setView(expListView);

		builder.setTitle(R.string.select_channels)
            .setNeutralButton("Add Private Channel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					SharedPreferences defaults = PreferenceManager
							.getDefaultSharedPreferences(getActivity().getApplicationContext());
					// update preferences:
					defaults.edit().putString("Channels",
							mSelectedChannels.toString()).commit();
					dialog.dismiss();
                    addPrivateChannel(false);
                }
			}).setPositiveButton("Done", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					SharedPreferences defaults = PreferenceManager
							.getDefaultSharedPreferences(getActivity().getApplicationContext());
					// update preferences:
					defaults.edit().putString("Channels",
							mSelectedChannels.toString()).commit();
					// Done saves synchronously with commit, then reloads channel events so the new
					// selection takes effect.
					channelEventsMgr.LoadUpdates(); // update events more
					dialog.dismiss();
				}
			});

		channelDialog = builder.create();
		channelDialog.show();

		// Refreshes the channel list after the picker is built. The open picker keeps the lists it
		// was built from, so fetched changes show the next time it opens.
		new LoadChannelList(getActivity()).execute();
	} // select channels

    // fetches the school's news link from the school info
    class LoadNewsLink extends AsyncTask<String, String, String> {
        JSONParser jParser = new JSONParser();
        Context context;
        public LoadNewsLink(Context ctx) {
            this.context = ctx;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("app", appName);

            // Reads the school info object; only its "newslink" and "newslinktext" keys are used.
            JSONObject json = jParser.makeHttpRequest( PCoreSchoolProfile.apiUrl + "/api/schoolinfo/", "GET", params);

            if (json != null) {
                try {
                    newsLink = "";
                    String rawlink = "";
                    String linkname = "";

                    int msgcount = json.length();
                    JSONArray rawTimes = json.names();

                    ArrayList<String> notificationTimes = new ArrayList<String>();
                    for (int i = 0; i < rawTimes.length(); i++) {
                        notificationTimes.add(rawTimes.getString(i));
                    }
                    // Keys are sorted in reverse, so "newslinktext" comes before "newslink". The
                    // anchor is rebuilt after every key, and its final value holds both once the
                    // loop ends.
                    Collections.sort(notificationTimes);
                    Collections.reverse(notificationTimes);

                    for (int i = 0; i < notificationTimes.size(); i++) {
                        String key = notificationTimes.get(i);
                        String data = json.getString(key);
                        if (key.equals("newslink"))
                            rawlink = data;
                        if (key.equals("newslinktext"))
                            linkname = data;
                        newsLink = "<a href=\"" + rawlink + "\">" + linkname + "</a><br /><br />";
                    }
                } catch (JSONException e) {
                    // Any parse failure, like a missing reply, leaves newsLink empty.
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
     * Builds the about overlay in this order: profile about text, the bundled about files around
     * the school name, the feedback, privacy and request buttons, release notes, and a version
     * block.
     */
    public void showAbout(){
        String version = "";
        int versionCode = 0;
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e1) {	}

        String privacyLink = "<br /><br /><a href='https://vendor.example/privacy.pdf' style='text-decoration: none;'><div style='border-style: solid; border-width: 1px; border-color: #000; border-radius: 8px; padding: 5px; text-align: center; background: #aaa; color: #000'>Privacy Policy</div></a>";
        String feedbackLink = "<br /><a href='didtap://feedback' style='text-decoration: none;'><div style='border-style: solid; border-width: 1px; border-color: #000; border-radius: 8px; padding: 5px; text-align: center; background: #aaa; color: #000'>" + getString(R.string.str_sendfeedback) + "</div></a>";
        String salesLink = "<br /><a href='https://vendor.example/contact' style='text-decoration: none;'><div style='border-style: solid; border-width: 1px; border-color: #000; border-radius: 8px; padding: 5px; text-align: center; background: #aaa; color: #000'>" + getString(R.string.str_requestapp) + "</div></a>";

        // Dark mode swaps the buttons to light-on-dark colours; the markup is otherwise the same.
        if (AppSettings.sharedSettings().isDarkModeOn()) {
            privacyLink = "<br /><br /><a href='https://vendor.example/privacy.pdf' style='text-decoration: none;'><div style='border-style: solid; border-width: 1px; border-color: #eee; border-radius: 8px; padding: 5px; text-align: center; background: #333; color: #eee'>Privacy Policy</div></a>";
            feedbackLink = "<br /><a href='didtap://feedback' style='text-decoration: none;'><div style='border-style: solid; border-width: 1px; border-color: #eee; border-radius: 8px; padding: 5px; text-align: center; background: #333; color: #eee'>" + getString(R.string.str_sendfeedback) + "</div></a>";
            salesLink = "<br /><a href='https://vendor.example/contact' style='text-decoration: none;'><div style='border-style: solid; border-width: 1px; border-color: #eee; border-radius: 8px; padding: 5px; text-align: center; background: #333; color: #eee'>" + getString(R.string.str_requestapp) + "</div></a>";

        }

        String copyInfo = "<div style='background: #222222; border-radius: 4px; color: #eee;'>" +
                "<div style='font-size: smaller;'><img src='file:///android_asset/app_icon.png' width=20%% style='float: left; padding-right: 5px;'>" + appName + "<br />version " + version + " (" + versionCode + ")</div>" +
                "<br /><div style='clear: left; text-align: right; color: #eee;'><img src='file:///android_asset/hglogo_reverse.png' width=35%% style='float: right'><br /><strong><span style='color: #eee;'>&copy; 2017<br />Example Software Ltd.</span></strong></div>" +
                "<div style='font-size: smaller; clear: both; text-align: center;'>" +
                "<br /><em>provided in partnership with</em><br />" +
                "<img src='file:///android_asset/friesens.png' width=45%%>" +
                "</div>" +
                "</div>" +
                "</body></html>";

        // The version block goes last because it is the part that closes body and html.
        String overlayMessage = PCoreSchoolProfile.sharedSchoolProfile().about + loadAboutFile() +
                feedbackLink + privacyLink + salesLink +
                loadTextFile("releasenotes.md") +
                copyInfo;

        showOverlay("", overlayMessage , true);

    } // show about


    /**
     * Opens a mail composer addressed to the profile's absence email, with a template body turned
     * from HTML into styled text.
     */
    public void sendAbsence() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + schoolProfile.absencesEmail));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Student Absence"); // Short subject line
        String version = "";
        int versionCode = 0;

        try {	PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {	}

        // The ellipses mark gaps for the sender to fill in.
        String body = "<b>Student name:</b> \u2026<br /> Will be absent on <b>\u2026</b> due to \u2026.";
        body += "<p />\n";

        body += "<p /><hr /><p /><i>Sent using the " + schoolProfile.schoolname + " school app.</i>";
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body)); // Email body
        startActivity(intent);
    }  // absence


    /**
     * Opens a mail composer prefilled with the device make and model, the Android release and the
     * app version.
     */
    public void sendFeedback() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:apps@vendor.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, appName + " app feedback"); // Short subject line
        String version = "";
        int versionCode = 0;
        try {	PackageInfo pInfo = getActivity().getPackageManager()
                .getPackageInfo(getActivity().getPackageName(), 0);
            version = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {	}

        // If the package lookup fails, version stays "" and versionCode stays 0.
        String body = "<b>Device:</b> " + Build.MANUFACTURER + "/" + Build.MODEL;
        body += "<br /><b>Android:</b> " + Build.VERSION.RELEASE;
        body += "\n<br /><b>App version</b> " + version + "(" + versionCode + ")";
        body += "\n<hr /><br /><br /><i>" + "Enter your comments and feedback here" + "</i>\n\n";
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body)); // Email body
        startActivity(intent);
    }  // feedback


    /**
     * Reads a bundled asset as text. readLine drops line breaks, so "a\nb" becomes "ab", and any
     * failure returns "".
     */
    public String loadTextFile(String fileName) {
        String inLine = "";
        StringBuilder body = new StringBuilder();
        try {
            InputStream is = getActivity().getAssets().open(fileName);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));

            while ((inLine = bufferedReader.readLine()) != null) { body.append(inLine); }
            bufferedReader.close();

            inLine = body.toString();
            return inLine;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // empty string when the asset can't be read
        return "";

    }

    /**
     * Places the school name between the about.html and aboutfinal.html assets; a missing asset
     * contributes "".
     */
    public String loadAboutFile() {
        String fileName = "about.html";
        String inLine = loadTextFile(fileName);
        inLine += schoolProfile.schoolname;
        fileName = "aboutfinal.html";
        inLine += loadTextFile(fileName);
        return inLine;
    }

    /**
     * Treats transparent as dark; otherwise compares weighted luminance with 0.2. Grey (50, 50,
     * 50) gives 50/255 ≈ 0.196 and counts as dark, while pure red gives 0.2126 and does not.
     */
    public static boolean isDarkColor(int color) {
        if (Color.TRANSPARENT == color) {
            return true;
        }
        int[] rgb = { Color.red(color), Color.green(color), Color.blue(color) };
        return ((rgb[0] * 0.2126 + rgb[1] * 0.7152 + rgb[2] * 0.0722) / 255 < 0.2) ? true
                : false;
    }

    class HgaWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.indexOf("didtap://feedback") == 0) {
                closeOverlay();
                sendFeedback();
            } else if (url.indexOf("didtap://absence") == 0) {
                closeOverlay();
                sendAbsence();
            } else if (url.indexOf("didtap://upcoming") == 0) {
                closeOverlay();
                String[] temp = url.split("/");
            } else {
                if ( url.contains("somePartOfYourUniqueUrl" )) {
                    // Open inside my webview
                    view.loadUrl(url);
                } else {
                    // Open outside my webview
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            }
            // Returning true stops the WebView from loading the URL itself in every branch; only
            // the explicit loadUrl call loads content.
            return true;
        }
    }

    /**
     * Checks a channel access code with the server off the UI thread, then joins the channel or
     * asks again on the UI thread.
     */
    class ValidateChannelCode extends AsyncTask<String, String, String> {

        JSONParser jParser = new JSONParser();
        Context context;
        String channel;
        String code;

        public ValidateChannelCode(Context ctx, String ch, String cd) {
            this.context = ctx;
            this.channel = ch;
            this.code = cd;
            // Resetting the shared result means that a failed or empty reply reads as not
            // validated.
            validation = "void";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            final HashMap<String, String> params = new HashMap<String, String>();
            params.put("app", appName);
            params.put("channel", channel);
            params.put("code", code);

            // Adds the OneSignal user id to the request when the handler reports a registration
            // id.
            OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
                @Override
                public void idsAvailable(String userId, String registrationId) {
                    Log.d("debug", "User:" + userId);
                    if (registrationId != null)
                        params.put("userid", userId);
                }
            });

            JSONObject json = jParser.makeHttpRequest( PCoreSchoolProfile.apiUrl + "/api/channel_validate/", "GET", params);
            if (json != null) {
                try {
                    // A "validated" value of "yes" means success. "channel" names the matched
                    // channel, which search mode uses.
                    validation = json.getString("validated");
                    validatedchannel = json.getString("channel");
                } catch (JSONException e) {
                } catch (Exception e) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            // The join or re-prompt runs on the activity's UI thread, because it opens dialogs and
            // changes mSelectedChannels.
            getActivity().runOnUiThread(new Runnable() { public void run() {
                // Search mode takes the server's channel name, and a miss reopens the code prompt
                // with failed set.
                if ( channel.equals("_SEARCH_") ) {
                    if (validation.equals("yes")) {
                        channel = validatedchannel;
                        OneSignal.sendTag(AgendaApplication.channelPrefix() + channel, "yes");
                        mSelectedChannels.add(channel);
                        selectChannels(false);
                    } else {
                        addPrivateChannel(true); // true means Failed Search!
                    }
                } else {
                    if (validation.equals("yes")) {
                        OneSignal.sendTag(AgendaApplication.channelPrefix() + channel, "yes");
                        mSelectedChannels.add(channel);
                        selectChannels(false);
                    } else {
                        // A rejected code removes that name's tag and selection before asking
                        // again.
                        OneSignal.deleteTag(AgendaApplication.channelPrefix() + channel);
                        mSelectedChannels.remove(channel);
                        selectPrivateChannel(channel, true);
                    }
                }
            }});
            return;
        }
    }


    /**
     * Fetches every channel for the app and fills mChannelList and mChannelInfo, which
     * selectChannels reads the next time it opens.
     */
    class LoadChannelList extends AsyncTask<String, String, String> {
        JSONParser jParser = new JSONParser();
        Context context;
        public LoadChannelList(Context ctx) {
            this.context = ctx;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("app", appName);

            // A new list replaces the old one at the start of each fetch, so a null reply leaves
            // it empty until the next run.
            mChannelList = new ArrayList<String>();

            JSONObject json = jParser.makeHttpRequest( PCoreSchoolProfile.apiUrl + "/api/channels2/", "GET", params);
            if (json != null)
            {
                try {
                    int channelcount = json.length();

                    Iterator<?> keys = json.keys();
                    JSONArray channels = json.names();

                    // mChannelInfo is cleared and refilled only once a reply has arrived. Each
                    // entry stores private, description, and hidden set to 0.
                    mChannelInfo.clear();
                    while (keys.hasNext()) {
                        String channelkey = (String)keys.next();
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
                    // Sorting happens before the missing selections are appended, so those stay at
                    // the end. A reply of "band" and "art" with "club" joined gives art, band,
                    // club.
                    Collections.sort(mChannelList);

                    // selected channels missing from the list are kept as private & hidden
                    JSONObject deets = new JSONObject();
                    try { deets = new JSONObject("{ \"private\":1, \"hidden\":1, \"description\":\"Private & Hidden\" }"); } catch (JSONException e) { } ;
                    // Joined channels absent from the reply are kept, marked private and hidden
                    // under one shared description, so they can still be seen and left.
                    for (String channel : mSelectedChannels) {
                        if (!mChannelList.contains(channel)) {
                            mChannelList.add(channel);
                            mChannelInfo.put(channel, deets);
                        }
                    }
                } catch (JSONException e) {
                    Log.d("agenda", "exception loading channels...");
                } catch (Exception e) {
                    Log.e("agenda", "Unknown exception loading channels " + e.toString());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
        }
    }

    /**
     * Fetches the social feed and renders it as one HTML page in tweetContent. The page is shown
     * under the sidebar list and saved as "TweetCache".
     */
    class LoadTweets extends AsyncTask<String, String, String> {

        JSONParser jParser = new JSONParser();
        Context context;
        public LoadTweets(Context ctx) {
            this.context = ctx;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("app", appName);

            JSONObject json = jParser.makeHttpRequest( PCoreSchoolProfile.apiUrl + "/api/tweets2/", "GET", params);

            if (json != null) {
                try {
                    // Starts the page with the profile's HTML head and with styles that give only
                    // the first feed block a top border.
                    tweetContent = PCoreSchoolProfile.htmlBody() + "<style>feedblock { border-top-style: solid; border-top-width: 1px;}" +
                            ".feedblock ~ .feedblock { border-top-style: none; border-top-width: 0px;}" +
                            "</style> ";

                    int tweetcount = json.length();
                    JSONArray rawIDs = json.names();

                    ArrayList<String> tweetIDs = new ArrayList<String>();
                    for (int i = 0; i < rawIDs.length(); i++) {
                        tweetIDs.add(rawIDs.getString(i));
                    }
                    // Item keys are sorted in reverse, so larger keys come first in the stream.
                    Collections.sort(tweetIDs);
                    Collections.reverse(tweetIDs);

                    for (int i = 0; i < tweetIDs.size(); i++) {
                        // Each item is an array: 0 id, 1 UTC time, 2 text, 3 source, 4 source
                        // name, 5 poster, 6 poster name or hidden-text JSON, 7 profile image, 8
                        // media JSON, and an optional 9.
                        JSONArray tweet = json.getJSONArray(tweetIDs.get(i));
                        String tweet_id = tweet.getString(0);
                        String tweet_time = tweet.getString(1);
                        String tweet_text;
                        if (tweet.getString(2) != null) tweet_text = tweet.getString(2);
                        else tweet_text = "";
                        String tweet_source;
                        if (tweet.getString(3) != null) tweet_source = tweet.getString(3);
                        else tweet_source = "";
                        String tweet_sourcename;
                        if (tweet.getString(4) != null) tweet_sourcename = tweet.getString(4);
                        else tweet_sourcename = "";
                        String tweet_posted;
                        if (tweet.getString(5) != null) tweet_posted = tweet.getString(5);
                        else tweet_posted = "";
                        String tweet_postedname;
                        if (tweet.getString(6) != null) tweet_postedname = tweet.getString(6);
                        else tweet_postedname = "";
                        String tweet_profileimg;
                        if (tweet.getString(7) != null) tweet_profileimg = tweet.getString(7);
                        else tweet_profileimg = "";
                        String tweet_media_json;
                        if (tweet.getString(8) != null) tweet_media_json = tweet.getString(8);
                        else tweet_media_json = "";

                        String tweet_posted_postedname_json = "";
                        if (tweet.length() > 9)
                            tweet_posted_postedname_json = tweet.getString(9);

                        String imgRef = "file:///android_asset/notification_3x.png";
                        // Requests the larger profile image size by swapping "_normal." for
                        // "_bigger." in the URL. Without an image, the bundled icon is used.
                        if (tweet_profileimg != null && tweet_profileimg.length() > 0)
                            imgRef = tweet_profileimg.replace("_normal.", "_bigger.");

                        String blockType;

                        // An item posted by its own source becomes a school block; anything else
                        // becomes a grey block.
                        if (tweet_source.equals(tweet_posted)) {
                            // it's from the school per se
                            blockType = "feedblock feedblock_school";
                        } else {
                            blockType = "feedblock feedblock_gray";
                        }

                        // For school posts, field 6 may hold JSON with a prefix and a suffix to
                        // cut from the text. The first prefix match and every suffix match are
                        // removed, and non-JSON leaves the text alone.
                        if (tweet_source.equals(tweet_posted)) {
                            try {
                                JSONObject hidden = new JSONObject(tweet_postedname);
                                if (hidden != null) {
                                    String hidden_pre = hidden.optString("prefix", "");
                                    if (hidden_pre.length() > 0) tweet_text = tweet_text.replaceFirst(hidden_pre, "");
                                    String hidden_suf = hidden.optString("suffix", "");
                                    hidden_suf = hidden_suf.replaceAll("\\/", "/");
                                    if (hidden_suf.length() > 0) tweet_text = tweet_text.replaceAll(hidden_suf, "");
                                }
                            } catch (JSONException e) { }
                        }

                        // Line breaks become <br /> before the HTML is parsed, so they survive the
                        // parse. Linkify then turns addresses in the text into links.
                        tweet_text = tweet_text.replaceAll("(\r\n|\n)", "<br />");
                        Spannable sp = new SpannableString(Html.fromHtml(tweet_text));
                        Linkify.addLinks(sp, Linkify.ALL);

                        String prefix = "@";
                        // The two matched source kinds are shown without the "@" handle prefix.
                        if (tweet_source.contains("Facebook") || tweet_source.contains("Blog"))
                            prefix = "";

                        // get the media if any
                        String mediaString = "";
                        if (tweet_media_json != null && tweet_media_json.length() > 0) {
                            try {
                                JSONArray media = new JSONArray(tweet_media_json);
                                String imgstyle = "width: 96%;";
                                // One photo spans 96% of the width; two or more use 45% each, so
                                // two sit side by side. Only entries of type "photo" are shown.
                                if (media.length() > 1)
                                    imgstyle = "width: 45%;";
                                for (int ii = 0; ii < media.length(); ii++) {
                                    JSONObject mediaEntry = media.getJSONObject(ii);
                                    if (mediaEntry.optString("type", "").equals("photo")) {
                                        mediaString +=
                                                "<a href=\"" + mediaEntry.optString("url", "") + "\">" +
                                                        "<img src=\"" + mediaEntry.optString("media_url_https", "") + "\" " +
                                                        "style=\"vertical-align: top; margin: 3px; " + imgstyle + "\" /></a>";
                                    }
                                }
                            } catch (JSONException e) {
                            }
                        }
                        String footer = "";
                        // Footer rules: reposts credit the poster, the two matched source kinds
                        // link field 6, and other school posts show "In Reply To" with the hidden
                        // prefix when one is set.
                        if (!tweet_source.equals(tweet_posted))
                            footer = "retweeted by @" + tweet_posted;
                        else if (tweet_source.contains("Facebook") || tweet_source.contains("Blog"))
                            footer = "<a href='" + tweet_postedname + "'>" + tweet_postedname + "</a>";
                        else {
                            try {
                                JSONObject hidden = new JSONObject(tweet_postedname);
                                if (hidden != null) {
                                    String hidden_pre = hidden.optString("prefix", "");
                                    if (hidden_pre != null && hidden_pre.length() > 0)
                                        footer += "<strong>In Reply To " + hidden_pre + "</strong>";
                                }
                            } catch (JSONException e) { }
                        }
                        String tweet_time_relative = tweet_time;
                        try {
                            // Times are parsed as UTC "yyyy-MM-dd HH:mm:ss" and shown relative to
                            // now, with minutes as the smallest unit and a week as the cutoff. A
                            // time that does not parse is shown as received.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            Date d = dateFormat.parse(tweet_time);
                            CharSequence expTime1 = DateUtils.getRelativeDateTimeString(getActivity().getApplicationContext(), d.getTime(),
                                    DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0 );
                            tweet_time_relative = expTime1.toString();
                        } catch (ParseException e) { }
                        tweetContent += PCoreSchoolProfile.htmlFeedBlock(blockType, imgRef, tweet_sourcename, prefix + tweet_source, Html.toHtml(sp), mediaString, footer, tweet_time_relative);
                    } // for ( i )

                    tweetContent += "</body></html>";
                } catch (JSONException e) {
                    // Any failure empties tweetContent, which hides the stream. A null reply
                    // leaves the previous content in place.
                    tweetContent = "";
                } catch (Exception e) {
                    Log.e("agenda", "Unknown exception " + e.toString());
                    tweetContent = "";
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            // The UI work is skipped if the fragment is no longer attached to an activity.
            Activity act = getActivity();
            if (act != null)
                act.runOnUiThread(new Runnable() {
                    public void run() {
                        ListView listView = mDrawerList;
                        WebView wv = (WebView) view.findViewById(R.id.tweetStream);
                        ScrollView sv = (ScrollView) view.findViewById(R.id.tweet_scroller);
                        if (tweetContent == null || wv == null || sv == null || listView == null)
                            return;
                        wv.getSettings().setDefaultTextEncodingName("utf-8");
                        // Empty content is still loaded, which clears the view before it is
                        // hidden.
                        wv.loadDataWithBaseURL(null, tweetContent, "text/html", "utf-8", null);
                        if (tweetContent.length() > 0) {
                            wv.setVisibility(View.VISIBLE);
                            SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(SchoolAppView.appContext);
                            defaults.edit().putString("TweetCache", tweetContent).apply();

                            // push the stream below the sidebar list
                            int margin = listView.getHeight();
                            // The top margin equals the list's height, for example 640 pixels for
                            // a 640-pixel list. The stream therefore starts below the list, while
                            // the touch listener gives the list any touch above that line.
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) wv.getLayoutParams();
                            params.setMargins(0,  margin, 0, 0);
                            wv.setLayoutParams(params);

                            sv.scrollTo(0, 0);
                        } else {
                            wv.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            return;
        }
    }

    /**
     * Counts the feed items newer than the last one read, stores the total in newsCountCombined
     * and redraws the sidebar.
     */
    class CheckNews extends AsyncTask<String, String, String> {
        JSONParser jParser = new JSONParser();
        Context context;
        boolean schoolNews;
        boolean districtNews;

        public CheckNews(Context ctx, boolean school, boolean district) {
            this.context = ctx;
            this.schoolNews = school;
            this.districtNews = district;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("app", appName);
            // The flags map onto request parameters. School and district both true send
            // include_district 1 and only_district 0; district alone sends 1 and 1.
            params.put("include_district",  ((districtNews) ? "1" : "0"));
            params.put("only_district", ((schoolNews) ? "0" : "1"));
            // Asks for at most 20 items and leaves out their content, since only the keys are
            // counted.
            params.put("limit", "20");
            params.put("nocontent", "1");

            JSONObject json = jParser.makeHttpRequest( PCoreSchoolProfile.apiUrl + "/api/newsfeed/", "GET", params);
            newsCountCombined = 0;
            if (json != null) {
                try {
                    int tweetcount = json.length();
                    // Uses the context given to the task, so the count reads the same preferences
                    // that the news loader updates.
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

                    // count the items newer than the last read one
                    for (int i = 0; i < notificationTimes.size(); i++) {
                        String msg_raw = json.getString(notificationTimes.get(i));
                        JSONObject msg = new JSONObject(msg_raw);
                        String channel = msg.optString("source", "");
                        // Keys are compared as text against the stored LastReadNews. An empty
                        // stored value counts every item, so with no read marker the count equals
                        // the number of keys returned.
                        if (notificationTimes.get(i).compareToIgnoreCase(lastUpdate) > 0)
                            newsCountCombined += 1;
                    }
                } catch (JSONException e) { } catch (Exception e) { }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            getActivity().runOnUiThread(new Runnable() { public void run() {
                // Redraws the list so its rows are rebuilt after the count changes.
                SidebarListAdapter adapter = (SidebarListAdapter) mDrawerList.getAdapter();
                adapter.notifyDataSetChanged();
            } });
        }
    }

	/**
	 * Resolves an image name from HTML to a drawable, looking first in the app's resources and
	 * then in the platform's. Unknown names return null.
	 */
	private class ImageGetter implements Html.ImageGetter {
		public Drawable getDrawable(String source) {
			int id;

			id = getResources().getIdentifier(source, "drawable",
					getActivity().getPackageName());

			if (id == 0) {
				id = getResources().getIdentifier(source, "drawable", "android");
			}

			if (id == 0) {
				return null;
			} else {
				Drawable d;
				d = getResources().getDrawable(id);
				// Bounds are set to the intrinsic size; a drawable without bounds would be drawn
				// at zero size.
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				return d;
			}
		}
	}

}
