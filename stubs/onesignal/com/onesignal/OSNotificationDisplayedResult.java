/* Part of the OneSignal 3.x stand-in (see OneSignal.java): where a push was posted. */
package com.onesignal;

public class OSNotificationDisplayedResult {
    public int androidNotificationId;
}
