package ca.norrivan.agendacore;

import android.app.Fragment;
import android.app.FragmentManager;

import java.util.List;

/**
 * Base fragment with a calendar module and no-op refresh and save hooks
 */
public class FragmentModule extends Fragment {
    /**
     * Base for feature screens. Subclasses override refresh and save, which otherwise do nothing.
     */
    public ModuleCalendar calendarModule;

    public void refresh() {
    }

    public void save() {
    }

    /**
     * Removes the pages that an earlier screen left under these tags (as when the activity is
     * recreated), so that this screen's own pages are added in their place.
     */
    protected void removePagesLeftUnder(String[] tags, List<FragmentModule> ownPages) {
        FragmentManager fragmentManager = getFragmentManager();
        for (String tag : tags) {
            Fragment left = fragmentManager.findFragmentByTag(tag);
            if (left != null && !ownPages.contains(left)) {
                fragmentManager.beginTransaction().remove(left).commit();
            }
        }
    }
}
