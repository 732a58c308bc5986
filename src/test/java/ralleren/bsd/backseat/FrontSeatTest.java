/*
 * Drives the app over its TCP link to a test front seat. JSON lines of MessageType 2001 go in, and
 * the app's replies are read back by MessageType. The tests check four things. A trip with
 * tripData opens payment, and each tap is sent back. Incoming fields are merged key by key, and
 * unparsable lines are dropped. With no saved address there is no link, yet the same taps still
 * update local state. An uncaught exception logs, tells the front seat, schedules a crash restart
 * and exits with status 2.
 */
package ralleren.bsd.backseat;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.classes.MyExceptionHandler;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.fragments.HomeFragment;
import ralleren.bsd.backseat.fragments.TripPaymentFragment;
import ralleren.bsd.backseat.services.BackseatService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;

import static org.junit.Assert.assertEquals;
import static ralleren.bsd.backseat.AppRun.sale;
import static ralleren.bsd.backseat.AppRun.tap;
import static ralleren.bsd.backseat.AppRun.text;
import static ralleren.bsd.backseat.AppRun.view;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FrontSeatTest extends AppTest {
    /**
     * The order matters: the FrontSeat constructor saves the address and makes BackseatService
     * bindable before launch, and accept runs after launch because the app connects while it
     * starts.
     */
    private void startLinked() throws Exception {
        frontSeat = new Peers.FrontSeat();
        AppRun.launch();
        frontSeat.accept();
    }

    private JSONObject received(int messageType) throws Exception {
        return frontSeat.received(messageType);
    }

    @Test
    public void tripFromTheFrontSeatOpensPaymentAndEachChoiceIsSentBack() throws Exception {
        startLinked();
        frontSeat.send("{\"MessageType\":2001,\"fare\":\"20.00\",\"tripData\":{\"paymentMethod\":\"Credit\",\"cardBalance\":5.0}}");
        AppRun.waitFor("the payment screen", () -> TripPaymentFragment.getInstance().isResumed());
        assertEquals("$20.00", text(R.id.tvTripDetailFareVal));
        assertEquals("Credit", StaticDeclarations.tripData.getPaymentMethod());

        tap(R.id.llBtnTip1);
        // 3.00 is 15% of the 20.00 fare. It reaches the front seat as a 3001 message.
        assertEquals("3.00", received(3001).getString("tip"));
        tap(R.id.llCashButtonLayout);
        assertEquals("Cash", received(3002).getString("paymentMethod"));
        JSONObject cash = received(3004);
        assertEquals("Cash", cash.getString("cardType"));
        // The owed amount is the fare plus the chosen tip: 20.00 + 3.00 = 23.00.
        assertEquals(23.00, cash.getDouble("owedAmount"), 0.001);
    }

    @Test
    public void incomingRules_eachKeyReplacesItsValue_andABadLineChangesNothing() throws Exception {
        startLinked();
        // Only tip1 and iconLinks are given here, so tip2 keeps its "20%" default and tip1 becomes
        // "10%".
        frontSeat.send("{\"MessageType\":2001,\"fare\":\"20.00\",\"tip1\":\"10%\",\"iconLinks\":[{\"iconID\":\"1\",\"iconName\":\"Cash\",\"iconLink\":\"\"}]}");
        AppRun.waitFor("the fare", () -> text(R.id.tvTripDetailFareVal).equals("$20.00"));
        assertEquals("10%", StaticDeclarations.tip1);
        assertEquals("20%", StaticDeclarations.tip2);
        assertEquals("Cash", HomeFragment.getInstance().iconLinks.get(0).getIconName());
        // With no tripData in the message, the app stays on the home fragment while the fare is
        // shown.
        assertEquals(HomeFragment.TAG, StaticDeclarations.fragmentInView);

        // A line that is not JSON, then a line with a discount that is not a number. The assertion
        // on FARE_UPDATE below shows that the 30.00 on that second line was not applied either.
        frontSeat.send("{not json");
        frontSeat.send("{\"MessageType\":2001,\"fare\":\"30.00\",\"discount\":\"none\"}");
        // A discount-only message leaves the fare alone: 20.00 - 1.50 gives a total of 18.50.
        frontSeat.send("{\"MessageType\":2001,\"discount\":1.50}");
        AppRun.waitFor("the discount", () -> text(R.id.tvTripDetailTotalVal).equals("$18.50"));
        assertEquals("20.00", StaticDeclarations.FARE_UPDATE);

        // Paid and tip come in tripData. The balance due is 18.50 + 2.00 tip - 5.00 paid = 15.50.
        frontSeat.send("{\"MessageType\":2001,\"tripData\":{\"paidAmount\":5.0,\"currentTip\":2.0,\"paymentMethod\":\"Voucher\"}}");
        AppRun.waitFor("the paid trip", () -> text(R.id.tvTripDetailAmountPaidVal).equals("$5.00"));
        assertEquals(2.0, StaticDeclarations.TIP, 0.001);
        assertEquals("$15.50", text(R.id.tvTripDetailBalDueVal));
    }

    @Test
    public void withNoAddressNothingConnectsAndTheSameTapsSendNothing() throws Exception {
        // No FrontSeat is made, so no address is saved. The service can still bind, which shows
        // that binding alone does not produce a messenger.
        AppRun.bindableService(BackseatService.class);
        AppRun.launch();
        assertNull(MainActivity.getInstance().backseatServiceMessenger);
        // The fare is set directly because no front seat message can deliver it in this test.
        StaticDeclarations.FARE_UPDATE = "20.00";
        MainActivity.getInstance().showFragment(TripPaymentFragment.TAG);
        AppRun.idle();
        tap(R.id.llBtnTip1);
        assertEquals(3.00, StaticDeclarations.TIP, 0.001);
        tap(R.id.llCashButtonLayout);
        assertEquals("Cash", StaticDeclarations.selectedPaymentMethod);
        // No toast at all shows that the skipped sends did not raise a visible error.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uncaughtExceptionLogsTellsTheFrontSeatSchedulesARestartAndExitsWith2() throws Exception {
        startLinked();
        assertTrue(AppRun.appExceptionHandler instanceof MyExceptionHandler);
        // A one-element array lets the anonymous security manager record the status.
        final int[] exitStatus = {-1};
        // This manager allows every permission but turns System.exit into a SecurityException that
        // records the status, so the test JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The handler is called directly on the test thread, with a message the log check
            // below looks for.
            AppRun.appExceptionHandler.uncaughtException(Thread.currentThread(), new IllegalStateException("meter gone"));
        } catch (SecurityException exit) {
            // the handler's own catch exits as well
        } finally {
            // Clearing the manager in finally lets later code exit normally, even if the handler
            // throws something else.
            System.setSecurityManager(null);
        }
        assertEquals(2, exitStatus[0]);
        assertTrue(MainActivity.getInstance().isFinishing());
        assertEquals(3008, received(3008).getInt("MessageType"));
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // The restart is read from the PendingIntent of the next scheduled alarm.
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("crash", false));
        File logs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logs");
        String log = new String(Files.readAllBytes(logs.listFiles()[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("meter gone"));
    }
}
