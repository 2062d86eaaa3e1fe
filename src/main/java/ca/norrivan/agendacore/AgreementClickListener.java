/*
 * Handles the Agree button of the user agreement dialog that SchoolAppView.onResume shows before
 * returning early, so this listener carries out the start-up work that onResume skipped. A click
 * dismisses the dialog, stores the agreement flag that keeps the dialog from being offered again,
 * and starts a calendar update through the activity's inner task. It then copies the handbook if
 * storage access is already granted.
 */
package ca.norrivan.agendacore;

import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Click listener for the user agreement dialog: records the agreement and
 * continues with the startup tasks.
 */
class AgreementClickListener implements DialogInterface.OnClickListener
{
    private final SchoolAppView activity;
    private final SharedPreferences defaults;

    AgreementClickListener(SchoolAppView activity, SharedPreferences defaults)
    {
        this.activity = activity;
        this.defaults = defaults;
    }

    @Override public void onClick(DialogInterface dialog, int whichButton)
    {
        dialog.dismiss();
        defaults.edit().putBoolean("useragreement", true).apply();
        activity.new LoadCalendarUpdates(activity.getApplicationContext()).execute();

        Boolean newFeatures = defaults.getBoolean("NewFeatures29p", false);
        if (newFeatures == false) {
        }

        if (activity.isStoragePermissionGranted(true)) {
            try {
                activity.downloadHandbook();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        activity.isCameraPermissionGranted(true);

    }
}
