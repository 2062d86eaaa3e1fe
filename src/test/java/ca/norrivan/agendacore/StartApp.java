/*
 * Launches the app's launcher screen under Robolectric and then follows each activity that the
 * current screen starts, building it from the intent it received, until a screen starts nothing
 * more. If the first screen is the school selector and has started nothing, a school is picked
 * first. After the chain ends, pending work is settled, the agreement is accepted, and a visible
 * notice overlay is closed by clicking its first child. The final window is then drawn into a
 * bitmap and saved as a PNG.
 */
package ca.norrivan.agendacore;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start here: launches the manifest's launcher activity under Robolectric, against the
 * school API stand-in, follows the app to the screen it reaches and writes that screen to
 * target/start.png. It is left out of the test run; the README gives the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity screen = AppHarness.launcher().get();
        // Each call takes the next queued started intent off the shadow's queue, so null means
        // this screen started nothing yet.
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next == null && screen instanceof SchoolSelector) {
            // A first start asks for the school: pick it as a user does (-Dschool=..., or the demo school).
            AppHarness.pickSchool((SchoolSelector) screen, System.getProperty("school", "Norrivan Demo School"));
            next = shadowOf(screen).getNextStartedActivity();
        }
        while (next != null) {
            // The next class comes from the intent's component name. Passing the intent lets the
            // activity read its extras, and setup() runs it through create, start and resume.
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            next = shadowOf(screen).getNextStartedActivity();
        }
        AppHarness.settle();
        // A first start asks the user to agree, and shows the privacy notice: agree, and close it.
        AppHarness.agree();
        // The overlay may be missing from this screen's layout, so both null and a hidden view
        // leave the capture as it is.
        View notice = screen.findViewById(R.id.overlayLayout);
        if (notice != null && notice.getVisibility() == View.VISIBLE) {
            ((ViewGroup) notice).getChildAt(0).performClick();
        }
        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's current pixel size, and drawing the decor view
        // captures the whole window rather than only the content area.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Reached " + screen.getClass().getSimpleName() + "; screen written to " + png.getAbsolutePath());
    }
}
