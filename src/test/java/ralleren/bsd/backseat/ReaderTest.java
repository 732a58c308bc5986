/*
 * Tests card reader choice and card sales through StandInReaders, which attaches and detaches
 * readers, presents and removes cards, and expires the reader session. Ingenico.getInstance() is
 * used to read back the connected device and pending transactions. Trips come either from the
 * front seat as 2001 messages or from the meter through Peers.meterTrip. Outcomes are read from
 * StaticDeclarations, toasts, dialogs, spoken text, started activities, and front seat messages
 * 3004 and 3006. In the last test they are read from posts to a loopback dispatch server. Many
 * steps advance the main looper clock with idleFor so the app's delayed steps run.
 */
package ralleren.bsd.backseat;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ingenico.mpos.sdk.Ingenico;
import com.ingenico.mpos.sdk.StandInReaders;
import com.ingenico.mpos.sdk.constants.CardType;
import com.ingenico.mpos.sdk.constants.POSEntryMode;
import com.roam.roamreaderunifiedapi.constants.CommunicationType;
import com.roam.roamreaderunifiedapi.constants.DeviceType;
import com.roam.roamreaderunifiedapi.data.Device;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ralleren.bsd.backseat.activities.CaptureSignature;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.activities.ReceiptActivity;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.fragments.TripPaymentFragment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static ralleren.bsd.backseat.AppRun.sale;
import static ralleren.bsd.backseat.AppRun.tap;
import static ralleren.bsd.backseat.AppRun.text;
import static ralleren.bsd.backseat.AppRun.view;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest extends AppTest {
    private final Device usbReader = new Device(DeviceType.RP750x, CommunicationType.Usb, "RP750x-dev/bus/usb/001/005", "usb-5");
    private final Device bluetoothReader = new Device(DeviceType.RP450c, CommunicationType.Bluetooth, "RP450c-0042", "AA:BB:CC:00:00:42");
    private final Device jackReader = new Device(DeviceType.RP450c, CommunicationType.AudioJack, "RP450c-AudioJack", "jack-1");

    /**
     * Shows the reader list fragment again on each call, then returns its ListView. The rows are
     * built from the readers known at that moment.
     */
    private static ListView readerList() {
        MainActivity.getInstance().showFragment(BluetoothFragment.TAG);
        AppRun.idle();
        return (ListView) BluetoothFragment.getInstance().getView().findViewById(R.id.fragment_select_device_lv_bluetooth_devices);
    }

    /**
     * Clicks the row view at the given position, passing that same position as the id.
     */
    private static void tapRow(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, position);
        AppRun.idle();
    }

    /**
     * Reads the last text handed to the shadowed TextToSpeech held in StaticFunctions.
     */
    private static String spoken() {
        return shadowOf(StaticFunctions.textToSpeech).getLastSpokenText();
    }

    /** Starts with the USB reader attached and a trip from the front seat: 15.75 fare, 3.00 tip. */
    private void startTripWithReader(String tripData) throws Exception {
        // The reader is attached before launch so the app can find it while it starts.
        StandInReaders.attach(usbReader);
        frontSeat = new Peers.FrontSeat();
        AppRun.launch();
        frontSeat.accept();
        frontSeat.send("{\"MessageType\":2001,\"fare\":\"15.75\",\"tripData\":" + tripData + "}");
        AppRun.waitFor("the payment screen", () -> TripPaymentFragment.getInstance().isResumed());
    }

    @Test
    public void readerListFindsEachReaderOnce_tapConnects_accessibilityTapSpeaksAndLongPressConnects() throws Exception {
        frontSeat = new Peers.FrontSeat();
        AppRun.launch();
        frontSeat.accept();
        StandInReaders.attach(usbReader);
        StandInReaders.attach(bluetoothReader);
        // A USB RP450c that shares the 0042 name with the Bluetooth reader. The count of 2 below
        // shows it adds no row of its own.
        StandInReaders.attach(new Device(DeviceType.RP450c, CommunicationType.Usb, "RP450c-0042", "usb-42"));
        ListView list = readerList();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("0042 (Bluetooth)", list.getAdapter().getItem(1).toString());

        // In accessibility mode, a tap speaks and a long press acts, as the asserts below show.
        frontSeat.send("{\"MessageType\":2001,\"accessibilityMode\":true}");
        AppRun.waitFor("accessibility mode", () -> StaticDeclarations.IS_ACCESSIBILITY_MODE);
        BluetoothFragment.getInstance().getView().findViewById(R.id.tvBlueoothListTitle).performClick();
        assertEquals("Select a card reader", spoken());
        tapRow(list, 0);
        // A plain tap only speaks the reader name and the hint, and the connection flag stays
        // false.
        assertEquals(usbReader.getName() + ", long click to activate", spoken());
        assertFalse(StaticDeclarations.IS_INGENICO_CONNECTED);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        AppRun.idle();
        assertTrue(StaticDeclarations.IS_INGENICO_CONNECTED);
        assertTrue(StaticDeclarations.IS_SWIPER_SETUP_COMPLETED);
        assertEquals(usbReader, Ingenico.getInstance().device().getConnectedDevice());
    }

    @Test
    public void bluetoothRp450cPairsThroughTheJackThenConnects_theJackReaderPairsThroughItsListener_andAFailedDetectionSaysSo() throws Exception {
        // Both readers are attached before launch, and the jack reader is the one connected at
        // start.
        StandInReaders.attach(jackReader, bluetoothReader);
        AppRun.launch();
        assertEquals(jackReader, Ingenico.getInstance().device().getConnectedDevice());
        assertTrue(StaticDeclarations.IS_DEVICE_TYPE_450);
        // The first tap on the Bluetooth RP450c asks for it to be paired through the jack and
        // reports the pairing. Only the second tap connects it.
        tapRow(readerList(), 1);
        assertTrue(ShadowToast.showedToast("Connect the card reader to the audio jack to pair it"));
        assertEquals("Card reader paired", ShadowToast.getTextOfLatestToast());
        tapRow(readerList(), 1);
        assertEquals(bluetoothReader, Ingenico.getInstance().device().getConnectedDevice());

        // Toasts are cleared so that the "paired" toast checked next comes from the jack row tap.
        ShadowToast.reset();
        tapRow(readerList(), 0);
        assertEquals(jackReader, Ingenico.getInstance().device().getConnectedDevice());
        assertEquals("Card reader paired", ShadowToast.getTextOfLatestToast());

        // The list is taken before the jack reader is detached, so row 0 still stands for it, and
        // tapping that row reports the failed detection.
        ListView list = readerList();
        StandInReaders.detach(jackReader);
        AppRun.idle();
        tapRow(list, 0);
        assertEquals("Couldn't detect Ingenico via AudioJack. Try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void atStartAUsbReaderConnectsWithoutATap_elseTheSavedReaderIsUsed() throws Exception {
        StandInReaders.attach(usbReader);
        AppRun.launch();
        assertTrue(StaticDeclarations.IS_INGENICO_CONNECTED);
        // A USB reader found at start connects without a tap and is saved as the reader info.
        assertEquals(usbReader, AppSharedPreferences.getBluetoothDeviceInfo(RuntimeEnvironment.getApplication()));

        // After killing the activity and starting a fresh process, the relaunch tries the saved
        // reader, as the progress message naming it shows.
        MainActivity.getInstance().killMainActivity();
        AppRun.freshProcess();
        AppRun.launch();
        assertTrue(ProgressDialog.class.isInstance(ShadowDialog.getLatestDialog()));
        assertEquals("Connecting to " + usbReader.getName(),
                shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void creditSaleRenewsTheSessionPromptsWithTheAmountAndIsApproved() throws Exception {
        startTripWithReader("{\"currentTip\":3.0,\"tipApplicable\":false,\"confirmationNumber\":\"C-77\"}");
        // The last argument is false here, and in the declined case below it is true.
        StandInReaders.presentCard(new StandInReaders.Card("4111111111111111", CardType.VISA, "1228", POSEntryMode.MagStripe, false));
        tap(R.id.llCreditCardLayout);
        assertTrue(StaticDeclarations.isSessionRenewed);
        assertEquals(View.VISIBLE, MainActivity.getInstance().swipeOverlay.getVisibility());
        // The amount prompted is the fare plus the tip: 15.75 + 3.00 = 18.75.
        assertEquals("$18.75", MainActivity.getInstance().tvPaymentAmountVal.getText().toString());

        // Moving the main looper clock 4 s forward lets the delayed steps of the sale run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        AppRun.idle();
        assertEquals(18.75, StaticDeclarations.PAID_AMOUNT, 0.001);
        assertEquals("$0.00", ((TextView) MainActivity.getInstance().findViewById(R.id.tvTripDetailBalDueVal)).getText().toString());
        assertEquals(View.GONE, MainActivity.getInstance().swipeOverlay.getVisibility());
        JSONObject result = frontSeat.received(3004);
        assertEquals(18.75, result.getDouble("amountPaid"), 0.001);
        assertTrue(result.getBoolean("isPaymentComplete"));
        // A 3006 message carries the card type of the approved sale.
        assertEquals("VISA", frontSeat.received(3006).getString("cardType"));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CaptureSignature.class.getName(), next.getComponent().getClassName());
        assertTrue(Ingenico.getInstance().payment().getPendingTransactions().isEmpty());
    }

    @Test
    public void saleRules_declineShowsTheDialog_6002RenewsAndRetries_chipWaitsForRemoval_otherCardGoesToTheReceipt() throws Exception {
        startTripWithReader("{\"currentTip\":3.0,\"tipApplicable\":false,\"confirmationNumber\":\"C-78\"}");
        // The true flag makes this card be declined, so a dialog shows the response and nothing is
        // paid.
        StandInReaders.presentCard(new StandInReaders.Card("4000000000000002", CardType.VISA, "1228", POSEntryMode.MagStripe, true));
        sale();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Card declined", ((TextView) dialog.findViewById(R.id.tvIngenicoResponseValue)).getText().toString());
        assertEquals(0.0, StaticDeclarations.PAID_AMOUNT, 0.001);
        dialog.findViewById(R.id.btnIngenicoOk).performClick();

        // A contact EMV card of type Other, used for the retried sale.
        StandInReaders.presentCard(new StandInReaders.Card("6011000000000004", CardType.Other, "1228", POSEntryMode.ContactEMV, false));
        tap(R.id.llCreditCardLayout);
        // The session is expired after the tap, so the first attempt fails. After the first 4 s
        // nothing is paid but the session is marked renewed, and after the next 4 s the retry has
        // paid 18.75.
        StandInReaders.expireSession();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        AppRun.idle();
        assertEquals(0.0, StaticDeclarations.PAID_AMOUNT, 0.001);
        assertTrue(StaticDeclarations.isSessionRenewed);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        AppRun.idle();
        assertEquals(18.75, StaticDeclarations.PAID_AMOUNT, 0.001);
        // For a contact EMV card, a progress dialog stays up until the card is removed, and only
        // then does the receipt start.
        assertEquals("Please remove card", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        StandInReaders.removeCard();
        AppRun.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ReceiptActivity.class.getName(), next.getComponent().getClassName());
        // A card of type Other goes to ReceiptActivity rather than CaptureSignature, carrying the
        // confirmation number from tripData.
        assertEquals("C-78", next.getStringExtra("confirmationNumber"));
    }

    @Test
    public void preAuthorisedTripCompletesAfterTheSessionRenewal() throws Exception {
        // Pay status "1" with a cached transaction id completes without a card. The status then
        // becomes "2", and the 3004 message carries that id.
        startTripWithReader("{\"tripPayStatus\":\"1\",\"cachedTransactionId\":\"TXN-PRE-9\",\"tipApplicable\":false,\"confirmationNumber\":\"C-79\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        AppRun.idle();
        assertEquals(15.75, StaticDeclarations.PAID_AMOUNT, 0.001);
        assertEquals("2", StaticDeclarations.tripData.getTripPayStatus());
        assertEquals("TXN-PRE-9", frontSeat.received(3004).getString("transactionID"));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ReceiptActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void creditWithNoReaderSaysSoAndShowsTheReaderList() throws Exception {
        frontSeat = new Peers.FrontSeat();
        AppRun.launch();
        frontSeat.accept();
        frontSeat.send("{\"MessageType\":2001,\"fare\":\"15.75\",\"tripData\":{\"tipApplicable\":false}}");
        AppRun.waitFor("the payment screen", () -> TripPaymentFragment.getInstance().isResumed());
        // With no reader attached, the credit tap shows a toast and switches to the reader list
        // instead of starting a sale.
        tap(R.id.llCreditCardLayout);
        assertEquals("Card reader not connected", ShadowToast.getTextOfLatestToast());
        assertEquals(BluetoothFragment.TAG, StaticDeclarations.fragmentInView);
        assertTrue(BluetoothFragment.getInstance().isResumed());
    }

    /** A dispatch server on the loopback at the given port (0: any free one) that queues each post. */
    private static HttpServer dispatchServer(int port, BlockingQueue<String> posts) throws Exception {
        // A fixed port lets the test start a new server later at the same URL. Port 0 asks for any
        // free one.
        HttpServer dispatch = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        dispatch.createContext("/payments", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        dispatch.start();
        return dispatch;
    }

    /** A standalone trip from the meter, paid by card with the first preset tip. */
    private static void meterTripPaidByCard(String tripFrame) throws Exception {
        Peers.meterTrip(tripFrame);
        // The first preset tip is applied before the contactless MasterCard sale.
        tap(R.id.llBtnTip1);
        StandInReaders.presentCard(new StandInReaders.Card("5500000000000004", CardType.MasterCard, "1228", POSEntryMode.ContactlessEMV, false));
        sale();
    }

    @Test
    public void withoutAFrontSeatAnApprovedSaleIsPostedToDispatch_aFailedPostIsRetriedAndPostingGoesOn() throws Exception {
        // The queue holds up to 4 posts, and add throws if it is full.
        BlockingQueue<String> posts = new ArrayBlockingQueue<>(4);
        // The server is started only to learn a free port and then stopped at once, so the first
        // post to that URL fails.
        HttpServer dispatch = dispatchServer(0, posts);
        int port = dispatch.getAddress().getPort();
        dispatch.stop(0);
        try {
            AppRun.setting(AppSharedPreferences.DISPATCH_URL, "http://127.0.0.1:" + port + "/payments");
            StandInReaders.attach(usbReader);
            Peers.attachMeter(true);
            AppRun.launch();
            meterTripPaidByCard("10.00,0.00");
            // The test waits until the dispatch connection reports that it is not alive, which is
            // the sign that the post failed.
            AppRun.waitFor("the failed post", () -> !MainActivity.getInstance().icabbi.isConnectionAlive());
            // A new server on the same port gets the post when the app retries it, which the poll
            // allows up to 15 s for.
            dispatch = dispatchServer(port, posts);
            JSONObject payment = new JSONObject(posts.poll(15, TimeUnit.SECONDS));
            // 11.50 = fare 10.00 + tip 1.50, and 1.50 is 15% of 10.00.
            assertEquals(11.50, payment.getDouble("amount"), 0.001);
            assertEquals(1.50, payment.getDouble("tip"), 0.001);
            assertEquals("Credit", payment.getString("paymentMethod"));

            meterTripPaidByCard("20.00,0.00");
            // The second trip is posted straight away: 20.00 + 3.00 tip = 23.00.
            assertEquals(23.00, new JSONObject(posts.poll(10, TimeUnit.SECONDS)).getDouble("amount"), 0.001);
        } finally {
            // The variable holds the newest server, so the finally block stops the one that is
            // running.
            dispatch.stop(0);
        }
    }
}
