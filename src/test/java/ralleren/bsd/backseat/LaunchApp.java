/*
 * Starts MainActivity in a fresh process with UsbService and BackseatService bindable, after
 * copying three system properties into the app's settings. It can then keep the main looper
 * turning for a set number of seconds. Afterwards it prints the activity, the current fragment tag
 * and the visible texts under the trip detail container. Finally it draws the decor view into a
 * PNG file.
 */
package ralleren.bsd.backseat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.services.BackseatService;
import ralleren.bsd.backseat.services.UsbService;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): runs the app under Robolectric as the launcher starts it, prints
 * what the screen shows and writes target/screenshot.png. Settings come from -Dbackseat.frontSeatAddress,
 * -Dbackseat.dispatchUrl and -Dbackseat.language; -Dbackseat.runSeconds keeps the app running that long.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xlarge-land")
public class LaunchApp {

    @Test
    public void start() throws Exception {
        AppRun.freshProcess();
        // Each pair maps a system property to a settings key. An unset property is written as an
        // empty string.
        String[][] settings = {{"backseat.frontSeatAddress", AppSharedPreferences.FRONT_SEAT_ADDRESS},
                {"backseat.dispatchUrl", AppSharedPreferences.DISPATCH_URL}, {"backseat.language", AppSharedPreferences.LANGUAGE}};
        for (String[] setting : settings) {
            AppRun.setting(setting[1], System.getProperty(setting[0], ""));
        }
        AppRun.bindableService(UsbService.class);
        AppRun.bindableService(BackseatService.class);
        MainActivity activity = AppRun.launch().get();
        // Long.getLong gives 0 when the property is unset, so the loop is skipped; a value of 5
        // runs it for 5000 ms.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("backseat.runSeconds", 0);
        while (System.currentTimeMillis() < end) {
            AppRun.idle();
            // The sleep gives background threads time to post work, and the next idle runs that
            // work on the main looper.
            Thread.sleep(50);
        }
        AppRun.idle();

        System.out.println("Activity: " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        System.out.println("Screen: " + StaticDeclarations.fragmentInView);
        System.out.println("Trip detail:");
        printTexts(activity.findViewById(R.id.trip_detail_container), "  ");

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out size of the decor view, which follows the xlarge-land
        // qualifiers. NATIVE graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File screenshot = new File("target/screenshot.png");
        try (FileOutputStream output = new FileOutputStream(screenshot)) {
            // PNG is lossless, so the quality value of 100 has no effect on the result.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Screenshot: " + screenshot.getAbsolutePath() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
    }

    /**
     * Walks the view tree depth first and prints only visible TextViews with text. The visibility
     * of parent groups is not checked, and the indent never grows, so the output is a flat list.
     */
    private static void printTexts(View view, String indent) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
