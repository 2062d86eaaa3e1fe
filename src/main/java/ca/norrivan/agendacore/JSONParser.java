/*
 * Builds a URL-encoded query from the params, then opens a connection with a 15 s connect timeout
 * and a 30 s read timeout. It reads the whole body into memory and parses it as UTF-8 JSON. Any
 * failure along the way, from a network error to a reply that is not a JSON object, is caught and
 * turned into null. The connection is disconnected in every case.
 */
package ca.norrivan.agendacore;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends a request to the school's API and parses the reply as one JSON object.
 */
public class JSONParser {

    /** Returns the reply's JSON object, or null when the request or the parse fails. */
    public JSONObject makeHttpRequest(String url, String method, HashMap<String, String> params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                // Keys and values are percent-encoded, and a null value is sent as empty: {id=7,
                // q=null} becomes id=7&q=, with the pairs in the map's iteration order.
                query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
            }
            // Every caller sends GET, so the params always go in the query string.
            connection = (HttpURLConnection) new URL(query.length() > 0 ? url + "?" + query : url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads in 8 KB chunks until read reports no more bytes, collecting the whole reply
            // before parsing.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return new JSONObject(body.toString("UTF-8"));
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
