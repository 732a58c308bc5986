/*
 * Robolectric tests of app start-up. The first checks that a launch shows the home screen and trip
 * detail with a zero total, and that a second launch finishes the first MainActivity and takes
 * over the shared instance. The second checks that a new intent delivered to LauncherActivity
 * starts the package's own launch intent again.
 */
package ralleren.bsd.backseat;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ralleren.bsd.backseat.activities.LauncherActivity;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.fragments.HomeFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {
    @Test
    public void launcherStartsMainActivityWithHomeAndTripDetail_andASecondLaunchClosesTheFirst() {
        MainActivity first = AppRun.launch().get();
        assertSame(first, MainActivity.getInstance());
        assertEquals(HomeFragment.TAG, StaticDeclarations.fragmentInView);
        assertTrue(HomeFragment.getInstance().isResumed());
        assertNotNull(first.findViewById(R.id.tvTripDetailBalDueVal));
        // With no trip yet, the trip detail total reads $0.00.
        assertEquals("$0.00", ((TextView) first.findViewById(R.id.tvTripDetailTotalVal)).getText().toString());

        // The second launch finishes the first activity, and getInstance then returns the newer
        // one.
        MainActivity second = AppRun.launch().get();
        assertTrue(first.isFinishing());
        assertSame(second, MainActivity.getInstance());
        assertTrue(HomeFragment.getInstance().isResumed());
    }

    @Test
    public void newIntentLaunchesTheAppsOwnLaunchIntent() {
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        // Clearing here drops the intents queued during setup, so the next one read can only come
        // from newIntent.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        launcher.newIntent(new Intent(Intent.ACTION_MAIN));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(LauncherActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("ralleren.backseat.regencycab", started.getComponent().getPackageName());
    }
}
