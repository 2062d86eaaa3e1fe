/* Part of the OneSignal 3.x stand-in (see OneSignal.java): the result handed to the opened handler. */
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationOpenResult {
    public OSNotification notification = new OSNotification();
    public OSNotificationAction action = new OSNotificationAction();

    OSNotificationOpenResult(String body, JSONObject additionalData) {
        notification.payload = new OSNotificationPayload(body, additionalData);
    }
}
