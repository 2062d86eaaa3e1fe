package ca.norrivan.agendacore;

import android.app.Fragment;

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
}
