/* Part of the OneSignal 3.x stand-in (see OneSignal.java): a push message's text and data. */
package com.onesignal;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class OSNotificationPayload {
    public String body;
    public JSONObject additionalData;

    /** The push as the stand-in carries it: the extras "body" and "data" (a JSON object's text). */
    OSNotificationPayload(Intent intent) {
        body = intent.getStringExtra("body");
        try {
            if (intent.getStringExtra("data") != null) {
                additionalData = new JSONObject(intent.getStringExtra("data"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
