/*
 * Fetches the app's news feed off the UI thread and renders it as HTML in a WebView.
 * doInBackground shows a spinner through the activity's UI thread, builds query parameters from
 * the school and district flags and the channel, and makes a GET request. It then turns each story
 * into a feed block, newest key first, and records the greatest story key seen under LastReadNews.
 * Every path ends with a News Archive link, so newsContent is never left empty. onPostExecute
 * dismisses the spinner, caches the HTML under NewsCache and loads it into the WebView.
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
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LoadNews extends AsyncTask<String, String, String> {

    JSONParser jParser = new JSONParser();
    ProgressDialog progress;
    WebView webView;
    boolean schoolNews;
    boolean districtNews;
    String channel;
    Context context;
    boolean includeChannels = true;
    Activity theActivity;
    String newsLink="";
    String newsContent;
    int newsCountCombined;

    /**
     * ic is unboxed into includeChannels, so passing null throws a NullPointerException here.
     */
    public LoadNews(Context ctx, boolean school, boolean district, String ch, Boolean ic, WebView wv, Activity act) {
        context = ctx;
        schoolNews = school;
        districtNews = district;
        webView = wv;
        theActivity = act;
        channel=ch;
        includeChannels=ic;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Shows the progress dialog and loads the news feed
     * */
    protected String doInBackground(String... args) {

        // doInBackground runs on a worker thread, so the dialog has to be created and shown on the
        // activity's UI thread.
        theActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (progress==null) {
                    progress = new ProgressDialog(context);
                }
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                if(progress!=null)
                    progress = ProgressDialog.show(context, "Retrieving...","", false);
            }
        });

        final HashMap<String,String> params = new HashMap<String, String>();
        params.put("app", PCoreSchoolProfile.sharedSchoolProfile().appName);
        // The two flags map to opposite-sense parameters; for example school=true and
        // district=false send include_district=0 and only_district=0.
        if (districtNews) {
            params.put("include_district", "1");
        }
        else {
            params.put("include_district", "0");
        }
        if (schoolNews) {
            params.put("only_district", "0");
        }
        else {
            params.put("only_district", "1");
        }
        params.put("limit", "20");

        // params is final so this callback can add to it; userid is sent only when OneSignal
        // reports a registration id and includeChannels is true.
        OneSignal.idsAvailable( new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                Log.d("debug", "User:" + userId);
                if (registrationId != null && includeChannels)
                    params.put("userid", userId);
                }
            });

        // A null channel is sent as an empty feed parameter rather than being left out.
        if (channel!=null)
            params.put("feed", channel);
        else
            params.put("feed", "");
        // getting JSON string from URL
        JSONObject json = jParser.makeHttpRequest(PCoreSchoolProfile.apiUrl + "/api/newsfeed/","GET", params);

        // The field starts as null, so it is normalised to "" before the length check in the
        // no-response branch below.
        if (newsContent==null) newsContent="";

        // build the news html and remember the most recent story time in the settings
        if (json != null) {
            try {
                newsContent="";
                // Get SharedPrefs
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                // With the "" default, any non-empty story key compares greater, so the first read
                // always records a key.
                String lastUpdate = preferences.getString("LastReadNews","");
                // get the number of items
                int counter=json.length();
                // The response object's keys are the story keys, and each value is itself a JSON
                // object encoded as a string.
                JSONArray rawTimes = json.names();
                ArrayList<String> notificationTimes = new ArrayList<String>();
                for (int i=0;i<rawTimes.length();i++)
                    notificationTimes.add(rawTimes.getString(i));
                // Ascending string sort followed by reverse gives descending order; keys c, a, b
                // become c, b, a.
                Collections.sort(notificationTimes);
                Collections.reverse(notificationTimes);
                String msg_raw;
                // loop through all items in the {json} array, newest first
                for(int i = 0; i < notificationTimes.size(); i++) {
                    // each item is a JSON object stored as a string
                    msg_raw = json.getString(notificationTimes.get(i));
                    JSONObject msg = new JSONObject(msg_raw);

                    String src = msg.optString("source","");
                    String content = Html.toHtml(Html.fromHtml(msg.optString("content","")));

                    // The source is HTML-encoded. An empty source becomes &nbsp; so the block's
                    // source slot is never empty.
                    if (!src.isEmpty())
                        src = "<div class='highlight'>" + TextUtils.htmlEncode(src) + "</div>";
                    else
                        src = "&nbsp;";

                    // The header is the first ten characters of the key; a shorter key throws
                    // StringIndexOutOfBoundsException, which the generic catch below handles.
                    String header1 = TextUtils.htmlEncode(notificationTimes.get(i).substring(0,10));
                    //And append them as an item in html to news content
                    newsContent+=PCoreSchoolProfile.htmlFeedBlock("feedblock", "file:///android_asset/iconnews_3x.png", header1, src, content, "", TextUtils.htmlEncode(notificationTimes.get(i)), "");
                    // finally, check to see if this story is more recent than the last time it was read
                    if (notificationTimes.get(i).compareToIgnoreCase(lastUpdate) > 0) {
                        // Because keys arrive in descending order, only the first key above the
                        // stored mark can pass this test, so the preference is written at most
                        // once per run.
                        lastUpdate = notificationTimes.get(i);
                        preferences.edit().putString("LastReadNews", lastUpdate).commit();
                    }
                }
                // The archive link goes after all story blocks; newsLink defaults to "" and adds
                // nothing unless set.
                newsContent+=newsLink+"<hr /><a href=\"" + PCoreSchoolProfile.apiUrl + "/webui/dailynews/?app=" + PCoreSchoolProfile.sharedSchoolProfile().appName + "\">News Archive</a>";
            } catch (JSONException e) {
                // A parse failure discards any blocks already built and leaves only the archive
                // link.
                newsContent="";
                newsContent+=newsLink+"<hr /><a href=\"" + PCoreSchoolProfile.apiUrl + "/webui/dailynews/?app=" + PCoreSchoolProfile.sharedSchoolProfile().appName + "\">News Archive</a>";
            } catch (Exception e) {
                newsContent="";
                newsContent+=newsLink+"<hr /><a href=\"" + PCoreSchoolProfile.apiUrl + "/webui/dailynews/?app=" + PCoreSchoolProfile.sharedSchoolProfile().appName + "\">News Archive</a>";
                Log.e("Load News","Unknown exception " + e.toString());
            }
        } else {
            // With no response, existing content is kept and only empty content is replaced by the
            // archive link.
            if (newsContent.length()<=0)
                newsContent=newsLink+"<hr /><a href=\"" + PCoreSchoolProfile.apiUrl + "/webui/dailynews/?app=" + PCoreSchoolProfile.sharedSchoolProfile().appName + "\">News Archive</a>";
        }

        return null;
    }

    /**
     * After completing background task
     * Dismiss the progress dialog **
     * **/
    protected void onPostExecute(String file_url) {
        // hide dialog, cache and show the news

        theActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (progress!=null)
                    progress.dismiss();

                // Only non-empty content is cached, so a failed load does not overwrite an earlier
                // NewsCache with nothing.
                if (newsContent!=null && !newsContent.equals(R.string.str_NoNewsFound) && newsContent.length()>0)
                {
                    SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                    preferences.edit().putString("NewsCache",newsContent).apply();
                }
                webView.setBackgroundColor(AppSettings.sharedSettings().isDarkModeOn() ? Color.BLACK : Color.WHITE);
                webView.loadDataWithBaseURL("file:///android_asset", AppSettings.sharedSettings().wrapHTML(newsContent), "text/html", "utf-8",null);

            }
        });
    }

}
