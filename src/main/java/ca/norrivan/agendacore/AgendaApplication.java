/*
 * Process-wide state for the chosen school: onCreate reads the stored school key into appname
 * before anything else runs, then registers the handler for tapped pushes. filePrefix,
 * channelPrefix and remotePrefix turn a school key into the folder and tag prefixes that paths and
 * channel names are built from. filePrefix and channelPrefix read appname, so they give the chosen
 * school's prefix only after onCreate has run. With no school stored, both return "".
 */
package ca.norrivan.agendacore;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

/**
 * Holds the chosen school, whose key prefixes its assets, its downloads and its push tags.
 */
public class AgendaApplication extends Application {
    /**
     * Stays "" until onCreate reads the stored key. While it is empty, filePrefix and
     * channelPrefix add nothing to the names built from them.
     */
    public static String appname = "";
    private static AgendaApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // SchoolSelector stores the school that was confirmed; a later start opens it again.
        appname = PreferenceManager.getDefaultSharedPreferences(this).getString("CURRENTSCHOOL", "");
        initNotifications();
    }

    public static AgendaApplication getInstance() {
        return instance;
    }

    /** The folder of the chosen school's assets, or "" when no school was chosen. */
    public static String filePrefix() {
        return appname.length() > 0 ? appname + "/" : "";
    }

    /**
     * Unlike filePrefix, this always appends the slash, even to an empty name, and uses the name
     * passed in rather than appname: "abc" gives "abc/".
     */
    public static String remotePrefix(String appName) {
        return appName + "/";
    }

    public static String channelPrefix() {
        return appname.length() > 0 ? appname + "_" : "";
    }

    /** A tapped push shows its message on the main screen, opening it when it is not running. */
    public void initNotifications() {
        OneSignal.startInit(this).setNotificationOpenedHandler(new OneSignal.NotificationOpenedHandler() {
            @Override
            public void notificationOpened(OSNotificationOpenResult result) {
                // The main screen is looked up when the tap happens, not when the handler is
                // registered. A screen that is finishing counts as absent, so the message is never
                // handed to a closing activity.
                SchoolAppView view = SchoolAppView.instance;
                if (view != null && !view.isFinishing()) {
                    view.notificationOpened(result);
                } else {
                    // NEW_TASK is required because this start comes from the Application context
                    // rather than from an activity.
                    startActivity(new Intent(AgendaApplication.this, SchoolAppView.class)
                            .putExtra("message", result.notification.payload.body)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        }).init();
    }
}
