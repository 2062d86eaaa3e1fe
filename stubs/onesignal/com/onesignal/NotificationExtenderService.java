/*
 * Part of the OneSignal 3.x stand-in (see OneSignal.java). A push arrives as an Intent with the
 * extras "body" and, optionally, "data" (a JSON object's text); the subclass decides whether it
 * is posted, and a tap on the posted notification reaches OneSignal's opened handler.
 */
package com.onesignal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public abstract class NotificationExtenderService extends Service {
    public static class OverrideSettings {
        public Integer androidNotificationId;
    }

    private static int nextId = 1;
    private OSNotificationReceivedResult current;
    private boolean displayed;

    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

    /**
     * Any non-null Intent is handled as a push in this stub, while OneSignal builds the received
     * result from its own push payload.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            current = new OSNotificationReceivedResult();
            current.payload = new OSNotificationPayload(intent);
            displayed = false;
            if (!onNotificationProcessing(current) && !displayed) {
                displayNotification(new OverrideSettings());
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    protected OSNotificationDisplayedResult displayNotification(OverrideSettings overrideSettings) {
        OSNotificationDisplayedResult result = new OSNotificationDisplayedResult();
        result.androidNotificationId = overrideSettings.androidNotificationId != null
                ? overrideSettings.androidNotificationId : nextId++;
        displayed = true;

        Intent open = new Intent(this, NotificationOpenedReceiver.class)
                .putExtra("body", current.payload.body);
        if (current.payload.additionalData != null) {
            open.putExtra("data", current.payload.additionalData.toString());
        }
        PendingIntent tap = PendingIntent.getBroadcast(this, result.androidNotificationId, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel("push", "Push messages",
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, "push");
        } else {
            builder = new Notification.Builder(this);
        }
        // The title is always the app's label and the icon a fixed system one in this stub, while
        // OneSignal takes the title, icons and other display fields from the push payload.
        builder.setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(current.payload.body)
                .setContentIntent(tap)
                .setAutoCancel(true);
        manager.notify(result.androidNotificationId, builder.build());
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
