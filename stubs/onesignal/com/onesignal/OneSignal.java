/*
 * Stand-in for the OneSignal 3.x push SDK (com.onesignal), which is not served whole and whose
 * push service can't be reached from here. It holds only what the app calls: the tags it is
 * given, the handler for opened notifications, and no push registration.
 */
package com.onesignal;

import android.app.NotificationManager;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class OneSignal {
    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    public static class Builder {
        NotificationOpenedHandler openedHandler;

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            openedHandler = handler;
            return this;
        }

        public void init() {
            OneSignal.openedHandler = openedHandler;
        }
    }

    static Context appContext;
    static NotificationOpenedHandler openedHandler;
    static final Map<String, String> tags = new HashMap<String, String>();

    public static Builder startInit(Context context) {
        appContext = context.getApplicationContext();
        return new Builder();
    }

    public static void sendTag(String key, String value) {
        tags.put(key, value);
    }

    public static void deleteTag(String key) {
        tags.remove(key);
    }

    /** The tags as the push service would hold them for this device. */
    public static Map<String, String> getTags() {
        return new HashMap<String, String>(tags);
    }

    /** No push registration exists on this machine: there is neither a user nor a registration id. */
    public static void idsAvailable(IdsAvailableHandler handler) {
        // Calls back at once with two nulls here, while OneSignal calls back with the device's
        // user id once it has registered.
        handler.idsAvailable(null, null);
    }

    public static void clearOneSignalNotifications() {
        // Cancels every notification of the app here, not only OneSignal's, and does nothing
        // before startInit.
        if (appContext != null) {
            ((NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        }
    }

    /** A tap on a posted notification lands here and reaches the registered handler. */
    static void handleNotificationOpen(OSNotificationPayload payload) {
        if (openedHandler != null) {
            openedHandler.notificationOpened(new OSNotificationOpenResult(payload));
        }
    }
}
