/* Part of the OneSignal 3.x stand-in (see OneSignal.java): an incoming push. */
package com.onesignal;

public class OSNotificationReceivedResult {
    public OSNotificationPayload payload;
}
