/*
 * Launches the app through to its main screen and checks its five modules, in order, along with
 * the tab bar built from them. It then selects the first tab and reads every row of the sidebar
 * list through the list's adapter. The labels are compared in order, so both an added row and a
 * reordered row make the test fail.
 */
package ca.norrivan.agendacore;

import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherReachesMainScreenWithTabsAndSidebarRows() throws Exception {
        SchoolAppView main = AppHarness.launch().get();

        assertEquals(Arrays.asList("HG.sidebar", "HG.calendar", "HG.upcoming", "HG.weather", "HG.config"), main.moduleNames);
        assertEquals(5, main.moduleTabBar.getMenu().size());

        // Item id 0 is taken as the sidebar tab, the first module listed, and settle lets its list
        // fill before the adapter is read.
        main.moduleTabBar.setSelectedItemId(0);
        AppHarness.settle();
        ListAdapter rows = ((ListView) main.findViewById(R.id.sidebar_list)).getAdapter();
        List<Object> labels = new ArrayList<Object>();
        // The rows are read through getItem rather than from views, so rows scrolled out of sight
        // are counted too.
        for (int i = 0; i < rows.getCount(); i++) {
            labels.add(rows.getItem(i));
        }
        // The news row takes the title that the school API sends.
        assertEquals(Arrays.asList("School News", "Notifications", "Select Channels", "School Website", "School Documents",
                "School Handbook", "Quick Links", "More Links", "School Contacts", "Student ID", "Settings", "About/Feedback"), labels);
    }
}
