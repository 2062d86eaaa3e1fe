/*
 * Fetches weather data from the school-info API on a background thread and turns it into an HTML
 * page that is shown in a WebView. doInBackground requests the "weather" info key and builds
 * markup in one of two layouts, chosen by whether the "weather" object holds a "wunderground"
 * entry or a "darksky" entry; the second layout uses formatDarkSkyData for its hourly and daily
 * blocks. The markup is kept in the shared html field rather than returned as the task result, and
 * onPostExecute reads that field and loads it into the WebView. A JSON error stops the building,
 * and whatever was appended before it is still displayed. String values from the response are
 * HTML-escaped before insertion, while numbers are formatted directly.
 */
package ca.norrivan.agendacore;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AsyncTask whose String result is unused; the page travels from the background step to the UI
 * step through the html field.
 */
class LoadWeather extends AsyncTask<String, String, String> {

    /**
     * One parser instance per task, used for the single HTTP request in doInBackground.
     */
    JSONParser jParser = new JSONParser();
    Context context;
    WebView webView;
    /**
     * Needed only to post the WebView load onto the UI thread in onPostExecute.
     */
    Activity theActivity;
    /**
     * Written by doInBackground on the worker thread and read by onPostExecute afterwards; it
     * holds the finished page, a partial page after a JSON error, or an empty string.
     */
    String html;

    /**
     * Stores the views to fill. If wv is null the fetch still runs, but nothing is displayed.
     */
    public LoadWeather(Context ctx, WebView wv, Activity act) {
        context = ctx;
        webView = wv;
        theActivity = act;

    }

    /**
     * Before starting background thread
     */
    @Override
    protected void onPreExecute() {
        // Nothing is prepared before the background work; the WebView keeps its current content
        // until onPostExecute.
        super.onPreExecute();
    }

    /**
     * Fetches the weather info and builds the HTML to display
     */
    @Override
    protected String doInBackground(String... args) {
        // Reset on every run so that a failed or empty response leaves a blank page instead of
        // content from an earlier run.
        html = "";
        // Building Parameters
        HashMap<String, String> params = new HashMap<>();
        // The request identifies the app and asks only for the "weather" info key, sent as GET
        // parameters.
        params.put("app", SchoolAppView.appIdentifier);
        params.put("infokey", "weather");

        // getting JSON string from URL
        JSONObject json = jParser.makeHttpRequest(PCoreSchoolProfile.apiUrl + "/api/schoolinfo/", "GET", params);

        // A null response skips all building, so html stays empty and an empty page is loaded.
        if (json != null) {
            try {
                Log.d("All Updates: ", json.toString());

                if (json.has("weather")) {
                    // getString returns the value as text whether the server sent a nested object
                    // or a JSON-encoded string, so re-parsing it handles both forms.
                    JSONObject weatherData = new JSONObject(json.getString("weather"));
                    //Display weather forecast icons based on WUnderground icons
                    if (weatherData.has("wunderground")) {
                        // The "wunderground" text is parsed twice, once for the current conditions
                        // and once for the text forecast. Both "current" and "txt_forecast" must
                        // exist, or a JSONException ends the build with html still empty.
                        JSONObject weatherdata = new JSONObject((new JSONObject(weatherData.getString("wunderground"))).getJSONObject("current").toString());
                        JSONObject forecastdata = new JSONObject((new JSONObject(weatherData.getString("wunderground"))).getJSONObject("txt_forecast").toString());
                        //Check Wunderground API doc for icon prefix
                        String iconprefix = "";
                        // Assigned rather than appended, so the page starts with the city name and
                        // observation time.
                        html = "<span style='font-size: 1.5em; font-weight: 600;'>"
                                + TextUtils.htmlEncode(weatherdata.getJSONObject("observation_location").getString("city")) + "</span><br /><span style='font-size: 0.5em;'><em>"
                                + TextUtils.htmlEncode(weatherdata.getString("observation_time")) + "</em></span><br />";
                        html += "<div style='width: 120px; float: left;'><img src='https://mobileagenda.example/weathericons/" + iconprefix + TextUtils.htmlEncode(weatherdata.getString("icon")) + ".svg' style='width: 100%;' /></div>";
                        html += "<div style='font-size: 1.5em; margin-top: 10px;'><strong>" + TextUtils.htmlEncode(weatherdata.getString("weather")) + "</strong></div>";
                        html += "<div style='font-size: 2.5em; margin-bottom: 5px;'>" + TextUtils.htmlEncode(weatherdata.getString("temp_c")) + "</div>";
                        html += "<div style=''><strong>Feels like <span style='font-size: 2em;'>" + TextUtils.htmlEncode(weatherdata.getString("feelslike_c")) + "</span></strong></div><div style='clear: left; text-align: center;'>";
                        // getInt throws if the key is missing, and that aborts the rest of the
                        // page. A value of 0 simply omits the line.
                        if (weatherdata.getInt("precip_1hr_metric") > 0) {
                            html += "<strong>Precipitation next hour: " + TextUtils.htmlEncode(weatherdata.getString("precip_1hr_string")) + "</strong><br />";
                        }
                        if (weatherdata.getInt("precip_today_metric") > 0) {
                            html += "<span>Precipitation today: " + TextUtils.htmlEncode(weatherdata.getString("precip_today_string")) + "</span><br />";
                        }
                        if (weatherdata.getInt("UV") > 0) {
                            html += "<span>UV Index " + TextUtils.htmlEncode(weatherdata.getString("UV")) + "</span><br />";
                        }
                        // A non-zero speed prints the number and direction. Otherwise the
                        // provider's descriptive wind_string is shown instead.
                        if (weatherdata.getInt("wind_kph") > 0) {
                            String gusts = "";
                            // Gusts are added only when non-zero. For example, wind_kph 20 and
                            // wind_gust_kph 35 give "Winds 20 km/h from <dir>, with gusts up to 35
                            // km/h".
                            if (weatherdata.getInt("wind_gust_kph") > 0) {
                                gusts = ", with gusts up to " + TextUtils.htmlEncode(weatherdata.getString("wind_gust_kph")) + " km/h</span><br />";
                            }
                            html += "<span>Winds " + TextUtils.htmlEncode(weatherdata.getString("wind_kph")) + " km/h from " + TextUtils.htmlEncode(weatherdata.getString("wind_dir")) + gusts;
                        } else {
                            html += "<span>Winds " + TextUtils.htmlEncode(weatherdata.getString("wind_string")) + "</span><br />";
                        }
                        // Humidity and visibility are read unconditionally, so a response missing
                        // either key stops the page here.
                        html += "<span>Relative humidity " + TextUtils.htmlEncode(weatherdata.getString("relative_humidity")) + "</span><br />";
                        html += "<span>Visibility " + TextUtils.htmlEncode(weatherdata.getString("visibility_km")) + " km</span>";
                        html += "</div><h2>3 Day Forecast</h2><hr />";
                        // Each entry of forecastday becomes one icon-and-text row. An empty array
                        // leaves only the heading.
                        JSONArray forecast = forecastdata.getJSONArray("forecastday");
                        for (int i = 0; i < forecast.length(); i++) {
                            JSONObject fcast = forecast.getJSONObject(i);
                            html += "<div style='width: 80px; float: left; clear: left;'><img src='https://mobileagenda.example/weathericons/" + iconprefix + TextUtils.htmlEncode(fcast.getString("icon")) + ".svg' /></div>";
                            html += "<div style=''><span style='font-size: 1.2em;'><strong>" + TextUtils.htmlEncode(fcast.getString("title")) + "</strong></span><br />";
                            html += "<span>" + TextUtils.htmlEncode(fcast.getString("fcttext_metric")) + "</span><br />";
                            html += "<span>Chance of Precipitation: " + TextUtils.htmlEncode(fcast.getString("pop")) + "</span>%</div>";
                            html += "<div style='clear: both;'><hr /></div>";
                        }
                        String logo = "https://icons.wxug.com/logos/PNG/wundergroundLogo_4c_horz.png";
                        // The full-forecast link and the attribution link both come from the
                        // current-conditions object. They are escaped because they sit inside
                        // single-quoted href attributes.
                        html += "<br /><span><a href='" + TextUtils.htmlEncode(weatherdata.getString("forecast_url")) + "'>Tap here for full forecast</a></span><br /><br />";
                        html += "Powered by <a href='" + TextUtils.htmlEncode(weatherdata.getJSONObject("image").getString("link")) + "'>" + TextUtils.htmlEncode(weatherdata.getJSONObject("image").getString("title")) + "</a><br /><div style='text-align: center;'><a href='" + TextUtils.htmlEncode(weatherdata.getJSONObject("image").getString("link")) + "' style='text-decoration: none !important; border-bottom: none;'><img src='" + logo + "'  style='padding-top: 20px; padding-bottom: 20px; width: 80%; margin-left:auto; margin-right: auto;' /></a></div>";
                        html += "<br /><span style='font-size: 0.5em;'>Weather icons based on design by Jordan Sample, &copy; 2016, used under <a href='https://github.com/manifestinteractive/weather-underground-icons/blob/master/LICENSE'>MIT license</a></span><br /><br /><br />";
                    } else if (weatherData.has("darksky")) {
                        // The darksky sections default to empty objects and arrays so that absent
                        // sections fail the later length() checks and are skipped. "currently" is
                        // still required, because getLong("time") throws on an empty object.
                        JSONObject weatherdata = new JSONObject(weatherData.getString("darksky"));
                        JSONObject currentWeather = new JSONObject();
                        JSONObject hourlyWeather = new JSONObject();
                        JSONObject dailyWeather = new JSONObject();
                        JSONArray weatherWarnings = new JSONArray();
                        if (weatherdata.has("currently")) {
                            currentWeather = weatherdata.getJSONObject("currently");
                        }
                        if (weatherdata.has("hourly")) {
                            hourlyWeather = weatherdata.getJSONObject("hourly");
                        }
                        if (weatherdata.has("daily")) {
                            dailyWeather = weatherdata.getJSONObject("daily");
                        }
                        if (weatherdata.has("alerts")) {
                            weatherWarnings = weatherdata.getJSONArray("alerts");
                        }

                        //Check Wunderground API doc for icon prefix
                        String iconprefix = "";
                        // The API time is in seconds and Date expects milliseconds, so it is
                        // multiplied by 1000 as a long. For example, 1500000000 seconds becomes
                        // 1500000000000 ms.
                        Date updated_at = new Date(currentWeather.getLong("time") * 1000l);
                        // getInt truncates decimal readings toward zero, so 21.8 is shown as 21
                        // and -3.6 as -3.
                        int temp_c = currentWeather.getInt("temperature");
                        int temp_c_feels = currentWeather.getInt("apparentTemperature");
                        // Assigned rather than appended, so this branch starts fresh. The
                        // formatter uses the device's default locale and time zone.
                        html = "<span style='font-size: 0.7em;'><em>"
                                + (new SimpleDateFormat("EEEE, MMM d, yyyy h:mm a z")).format(updated_at) + "</em></span><br />";
                        html += "<div style='width: 120px; float: left;'><img src='https://mobileagenda.example/weathericons/" + iconprefix + TextUtils.htmlEncode(currentWeather.getString("icon")) + ".svg' style='width: 100%;' /></div>";
                        html += "<div style='font-size: 1.5em; margin-top: 10px;'><strong>" + TextUtils.htmlEncode(currentWeather.getString("summary")) + "</strong></div>";
                        html += "<div style='font-size: 2.5em; margin-bottom: 5px;'>" + String.valueOf(temp_c) + "</div>";
                        html += "<div style=''><strong>Feels like <span style='font-size: 2em;'>" + String.valueOf(temp_c_feels) + "</span></strong></div><div style='clear: left; text-align: center;'>";
                        html += "<div style='clear: left; text-align: center; font-size: 0.8em;'>";
                        // The probability is a 0–1 fraction shown as a percentage by multiplying
                        // by 100, so 0.4 gives "40.0%". A value of 0 omits the line.
                        if (currentWeather.getDouble("precipProbability") > 0.0) {
                            html += "<strong>Chance of Precipitation " + String.valueOf(currentWeather.getDouble("precipProbability") * 100.0) + "%</strong><br />";
                        }
                        // The check uses getInt, so speeds below 1 truncate to 0 and the wind line
                        // is dropped, while the printed value keeps one decimal place.
                        if (currentWeather.getInt("windSpeed") > 0) {
                            String gusts = "</span><br />";
                            // has() is checked first because windGust may be absent. A missing or
                            // zero gust just closes the span.
                            if (currentWeather.has("windGust") && currentWeather.getDouble("windGust") > 0.0) {
                                gusts = ", with gusts up to " + String.format("%.1f", currentWeather.getDouble("windGust")) + " km/h</span><br />";
                            }
                            String direction = "";
                            html += "<span>Winds " + String.format("%.1f", currentWeather.getDouble("windSpeed")) + " km/h " + direction + gusts;
                        }

                        if (currentWeather.has("uvIndex")) {
                            html += "<span>UV Index " + String.valueOf(currentWeather.getInt("uvIndex")) + "</span><br />";
                        }
                        // Cloud cover and humidity are fractions scaled to whole percentages, so
                        // 0.876 prints as "88 %". Each line is optional.
                        if (currentWeather.has("cloudCover")) {
                            html += "<span>Cloud cover " + String.format("%.0f", currentWeather.getDouble("cloudCover") * 100.0) + " %</span><br />";
                        }
                        if (currentWeather.has("humidity")) {
                            html += "<span>Relative humidity " + String.format("%.0f", currentWeather.getDouble("humidity") * 100.0) + " %</span><br />";
                        }
                        if (currentWeather.has("visibility")) {
                            html += "<span>Visibility " + String.format("%.0f", currentWeather.getDouble("visibility")) + " km</span></div>";
                        }
                        html += "</div>";
                        // length() counts keys, so the hourly block appears only when an "hourly"
                        // object was present. The ids used in the onclick scripts must match the
                        // div ids, and the hourly and daily blocks use separate ids so their
                        // toggles don't collide.
                        if (hourlyWeather.length() > 0) {
                            // The two buttons swap visibility, and the forecast div starts hidden
                            // with display none until "Show" is tapped.
                            html += "<div id='showhr' style='width: 100%; background-color: rgba(120,120,120,0.3); text-align: center;border: 1px #888888 solid; border-radius: 4px; margin-top: 10px;' onclick='document.getElementById(\"hourly\").style.display=\"inline-block\";document.getElementById(\"hidehr\").style.display=\"inline-block\";document.getElementById(\"showhr\").style.display=\"none\";'>Show 48-hour Forecast</div>" +
                                    "<div id='hidehr' style='width: 100%; background-color: rgba(120,120,120,0.3); text-align: center;border: 1px #888888 solid; border-radius: 4px; margin-top: 10px; display: none;' onclick='document.getElementById(\"hourly\").style.display=\"none\";document.getElementById(\"showhr\").style.display=\"inline-block\";document.getElementById(\"hidehr\").style.display=\"none\";'>Hide 48-hour Forecast</div>" +
                                    "<div id='hourly' style='display: none;'>";
                            // Passing true makes each hourly entry show the weekday and clock time
                            // instead of just the weekday.
                            html += formatDarkSkyData(hourlyWeather, true);
                            html+="</div>";
                        }
                        if (dailyWeather.length() > 0) {
                            html += "<div id='showd' style='width: 100%; background-color: rgba(120,120,120,0.3); text-align: center;border: 1px #888888 solid; border-radius: 4px; margin-top: 10px;' onclick='document.getElementById(\"daily\").style.display=\"inline-block\";document.getElementById(\"hided\").style.display=\"inline-block\";document.getElementById(\"showd\").style.display=\"none\";'>Show 7-day Forecast</div>" +
                                    "<div id='hided' style='width: 100%; background-color: rgba(120,120,120,0.3); text-align: center;border: 1px #888888 solid; border-radius: 4px; margin-top: 10px; display: none;' onclick='document.getElementById(\"daily\").style.display=\"none\";document.getElementById(\"showd\").style.display=\"inline-block\";document.getElementById(\"hided\").style.display=\"none\";'>Hide 7-day Forecast</div>" +
                                    "<div id='daily' style='display: none;'>";
                            // Passing false labels each daily entry with the weekday only.
                            html += formatDarkSkyData(dailyWeather, false);
                            html+="</div>";
                        }
                        if (weatherWarnings.length() > 0) {
                            // Each alert becomes its own red box with title, issue time,
                            // description and link. Any missing key throws and ends the page at
                            // that alert.
                            for (int i = 0; i < weatherWarnings.length(); i++) {
                                JSONObject alert = weatherWarnings.getJSONObject(i);
                                html += "<div style='background-color: rgba(255,0,0,0.3); border-radius: 4px; border: 1px #ff0000 solid; margin-top: 10px;'><div style='width: 100%; background-color: rgba(255,0,0,0.5); text-align: center;'>" + TextUtils.htmlEncode(alert.getString("title")) +
                                        "</div><div style='font-size: 0.7em; font-weight: 600; text-align: center;'>";
                                // DateFormat.format accepts a Number as epoch milliseconds, so the
                                // seconds value is scaled by 1000 and passed directly without
                                // building a Date.
                                html += (new SimpleDateFormat("EEEE, MMM d, yyyy h:mm a z")).format((alert.getLong("time")) * 1000l) + "</div>" +
                                        "<br /><div style='padding: 4px; font-size: 0.8em;'>" + TextUtils.htmlEncode(alert.getString("description")) + "</div>" +
                                        "<a href='" + TextUtils.htmlEncode(alert.getString("uri")) + "' style='font-size: 0.6em;'>" + TextUtils.htmlEncode(alert.getString("uri")) + "</a><br /></div>";
                            }
                        }
                        html += "<br /><strong><a href='https://darksky.net/poweredby/'>Powered by Dark Sky</a><br />";
                        html += "<br /><span style='font-size: 0.5em;'>Weather icons based on design by Jordan Sample, &copy; 2016, used under <a href='https://github.com/manifestinteractive/weather-underground-icons/blob/master/LICENSE'>MIT license</a></span><br /><br /><br /><br /><br />";

                    }
                }
            } catch (JSONException e) {
                // Both handlers only log. Everything appended to html before the failure stays and
                // is still shown by onPostExecute.
                Log.e("LoadWeather", "JSON exception "+e.toString());
            } catch (Exception e) {
                Log.e("LoadWeather", "Unknown exception "+e.toString());
            }
        }
        // The result is deliberately empty; onPostExecute reads the html field instead of its
        // parameter.
        return null;
    }

    /**
     * AsyncTask calls this on the UI thread after doInBackground returns, so it runs after html
     * has been fully built or abandoned.
     */
    @Override
    protected void onPostExecute(String file_url) {
        //load HTML into webview
        if (webView != null) {
            // runOnUiThread runs the Runnable immediately when already on the UI thread and posts
            // it otherwise, so the WebView is touched only from that thread.
            theActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null base URL is workable because every image and link in the page uses an
                    // absolute URL. The encoding is declared as UTF-8 so non-ASCII summaries
                    // render correctly.
                    webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                }
            });
        }
    }

    /**
     * Builds the markup for one darksky "hourly" or "daily" block and returns it to doInBackground
     * for inclusion in the page. The block-level icon and summary are optional, while the "data"
     * array is required; if it is missing, the result holds only the header. showTime picks the
     * label format for each entry.
     */
    String formatDarkSkyData(JSONObject data, boolean showTime) {
        //Check Wunderground API doc for icon prefix
        String iconprefix = "";
        String html = "";
        try {
            if (data.has("icon")) {
                html += "<div style='width: 100px; float: left;'><img src='https://mobileagenda.example/weathericons/" + iconprefix + TextUtils.htmlEncode(data.getString("icon")) + ".svg' style='width: 100%;' /></div>";
            }
            if (data.has("summary")) {
                html += "<strong>Summary</strong><br />" + TextUtils.htmlEncode(data.getString("summary")) + "<hr />";
            }
            // getJSONArray throws when "data" is absent, which jumps to the catch and returns the
            // icon and summary already built.
            JSONArray forecast = data.getJSONArray("data");
            for (int i = 0; i < forecast.length(); i++) {
                JSONObject forecastPoint = forecast.getJSONObject(i);
                // Each data point opens its own div that clears the floated icon of the previous
                // entry and is closed at the end of the loop body.
                html += "<div style='font-size: 0.8em; clear: left;'>";
                Date ftime = new Date(forecastPoint.getLong("time") * 1000l);
                // 999 marks a value missing from the data point
                int temp_c = 999;
                int temp_c_min = 999;
                int temp_c_max = 999;
                int temp_c_feels = 999;
                if (forecastPoint.has("temperature")) {
                    temp_c = forecastPoint.getInt("temperature");
                }
                if (forecastPoint.has("temperatureMin")) {
                    temp_c_min = forecastPoint.getInt("temperatureMin");
                }
                if (forecastPoint.has("temperatureMax")) {
                    temp_c_max = forecastPoint.getInt("temperatureMax");
                }
                if (forecastPoint.has("apparentTemperature")) {
                    temp_c_feels = forecastPoint.getInt("apparentTemperature");
                }
                if (forecastPoint.has("icon")) {
                    html += "<div style='width: 60px; float: left; margin-right: 4px;'><img src='https://mobileagenda.example/weathericons/" + iconprefix + TextUtils.htmlEncode(forecastPoint.getString("icon")) + ".svg' style='width: 100%;' /></div>";
                }
                if (forecastPoint.has("summary")) {
                    // The label is written only when the point has a summary. For example, an
                    // hourly point at 3 pm on a Monday gives "Monday 3:00 PM", and a daily point
                    // gives "Monday".
                    String fstring = (new SimpleDateFormat("EEEE")).format(ftime);
                    if(showTime) {
                        fstring = (new SimpleDateFormat("EEEE h:mm a")).format(ftime);
                    }
                    html += "<strong>" + fstring + "</strong><br />"
                            + TextUtils.htmlEncode(forecastPoint.getString("summary")) + "<br />";
                }
                // Hourly points usually carry "temperature", while daily points carry
                // "temperatureMin" and "temperatureMax", so each kind of point prints only the
                // lines it has data for.
                if (temp_c < 999) {
                    html += String.format("<strong>%d&deg;C</strong>", temp_c);
                    if (temp_c_feels < 999) {
                        html += String.format(", feels like %d", temp_c_feels);
                    }
                    html += "<br />";
                }
                // The low is appended only after a high, so a point with only a minimum shows no
                // range line.
                if (temp_c_max < 999) {
                    html += String.format("High <strong>%d&deg;C</strong>", temp_c_max);
                    if (temp_c_min < 999) {
                        html += String.format(", Low <strong>%d&deg;C</strong>", temp_c_min);
                    }
                    html += "<br />";
                }
                html += "<div style='clear: left; font-size: 0.8em;'>";
                // getDouble throws if precipProbability is missing, which ends the loop and
                // returns the entries built so far.
                if (forecastPoint.getDouble("precipProbability") > 0.0) {
                    html += "<strong>Chance of Precipitation " + String.valueOf(forecastPoint.getDouble("precipProbability") * 100.0) + "%</strong>. ";
                }
                if (forecastPoint.getInt("windSpeed") > 0) {
                    String gusts = "</span>. ";
                    // Unlike the current-conditions block, this checks the gust with getInt, so a
                    // gust of 0.7 counts as 0 and is left out.
                    if (forecastPoint.has("windGust") && forecastPoint.getInt("windGust") > 0) {
                        gusts = ", with gusts up to " + String.format("%.1f", forecastPoint.getDouble("windGust")) + " km/h</span>. ";
                    }
                    String direction = "";
                    html += "<span>Winds " + String.format("%.1f", forecastPoint.getDouble("windSpeed")) + " km/h " + direction + gusts;
                }
                if (forecastPoint.has("uvIndex")) {
                    html += "<span>UV Index " + String.valueOf(forecastPoint.getInt("uvIndex")) + "</span>. ";
                }
                // Cloud cover is a 0–1 fraction scaled to a whole percent, so 0.43 prints as "43
                // %".
                if (forecastPoint.has("cloudCover")) {
                    html += "<span>Cloud cover " + String.format("%.0f", forecastPoint.getDouble("cloudCover") * 100.0) + " %</span>. ";
                }
                if (forecastPoint.has("humidity")) {
                    html += "<span>Relative humidity " + String.format("%.0f", forecastPoint.getDouble("humidity") * 100.0) + " %</span>. ";
                }
                if (forecastPoint.has("visibility")) {
                    // Visibility is printed rounded to whole kilometres.
                    html += "<span>Visibility " + String.format("%.0f", forecastPoint.getDouble("visibility")) + " km</span>. ";
                }
                // Closes the details div and the per-entry div opened at the start of the loop,
                // with a rule between entries.
                html += "</div><hr /></div>";
            }
        } catch(JSONException e) {
            // return whatever was built before the bad entry
        }
        // Because html is a local variable, a failed parse here affects only this block. The
        // caller still appends its closing div after it.
        return html;
    }
}
