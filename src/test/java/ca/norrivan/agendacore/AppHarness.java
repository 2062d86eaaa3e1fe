/*
 * A Robolectric helper that starts the launcher, diverts every AsyncTask into a queue, and drives
 * the UI by tapping dialog rows and buttons. Queued tasks run only when settle hands them to a
 * single background thread, so the looper can lay out the screen before any reply arrives. The
 * usual order is launcher, then pickSchool, then follow, which opens the started SchoolAppView,
 * settles it and accepts the agreement if one shows.
 */
package ca.norrivan.agendacore;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import android.widget.ListAdapter;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import schoolapi.SchoolApiServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the phone does, from its launcher, against the school API stand-in, and
 * waits for its background tasks.
 */
final class AppHarness {
    /**
     * Counts tasks handed to the executor but not yet finished, including ones still queued;
     * settle waits for it to reach zero.
     */
    private static final AtomicInteger running = new AtomicInteger();
    /** One task at a time, in order, as AsyncTask.execute runs them on a phone. */
    private static final ExecutorService pool = Executors.newSingleThreadExecutor();
    /** Tasks not yet started: as on a phone, the screen lays out before a reply comes back. */
    private static final Queue<Runnable> waiting = new ConcurrentLinkedQueue<>();

    static SchoolApiServer server() throws Exception {
        return SchoolApiServer.start();
    }

    /** The launcher activity, SchoolSelector, with its background tasks counted. */
    static ActivityController<SchoolSelector> launcher() throws Exception {
        server();
        // Each task is counted when it is handed over, not when it runs, so settle never sees zero
        // while a task waits in the queue. The finally keeps the count correct when a task throws.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            running.incrementAndGet();
            waiting.add(() -> {
                try {
                    task.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup takes the selector through create, start and resume, as a launch from the home
        // screen does.
        return Robolectric.buildActivity(SchoolSelector.class, intent).setup();
    }

    /** From the launcher to the main screen of the demo school, picked as a user does. */
    static ActivityController<SchoolAppView> launch() throws Exception {
        return launch("Norrivan Demo School");
    }

    /** From the launcher through the selector's region, district and school to the main screen. */
    static ActivityController<SchoolAppView> launch(String school) throws Exception {
        SchoolSelector selector = launcher().get();
        pickSchool(selector, school);
        return follow(selector);
    }

    /** Taps start, then the region, district and school that lead to the named school, and Confirm. */
    static void pickSchool(SchoolSelector selector, String school) throws Exception {
        // Walks school_list.json as region, then district, then school keys, and taps the first
        // path that holds the name.
        JSONObject regions = new JSONObject(selector.loadTextFile("school_list.json"));
        for (Iterator<String> r = regions.keys(); r.hasNext(); ) {
            String region = r.next();
            for (Iterator<String> d = regions.getJSONObject(region).keys(); d.hasNext(); ) {
                String district = d.next();
                if (regions.getJSONObject(region).getJSONObject(district).has(school)) {
                    // Calling selectProvince directly takes the place of the start tap. Each pick
                    // then taps a row in the dialog that the previous step opened.
                    selector.selectProvince(null);
                    pick(region);
                    pick(district);
                    pick(school);
                    selector.findViewById(R.id.confirm_school).performClick();
                    return;
                }
            }
        }
        throw new AssertionError("no school " + school);
    }

    /** Taps the row with this label in the dialog on screen. */
    static void pick(String label) {
        // Only the latest dialog is searched, so each step's dialog must already be showing. Rows
        // match when the label equals the adapter's item.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter rows = dialog.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (label.equals(rows.getItem(i))) {
                shadowOf(dialog).clickOnItem(i);
                // Idling runs the work the click posted, so the next dialog is open before the
                // next pick.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** Opens the main screen that the given activity started; on a first start the user agrees. */
    static ActivityController<SchoolAppView> follow(android.app.Activity from) {
        ActivityController<SchoolAppView> main = open(from);
        // agree does nothing unless the Agree dialog is the latest one, so starts without it pass
        // straight through.
        agree();
        return main;
    }

    /** Taps Agree when the first start's user agreement is on screen. */
    static void agree() {
        Dialog latest = ShadowDialog.getLatestDialog();
        // The dialog is recognised by its positive button's text being Agree; any other latest
        // dialog is left alone.
        if (latest instanceof AlertDialog && latest.isShowing()
                && "Agree".contentEquals(((AlertDialog) latest).getButton(DialogInterface.BUTTON_POSITIVE).getText())) {
            ((AlertDialog) latest).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
        }
    }

    /** Opens the main screen that the given activity started. */
    static ActivityController<SchoolAppView> open(android.app.Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails the test when the activity started anything other than SchoolAppView.
        assertEquals(SchoolAppView.class.getName(), next.getComponent().getClassName());
        ActivityController<SchoolAppView> main = Robolectric.buildActivity(SchoolAppView.class, next).setup();
        settle();
        return main;
    }

    /** Runs the main looper until no background task is left and nothing more is posted. */
    static void settle() {
        // Gives up after 30 seconds without failing, so a task that never ends leaves the test to
        // fail on its own assertions.
        long end = System.currentTimeMillis() + 30000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // Queued tasks are released only here, after the looper has run, and they execute one
            // at a time in queue order.
            for (Runnable task; (task = waiting.poll()) != null; ) {
                pool.execute(task);
            }
            // Returns only when no task is outstanding and the looper has nothing due. A finished
            // task may have posted its result, which needs another pass.
            if (running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }
}
