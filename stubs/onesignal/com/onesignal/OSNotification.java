/* Part of the OneSignal 3.x stand-in (see OneSignal.java). */
package com.onesignal;

public class OSNotification {
    public OSNotificationPayload payload;
}
