/*
 * Drives the app in Robolectric tests. freshProcess() resets static state and should run before
 * launch(), which goes through LauncherActivity into MainActivity and drains the main looper.
 * bindableService() makes bindService return a real service instance. The view, text and tap
 * helpers find and press views and then run the main-thread work this queues. waitFor polls for
 * results that other threads post back.
 */
package ralleren.bsd.backseat;

import android.Manifest;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ingenico.mpos.sdk.StandInReaders;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import ralleren.bsd.backseat.activities.LauncherActivity;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.classes.BackSeatStatus;
import ralleren.bsd.backseat.common.AppConstants;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.fragments.TripPaymentFragment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.NumberFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: starts the app as the launcher does and plays the main thread. */
public final class AppRun {
    /** The handler MainActivity installed for uncaught exceptions; tests keep it from ending their JVM. */
    public static Thread.UncaughtExceptionHandler appExceptionHandler;
    private AppRun() {
    }

    /** Clears what a run before left in the app's static state, as a new process would. */
    public static void freshProcess() throws Exception {
        // Every public field of StaticDeclarations is reset: Strings become empty, booleans false,
        // doubles 0.0 and any other type null.
        for (Field field : StaticDeclarations.class.getFields()) {
            Class<?> type = field.getType();
            field.set(null, type == String.class ? "" : type == boolean.class ? (Object) false : type == double.class ? (Object) 0.0 : null);
        }
        // The blanket reset cleared these, so they are re-seeded with fixed test values: a US
        // dollar format, the three tip percentages and an empty device list.
        StaticDeclarations.CURRENCY_SYMBOL = "$";
        StaticDeclarations.currencyFormat = NumberFormat.getCurrencyInstance(Locale.US);
        StaticDeclarations.tip1 = "15%";
        StaticDeclarations.tip2 = "20%";
        StaticDeclarations.tip3 = "25%";
        StaticDeclarations.allIngenicoDevices = new ArrayList<>();
        BackSeatStatus.statusMsg = "";
        // With a null address, BackseatService.connect throws on lastIndexOf and logs the error,
        // so no socket is opened unless a test sets an address.
        AppConstants.ITC_DIM_ADDRESS = null;
        // For each listed class, static non-final fields whose type name ends with the class's
        // short name are nulled, so getInstance() builds a new object. For example,
        // "fragments.HomeFragment" gives "HomeFragment", which matches the field homeFragment.
        // "BluetoothFragment" has no dot, so lastIndexOf is -1 and the whole name is used.
        for (String name : new String[]{"fragments.HomeFragment", "fragments.TripDetailFragment", "fragments.CardTypeFragment",
                "fragments.TripPaymentFragment", "BluetoothFragment", "activities.MainActivity", "activities.CaptureSignature",
                "activities.ReceiptActivity", "classes.ReceiverManager"}) {
            for (Field field : Class.forName("ralleren.bsd.backseat." + name).getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && field.getType().getName().endsWith(name.substring(name.lastIndexOf('.') + 1))) {
                    // These singleton fields are private, so reflection must first make them
                    // accessible.
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        StandInReaders.reset();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Both location permissions are granted up front, so permission checks during launch
        // succeed.
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Launches LauncherActivity with the launcher's intent and starts the MainActivity it asks for. */
    public static ActivityController<MainActivity> launch() {
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), LauncherActivity.class.getName());
        // setup() runs LauncherActivity through create, start and resume. Robolectric records the
        // activity it starts instead of running it, and the next line takes that intent.
        Robolectric.buildActivity(LauncherActivity.class, launcherIntent).setup();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, started).setup();
        // This is read after setup so it holds the handler MainActivity installed.
        appExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Drains work posted during startup, so the returned activity has finished it.
        idle();
        return main;
    }

    /** Creates the service and has bindService hand out its binder, asked of onBind when the client first uses it, as the system does. */
    public static <T extends Service> T bindableService(Class<T> type) {
        // The same intent is used for onBind and for the bindService mapping below.
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        final T service = Robolectric.buildService(type, intent).create().get();
        // A Messenger built on this binder calls queryLocalInterface, so onBind first runs at that
        // moment and is then delegated to for good. If onBind returns null, the delegation throws.
        IBinder binder = new Binder() {
            private IBinder bound;

            @Override
            public IInterface queryLocalInterface(String descriptor) {
                if (bound == null) {
                    bound = service.onBind(intent);
                }
                return bound.queryLocalInterface(descriptor);
            }
        };
        // From now on, bindService for this intent delivers the binder above under this component
        // name.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(RuntimeEnvironment.getApplication(), type), binder);
        return service;
    }

    public static void setting(String key, String value) {
        // commit() writes synchronously, so the value is stored before the test's next step.
        RuntimeEnvironment.getApplication().getSharedPreferences("backseat", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /** A view of MainActivity's, else of the payment screen. */
    public static View view(int id) {
        // MainActivity must already be launched. If the id is not in its views and the payment
        // fragment has no view, this throws.
        View view = MainActivity.getInstance().findViewById(id);
        return view != null ? view : TripPaymentFragment.getInstance().getView().findViewById(id);
    }

    public static String text(int id) {
        // If the id's view is not a TextView, this throws ClassCastException.
        return ((TextView) view(id)).getText().toString();
    }

    public static void tap(View view) {
        // performClick runs the listener at once, and idle() then runs whatever it posted.
        view.performClick();
        idle();
    }

    public static void tap(int id) {
        tap(view(id));
    }

    /** Taps Credit and lets the swipe prompt's 4 s pass, so that the sale runs. */
    public static void sale() {
        tap(R.id.llCreditCardLayout);
        // Advances the paused main looper's clock by 4 s, running the tasks that fall due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        idle();
    }

    public static void idle() {
        // Runs every task already due on the paused main looper, without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the main thread until the condition holds, for work that other threads hand to it. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 10 s of real time, idling the main looper every 20 ms so that posts from
        // other threads, such as BackseatService's reader, get run. The assert checks the
        // condition once more and fails with its name.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }
}
