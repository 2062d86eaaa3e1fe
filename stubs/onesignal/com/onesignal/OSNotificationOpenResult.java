/* Part of the OneSignal 3.x stand-in (see OneSignal.java): the result handed to the opened handler. */
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification = new OSNotification();
    public OSNotificationAction action = new OSNotificationAction();

    OSNotificationOpenResult(OSNotificationPayload payload) {
        notification.payload = payload;
    }
}
