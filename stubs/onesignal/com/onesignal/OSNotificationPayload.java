/* Part of the OneSignal 3.x stand-in (see OneSignal.java): a push message's text and data. */
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    public String body;
    public JSONObject additionalData;

    OSNotificationPayload(String body, JSONObject additionalData) {
        this.body = body;
        this.additionalData = additionalData;
    }
}
