package ca.norrivan.agendacore;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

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
    private static final AtomicInteger running = new AtomicInteger();
    private static final ExecutorService pool = Executors.newCachedThreadPool();

    static SchoolApiServer server() throws Exception {
        return SchoolApiServer.start();
    }

    /** The launcher activity, SchoolSelector, with its background tasks counted. */
    static ActivityController<SchoolSelector> launcher() throws Exception {
        server();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            running.incrementAndGet();
            pool.execute(() -> {
                try {
                    task.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(SchoolSelector.class, intent).setup();
    }

    /** From the launcher to the main screen, for a school chosen earlier or an app without a list. */
    static ActivityController<SchoolAppView> launch() throws Exception {
        return follow(launcher().get());
    }

    /** Opens the activity that the given one started, the main screen. */
    static ActivityController<SchoolAppView> follow(android.app.Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(SchoolAppView.class.getName(), next.getComponent().getClassName());
        ActivityController<SchoolAppView> main = Robolectric.buildActivity(SchoolAppView.class, next).setup();
        settle();
        return main;
    }

    /** Runs the main looper until no background task is left and nothing more is posted. */
    static void settle() {
        long end = System.currentTimeMillis() + 30000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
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
