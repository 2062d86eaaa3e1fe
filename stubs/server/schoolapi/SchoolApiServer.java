/*
 * Stand-in for the school's API server (schoolinfo-api), which can't be reached from here. It
 * answers the endpoints the app calls on 127.0.0.1, computing each reply from the schools in
 * stubs/data/schoolapi.json and from the request: the school, channel, "since", "feed", "limit"
 * and channel codes. Dates in the data are days from today, so the calendar always covers today.
 */
package schoolapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class SchoolApiServer {
    /** The system property that points the app at a school API: both of its hosts. */
    public static final String PROPERTY = "schoolinfo.api";

    private static SchoolApiServer running;
    private final HttpServer server;
    private final JSONObject schools;
    /** "Now" for the news and posts, taken once, so a story keeps its time across requests. */
    private final long started = System.currentTimeMillis();

    private SchoolApiServer(JSONObject schools) throws Exception {
        this.schools = schools;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    /** Starts the server once per JVM on a free port and points the app at it. */
    public static synchronized SchoolApiServer start() throws Exception {
        if (running == null) {
            InputStream in = SchoolApiServer.class.getResourceAsStream("/schoolapi.json");
            running = new SchoolApiServer(new JSONObject(read(in)).getJSONObject("schools"));
            System.setProperty(PROPERTY, running.url());
        }
        return running;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A school's data, to change what the server answers for it. */
    public JSONObject school(String app) throws JSONException {
        return schools.getJSONObject(app);
    }

    private void handle(HttpExchange exchange) {
        try {
            Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath().replaceAll("^/api/|/$", "");
            String app = params.containsKey("app") ? params.get("app") : "";
            String part = "profile";
            if (app.endsWith(".DAILY") || app.endsWith(".WEEKLY")) {
                part = app.substring(app.lastIndexOf('.') + 1).toLowerCase();
                app = app.substring(0, app.lastIndexOf('.'));
            }
            JSONObject reply = null;
            if (schools.has(app)) {
                JSONObject school = schools.getJSONObject(app);
                synchronized (school) {
                    reply = reply(path, part, school, params);
                }
            }
            byte[] body = reply == null ? new byte[0] : reply.toString().getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            exchange.close();
        }
    }

    private JSONObject reply(String path, String part, JSONObject school, Map<String, String> params) throws Exception {
        switch (path) {
            case "schoolinfo":
                if ("weather".equals(params.get("infokey"))) {
                    return new JSONObject().put("weather", school.getJSONObject("profile").get("weather"));
                }
                return new JSONObject(school.optJSONObject(part) == null ? "{}" : school.getJSONObject(part).toString());
            case "calendarupdates_dist":
                return calendar(school.getJSONObject("calendar"), Long.parseLong(params.containsKey("since") ? params.get("since") : "0"));
            case "channelevents":
                return channelEvents(school.getJSONArray("channelevents"), params.get("channel"));
            case "courseinfo":
                JSONObject courses = new JSONObject();
                JSONArray list = school.getJSONArray("courses");
                for (int i = 0; i < list.length(); i++) {
                    courses.put(list.getJSONArray(i).getString(0), list.getJSONArray(i));
                }
                return courses;
            case "channels2":
                JSONObject channels = new JSONObject();
                JSONObject all = school.getJSONObject("channels");
                for (Iterator<String> names = all.keys(); names.hasNext(); ) {
                    String name = names.next();
                    channels.put(name, new JSONObject().put("description", all.getJSONObject(name).getString("description"))
                            .put("private", all.getJSONObject(name).getInt("private")));
                }
                return channels;
            case "channel_validate":
                return validate(school.getJSONObject("channels"), params.get("channel"), params.get("code"));
            case "newsfeed":
                return news(school.getJSONArray("news"), params);
            case "notifications_v8":
                return new JSONObject().put("notifications", school.getJSONArray("notifications"));
            case "tweets2":
                return tweets(school.getJSONArray("tweets"));
            default:
                return null;
        }
    }

    /**
     * One update a day from 30 days back to 60 ahead, keyed by its date as yyyyMMdd, newer than
     * "since". Weekdays take the day types of the cycle in turn, weekends are "WE", and the
     * overrides (by days from today) set a day's type or events. "updates" adds more by their own
     * numeric id: [days from today, day type].
     */
    private JSONObject calendar(JSONObject calendar, long since) throws JSONException {
        JSONArray cycle = calendar.getJSONArray("cycle");
        JSONObject overrides = calendar.getJSONObject("days");
        JSONObject updates = new JSONObject();
        for (int offset = -30; offset <= 60; offset++) {
            LocalDate day = LocalDate.now().plusDays(offset);
            long id = Long.parseLong(day.format(DateTimeFormatter.BASIC_ISO_DATE));
            if (id <= since) {
                continue;
            }
            String daytype;
            if (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY) {
                daytype = "WE";
            } else {
                // Weekdays counted from a Monday (1970-01-05), so each date keeps its day type.
                long days = day.toEpochDay() - 4;
                daytype = cycle.getString((int) ((days / 7 * 5 + days % 7) % cycle.length()));
            }
            String events = "";
            JSONObject override = overrides.optJSONObject(String.valueOf(offset));
            if (override != null) {
                daytype = override.optString("daytype", daytype);
                if (override.has("events")) {
                    events = new JSONObject().put("events", override.getJSONArray("events")).toString();
                }
            }
            updates.put(String.valueOf(id), new JSONArray().put(day.toString()).put(daytype).put("")
                    .put(events.isEmpty() ? "" : "EVENTLIST").put(events));
        }
        JSONObject numbered = calendar.optJSONObject("updates");
        for (Iterator<String> ids = numbered == null ? Collections.<String>emptyIterator() : numbered.keys(); ids.hasNext(); ) {
            String id = ids.next();
            if (Long.parseLong(id) > since) {
                updates.put(id, new JSONArray().put(LocalDate.now().plusDays(numbered.getJSONArray(id).getInt(0)).toString())
                        .put(numbered.getJSONArray(id).getString(1)).put("").put("").put(""));
            }
        }
        return updates;
    }

    private JSONObject channelEvents(JSONArray events, String channel) throws JSONException {
        JSONObject reply = new JSONObject();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            if (event.getString("channel").equals(channel)) {
                reply.put(event.getString("id"), new JSONArray().put(event.getString("id")).put(channel)
                        .put(LocalDate.now().plusDays(event.getInt("day")).toString()).put(event.getString("time")).put(event.getString("block"))
                        .put(event.getString("title")).put(event.optString("attachment")).put(event.optString("link")));
            }
        }
        return reply;
    }

    /** A private channel's code; with the channel "_SEARCH_", the channel that the code opens. */
    private JSONObject validate(JSONObject channels, String channel, String code) throws JSONException {
        for (Iterator<String> names = channels.keys(); names.hasNext(); ) {
            String name = names.next();
            JSONObject info = channels.getJSONObject(name);
            if ((name.equals(channel) || "_SEARCH_".equals(channel)) && info.has("code") && info.getString("code").equals(code)) {
                return new JSONObject().put("validated", "yes").put("channel", name);
            }
        }
        return new JSONObject().put("validated", "no").put("channel", "");
    }

    /**
     * Stories keyed by their time, the newest "limit" of them: a channel's with "feed", else the
     * school's, the district's with include_district=1, or the district's alone with only_district=1.
     */
    private JSONObject news(JSONArray stories, Map<String, String> params) throws JSONException {
        String feed = params.containsKey("feed") ? params.get("feed") : "";
        boolean district = "1".equals(params.get("include_district"));
        boolean onlyDistrict = "1".equals(params.get("only_district"));
        List<String> keys = new ArrayList<String>();
        Map<String, JSONObject> picked = new HashMap<String, JSONObject>();
        for (int i = 0; i < stories.length(); i++) {
            JSONObject story = stories.getJSONObject(i);
            boolean fromDistrict = story.optBoolean("district");
            boolean wanted = feed.length() > 0 ? feed.equals(story.optString("feed"))
                    : story.optString("feed").isEmpty() && (onlyDistrict ? fromDistrict : !fromDistrict || district);
            if (wanted) {
                Calendar time = Calendar.getInstance();
                time.setTimeInMillis(started);
                time.add(Calendar.MINUTE, -story.getInt("minutes_ago"));
                String key = format("yyyy-MM-dd HH:mm:ss", time);
                keys.add(key);
                picked.put(key, story);
            }
        }
        Collections.sort(keys, Collections.reverseOrder());
        int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : keys.size();
        JSONObject reply = new JSONObject();
        for (String key : keys.subList(0, Math.min(limit, keys.size()))) {
            JSONObject value = new JSONObject().put("source", picked.get(key).getString("source"));
            if (!"1".equals(params.get("nocontent"))) {
                value.put("content", picked.get(key).getString("content"));
            }
            reply.put(key, value.toString());
        }
        return reply;
    }

    /** Posts keyed by id, each [id, time (UTC), text, source, sourcename, posted, postedname, image, media]. */
    private JSONObject tweets(JSONArray posts) throws JSONException {
        JSONObject reply = new JSONObject();
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (int i = 0; i < posts.length(); i++) {
            JSONObject post = posts.getJSONObject(i);
            reply.put(post.getString("id"), new JSONArray().put(post.getString("id"))
                    .put(utc.format(started - post.getLong("minutes_ago") * 60000L))
                    .put(post.getString("text")).put(post.getString("source")).put(post.getString("sourcename"))
                    .put(post.getString("posted")).put(post.getString("postedname")).put(post.getString("image"))
                    .put(post.getJSONArray("media").toString()));
        }
        return reply;
    }

    private static String format(String pattern, Calendar day) {
        return new SimpleDateFormat(pattern).format(day.getTime());
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return params;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
