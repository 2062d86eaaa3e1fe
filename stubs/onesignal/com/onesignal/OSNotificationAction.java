/* Part of the OneSignal 3.x stand-in (see OneSignal.java): how a notification was opened. */
package com.onesignal;

public class OSNotificationAction {
    public enum ActionType { Opened, ActionTaken }

    /**
     * Never changed from Opened in this stub, while OneSignal reports ActionTaken for a tapped
     * action button.
     */
    public ActionType type = ActionType.Opened;
}
