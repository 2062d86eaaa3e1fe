package ca.norrivan.agendacore;

import android.util.Log;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationDisplayedResult;
import com.onesignal.OSNotificationReceivedResult;

/* The AgendaNotifications class handles incoming push notifications */
public class AgendaNotifications extends NotificationExtenderService {
    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {
        OverrideSettings overrideSettings = new OverrideSettings();

        // Passing a fresh OverrideSettings posts the notification unchanged; the result holds the
        // Android notification id it was shown under.
        OSNotificationDisplayedResult displayedResult = displayNotification(overrideSettings);
        Log.d("OneSignal", "Notification displayed with id: " + displayedResult.androidNotificationId);

        // Return true to stop the notification from displaying.
        return false;
    }
}
