/*
 * Fetches the app's notifications off the UI thread, filters them by channel and renders them as
 * HTML feed blocks in a WebView. doInBackground shows a spinner and sends a GET with the app name,
 * plus the user id when OneSignal reports a registration. It keeps the raw response in
 * notificationJSON and filters it according to the ShowAllNotifications setting.
 * processNotificationJson can be called again later on the stored response to refilter by the
 * saved channel list or by one channel, after which show() displays the result, while
 * showWorking() displays a placeholder. onPostExecute caches the HTML under NotificationsCache,
 * loads it and clears OneSignal notifications.
 */
package ca.norrivan.agendacore;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.webkit.WebView;

import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LoadNotifications extends AsyncTask<String, String, String> {

    JSONParser jParser = new JSONParser();
    /**
     * Holds the last response so later refiltering needs no new request; it stays null until a
     * request succeeds.
     */
    JSONObject notificationJSON;
    ProgressDialog progress;
    /**
     * null means nothing to cache or display; "" means a response arrived but no notification
     * passed the filter.
     */
    String notificationContent;
    WebView webView;
    Context context;
    ArrayList<HashMap<String, String>> notificationList;
    ArrayList<String> mSelectedChannels;
    Activity theActivity;

    public LoadNotifications(Context ctx, WebView wv, Activity act) {
        context = ctx;
        webView = wv;
        theActivity = act;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Shows the progress dialog and loads the notifications
     */
    protected String doInBackground(String... args) {
        // The dialog must be shown on the UI thread; any failure while showing it is only logged,
        // and loading continues.
        theActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (progress == null) {
                        progress = new ProgressDialog(context);
                        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    }
                    // ProgressDialog.show returns a new dialog, and that new dialog replaces the
                    // field so onPostExecute dismisses the one that is visible.
                    progress = ProgressDialog.show(context, context.getResources().getString(R.string.str_retrieving), "", false);
                } catch (Exception e) {
                    Log.e("LoadNotifications", e.getMessage());
                }
            }
        });

        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("app", PCoreSchoolProfile.sharedSchoolProfile().appName);

        OneSignal.idsAvailable( new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                Log.d("debug", "User:" + userId);
                // params is final so the callback can add the user id, and it does so only when a
                // registration id exists.
                if (registrationId != null)
                    params.put("userid", userId);
            }
        });

        // getting JSON string from URL
        notificationJSON = jParser.makeHttpRequest(PCoreSchoolProfile.apiUrl + "/api/notifications_v8/", "GET", params);

        // When the request returns nothing, notificationContent is null (the filter's first
        // selection may have set it meanwhile), and onPostExecute keeps the cache and the page.
        if (notificationJSON == null) {
            notificationContent = null;
        } else {

            // read the filter setting: all channels once the user turned it on
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Defaults to false, so until the user turns the setting on, only notifications on
            // selected channels are shown.
            Boolean showAllNotifications = preferences.getBoolean("ShowAllNotifications", false);

            // process the channels for filtering
            processNotificationJson(showAllNotifications);

        }

        return null;
    }

    /**
     * Filters against the saved channel list, with no specific channel.
     */
    public void processNotificationJson(Boolean showAll) {
        processNotificationJson(showAll, true,"");
    }

    /**
     * Filtering rules: a notification with a channel passes if showAll is set, or if its channel
     * is in the saved list when includeChannels is true, or if it equals specificChannel
     * otherwise; a notification without a channel passes only when specificChannel is empty.
     */
    public void processNotificationJson(Boolean showAll, Boolean includeChannels, String specificChannel)
    {
        try {
            // build list of selected channels - first, convert string to array list and strip away spaces
            mSelectedChannels = new ArrayList<String>();
            // Get SharedPrefs
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(theActivity);
            // The setting is a bracketed, comma-separated list; "[Sports, Band, Sports]" yields
            // Sports and Band after trimming and de-duplicating.
            String selChannels = preferences.getString("Channels", "[]");

            // For the default "[]", the inner text is "", and split returns one empty item, which
            // the length check below skips.
            String[] temp = selChannels.substring(1,selChannels.length()-1).split(",");
            for (int i = 0; i < temp.length; ++i) {
                String chan = temp[i].trim();
                if (chan.length()>0) {
                    boolean containsItem = mSelectedChannels.contains(chan);
                    if (!containsItem) {
                        mSelectedChannels.add(chan);
                    }
                }
            }

            // Notifications content is empty on initialization
            notificationContent = "";

            // Guards calls made before a response has arrived; in that case the content stays "".
            if (notificationJSON != null) {
                // json array is ready with data - now we populate everything.
                JSONArray notifications = notificationJSON.getJSONArray("notifications");
                // loop through the notifications
                for(int i = 0; i < notifications.length(); i++) {
                    JSONObject msg_info = notifications.getJSONObject(i);
                    // Get notification
                    String msg = msg_info.getString("message");
                    // get links into view
                    final Spannable sp = new SpannableString(Html.fromHtml(msg));
                    // Turns URLs, email addresses and phone numbers in the message text into links
                    // before it is converted back to HTML.
                    Linkify.addLinks(sp, Linkify.ALL);
                    final String newMsg = Html.toHtml(sp);

                    Boolean showIt = false;
                    String channel = msg_info.getString("channel");
                    if (!channel.isEmpty()) {
                        String src = "<span class='highlight'>" + TextUtils.htmlEncode(channel) + "</span>";
                        if (showAll)
                            showIt = true;
                        else {
                            if (includeChannels) {
                                for (String aChannel : mSelectedChannels) {
                                    // compare selected channels to this notification's channel

                                    if (channel.equals(aChannel))
                                        showIt = true;
                                }
                            } else {
                                // Example with includeChannels false and specificChannel Band: a
                                // Band notification is shown, while Sports and no-channel
                                // notifications are hidden.
                                if (!specificChannel.isEmpty()) {
                                    if (channel.equals(specificChannel))
                                        showIt = true;
                                }
                            }
                        }
                        if (showIt)
                            notificationContent += PCoreSchoolProfile.htmlFeedBlock("feedblock", "file:///android_asset/notification_3x.png", TextUtils.htmlEncode(msg_info.getString("sent")), src, newMsg, "", "", "");
                    } else {
                        // no channel, show it all the time if there is no specific channel
                        if (specificChannel.isEmpty())
                            notificationContent += PCoreSchoolProfile.htmlFeedBlock("feedblock", "file:///android_asset/notification_3x.png", TextUtils.htmlEncode(msg_info.getString("sent")), "&nbsp;", newMsg, "", "", "");
                    }
                }
            }
        } catch ( JSONException e) {
            // Any parse error replaces the whole page with the localized error message instead of
            // a partial list.
            notificationContent = theActivity.getResources().getString(R.string.str_ErrorRetrievingNotifications);
        }
    }

    /**
     * Touches the WebView, so call it on the UI thread, normally after processNotificationJson has
     * rebuilt the content.
     */
    public void show() {
        webView.setBackgroundColor(AppSettings.sharedSettings().isDarkModeOn() ? Color.BLACK : Color.WHITE);
        webView.loadDataWithBaseURL("file:///android_asset", AppSettings.sharedSettings().wrapHTML(notificationContent), "text/html", "utf-8",null);
        // Returns to the top so a shorter filtered list is not shown scrolled past its end.
        webView.scrollTo(0,0);
    }

    public void showWorking() {
        webView.setBackgroundColor(AppSettings.sharedSettings().isDarkModeOn() ? Color.BLACK : Color.WHITE);
        webView.loadDataWithBaseURL("file:///android_asset", AppSettings.sharedSettings().wrapHTML("Filtering..."), "text/html", "utf-8",null);
        webView.scrollTo(0,0);
    }

    /**
     * After completing background task
     * Dismiss the progress dialog **
     *  *
     */
    protected void onPostExecute(String file_url) {
        // hide dialog, cache and show the notifications
        if (theActivity!=null) {
            theActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // isShowing avoids dismissing a dialog that is already gone or was never
                    // shown.
                    if (progress != null && progress.isShowing())
                        progress.dismiss();

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SchoolAppView.appContext);
                    Boolean showAll = preferences.getBoolean("ShowAllNotifications", true);
                    // When the request returned nothing, content is null, so the old cache and the
                    // page currently shown are kept.
                    if (notificationContent != null) preferences.edit().putString("NotificationsCache", notificationContent).apply();
                    if (webView != null && notificationContent != null) {
                        webView.setBackgroundColor(AppSettings.sharedSettings().isDarkModeOn() ? Color.BLACK : Color.WHITE);
                        webView.loadDataWithBaseURL("file:///android_asset", AppSettings.sharedSettings().wrapHTML(notificationContent), "text/html", "utf-8", null);
                    }
                    // Clears notifications posted by OneSignal, since their content is now shown
                    // in the view.
                    OneSignal.clearOneSignalNotifications();
                }
            });
        }

    }
}
