/* Part of the OneSignal 3.x stand-in (see OneSignal.java): receives the tap on a posted push. */
package com.onesignal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationOpenedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        OneSignal.handleNotificationOpen(new OSNotificationPayload(intent));
    }
}
