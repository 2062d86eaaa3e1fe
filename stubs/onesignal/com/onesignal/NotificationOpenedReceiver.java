/* Part of the OneSignal 3.x stand-in (see OneSignal.java): receives the tap on a posted push. */
package com.onesignal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationOpenedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        JSONObject data = null;
        try {
            if (intent.getStringExtra("data") != null) {
                data = new JSONObject(intent.getStringExtra("data"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OneSignal.handleNotificationOpen(intent.getStringExtra("body"), data);
    }
}
