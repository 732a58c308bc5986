/*
 * Robolectric tests that drive the back-seat payment screens end to end, fed either by a
 * front-seat peer that sends JSON messages with a MessageType or by a meter peer that sends a
 * trip. Each test picks one of the two start helpers, then taps views, presents cards through
 * StandInReaders and asserts on screen text, toasts, started intents, the shared
 * StaticDeclarations state and the numbered messages the front seat gets back. The helpers attach
 * the USB reader before launch. Delayed app work is brought forward by advancing the main looper
 * clock, and AppRun.waitFor polls until background replies land.
 */
package ralleren.bsd.backseat;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ralleren.bsd.backseat.activities.CaptureSignature;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.activities.ReceiptActivity;
import ralleren.bsd.backseat.classes.BackSeatStatus;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.fragments.CardTypeFragment;
import ralleren.bsd.backseat.fragments.HomeFragment;
import ralleren.bsd.backseat.fragments.TripPaymentFragment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static ralleren.bsd.backseat.AppRun.sale;
import static ralleren.bsd.backseat.AppRun.tap;
import static ralleren.bsd.backseat.AppRun.text;
import static ralleren.bsd.backseat.AppRun.view;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTest {
    /**
     * One USB reader device, attached by both start helpers before each launch so the app has a
     * reader to charge against.
     */
    private final Device usbReader = new Device(DeviceType.RP750x, CommunicationType.Usb, "RP750x-dev/bus/usb/001/005", "usb-5");

    /** Starts with the front seat and the USB reader; the front seat sends this 2001 message. */
    private void startWithFrontSeat(String message) throws Exception {
        // The reader is attached before the launch.
        StandInReaders.attach(usbReader);
        frontSeat = new Peers.FrontSeat();
        AppRun.launch();
        // The peer accepts only after the app has launched, and the message is sent only after
        // that, so the app is connected when it arrives.
        frontSeat.accept();
        frontSeat.send(message);
        // Returns only once the payment fragment is resumed, so callers can read its views
        // straight away.
        AppRun.waitFor("the payment screen", () -> TripPaymentFragment.getInstance().isResumed());
    }

    /** Starts standalone with the meter and the USB reader; the meter sends a trip and time off. */
    private void startWithMeter(String tripFrame) throws Exception {
        StandInReaders.attach(usbReader);
        // The meter has to be attached before the launch.
        Peers.attachMeter(true);
        AppRun.launch();
        // The frame holds the fare and the extras, as the trip detail assertions in the first test
        // show: 20.00 and 2.00.
        Peers.meterTrip(tripFrame);
    }

    @Test
    public void tripDetailShowsEachAmountAndItsTotalFollowsTheTip() throws Exception {
        startWithMeter("20.00,2.00");
        assertEquals("$20.00", text(R.id.tvTripDetailFareVal));
        assertEquals("$2.00", text(R.id.tvTripDetailExtrasVal));
        assertEquals("$22.00", text(R.id.tvTripDetailTotalVal));
        // The first tip preset is 15 percent of the 22.00 fare plus extras: 3.30, which brings the
        // total to 25.30. With nothing paid yet, the balance due equals that total.
        tap(R.id.llBtnTip1);
        assertEquals("$3.30", text(R.id.tvTripDetailTipVal));
        assertEquals("$25.30", text(R.id.tvTripDetailTotalVal));
        assertEquals("$0.00", text(R.id.tvTripDetailAmountPaidVal));
        assertEquals("$25.30", text(R.id.tvTripDetailBalDueVal));
        assertEquals(View.INVISIBLE, view(R.id.btnCheckCardBal).getVisibility());
    }

    @Test
    public void cardTypeScreen_iconsFromLinks_cashAndCardGoHome_programAsksPassengersAndReadsTheCard_balanceShowsAtHomeAndArmsThePrepaidSale() throws Exception {
        // Every path the server is asked for, even city.gif, gets the same PNG bytes with status
        // 200. The loopback address and port 0 let the system pick a free port, which is read back
        // to build the icon links.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/prepaid.png"));
        HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        images.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        images.start();
        try {
            String base = "http://127.0.0.1:" + images.getAddress().getPort() + "/";
            startWithFrontSeat("{\"MessageType\":2001,\"fare\":\"12.00\",\"iconLinks\":["
                    + "{\"iconID\":\"1\",\"iconName\":\"Cash\",\"iconLink\":\"" + base + "cash.png\"},"
                    + "{\"iconID\":\"2\",\"iconName\":\"Visa card\",\"iconLink\":\"" + base + "card.png\"},"
                    + "{\"iconID\":\"3\",\"iconName\":\"City Ride\",\"iconLink\":\"" + base + "city.gif\"}],"
                    + "\"tripData\":{\"tipApplicable\":false}}");
            MainActivity.getInstance().showFragment(CardTypeFragment.TAG);
            AppRun.idle();
            View screen = CardTypeFragment.getInstance().getView();
            ImageView cash = screen.findViewById(R.id.ivCash);
            // The icon counts as loaded only when its bitmap was not created from the bundled
            // icon_cash resource, that is, when the downloaded image has replaced the default.
            AppRun.waitFor("the cash icon", () -> cash.getDrawable() instanceof BitmapDrawable
                    && shadowOf(((BitmapDrawable) cash.getDrawable()).getBitmap()).getCreatedFromResId() != R.drawable.icon_cash);
            assertEquals(View.GONE, screen.findViewById(R.id.ivCityRide).getVisibility());

            // The status message is the icon's name from the link list followed by " Payment", and
            // the tap leads back to the home screen.
            tap(screen.findViewById(R.id.ivCard));
            assertEquals("Visa card Payment", BackSeatStatus.statusMsg);
            assertEquals(HomeFragment.TAG, StaticDeclarations.fragmentInView);

            MainActivity.getInstance().showFragment(CardTypeFragment.TAG);
            AppRun.idle();
            // The card is presented before the icon tap, so the read that follows the passenger
            // choice finds it.
            StandInReaders.presentCard(new StandInReaders.Card("6035000000001111", CardType.Other, "1230", POSEntryMode.MagStripe, false));
            tap(CardTypeFragment.getInstance().getView().findViewById(R.id.ivCityRide));
            Dialog passengers = CardTypeFragment.getInstance().passengerCountDialog;
            tap(passengers.findViewById(R.id.btnPassenger2));
            // The 3009 reply carries the chosen icon name, the passenger count and track-style
            // data built from the card number and expiry, in the form %B<number>^<expiry>?.
            JSONObject cardData = frontSeat.received(3009);
            assertEquals("City Ride", cardData.getString("cardType"));
            assertEquals("2", cardData.getString("passengerCount"));
            assertEquals("%B6035000000001111^1230?", cardData.getString("cardData"));

            // A trip naming the same payment method with a cardBalance shows that balance on the
            // home screen and hides the balance due.
            String trip = "{\"MessageType\":2001,\"tripData\":{\"cardBalance\":30.0,\"paymentMethod\":\"City Ride\",\"tipApplicable\":false}}";
            frontSeat.send(trip);
            AppRun.waitFor("the balance", () -> text(R.id.tvTripDetailInquiryResponse).equals("City Ride balance: $30.00"));
            assertEquals(HomeFragment.TAG, StaticDeclarations.fragmentInView);
            assertEquals(View.INVISIBLE, view(R.id.tvTripDetailBalDueVal).getVisibility());

            // Sending the same trip a second time opens the payment screen with the prepaid
            // layout. The front seat then gets a 3002 and a fresh 3009, and no automatic charge
            // fails.
            frontSeat.send(trip);
            AppRun.waitFor("the payment screen", () -> TripPaymentFragment.getInstance().isResumed());
            assertEquals(View.VISIBLE, view(R.id.llPrepaidCreditCardLayout).getVisibility());
            assertEquals("City Ride", frontSeat.received(3002).getString("paymentMethod"));
            assertEquals("City Ride", frontSeat.received(3009).getString("cardType"));
            assertFalse(ShadowToast.showedToast("Auto perform failed"));
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            images.stop(0);
        }
    }

    @Test
    public void frontSeatTurnsAccessibilityMode_inItATapOnAnIconSpeaksAndALongPressActs() throws Exception {
        frontSeat = new Peers.FrontSeat();
        AppRun.launch();
        frontSeat.accept();
        // The first pass turns the mode on and the second turns it off. Each pass checks how the
        // same cash icon reacts.
        for (boolean accessibilityMode : new boolean[]{true, false}) {
            frontSeat.send("{\"MessageType\":2001,\"accessibilityMode\":" + accessibilityMode + "}");
            // The mode arrives from the front seat on another thread, so the test polls for the
            // shared flag.
            AppRun.waitFor("the mode", () -> StaticDeclarations.IS_ACCESSIBILITY_MODE == accessibilityMode);
            MainActivity.getInstance().showFragment(CardTypeFragment.TAG);
            AppRun.idle();
            View cash = CardTypeFragment.getInstance().getView().findViewById(R.id.ivCash);
            if (accessibilityMode) {
                // In accessibility mode a tap only speaks the cash label through text-to-speech
                // and stays on the card type screen. The long press is what acts.
                tap(cash);
                assertEquals(RuntimeEnvironment.getApplication().getString(R.string.card_type_fragment_cash),
                        shadowOf(StaticFunctions.textToSpeech).getLastSpokenText());
                assertEquals(CardTypeFragment.TAG, StaticDeclarations.fragmentInView);
                cash.performLongClick();
                AppRun.idle();
            } else {
                tap(cash);
            }
            // Both passes end at home: in one through the long press, in the other through the
            // plain tap.
            assertEquals(HomeFragment.TAG, StaticDeclarations.fragmentInView);
        }
    }

    @Test
    public void tipPresetsFromTheFare_keypadEntersACustomTip_maxTipRefuses_skipClears() throws Exception {
        startWithFrontSeat("{\"MessageType\":2001,\"fare\":\"23.40\",\"tripData\":{\"maxTip\":10}}");
        // The three presets are 15, 20 and 25 percent of 23.40: 3.51, 4.68 and 5.85.
        assertEquals("$3.51", text(R.id.tvBtnTip1));
        assertEquals("$4.68", text(R.id.tvBtnTip2));
        assertEquals("$5.85", text(R.id.tvBtnTip3));
        tap(R.id.llbtnTip2);
        assertEquals(4.68, StaticDeclarations.TIP, 0.001);
        assertEquals(View.VISIBLE, view(R.id.rlPaymentTypesLayout).getVisibility());

        tap(R.id.rlBtnTipOther);
        Dialog keypad = TripPaymentFragment.getInstance().tipDialog;
        EditText amount = keypad.findViewById(R.id.etTipDialogVal);
        // The keypad opens holding the tip chosen so far.
        assertEquals("$4.68", amount.getText().toString());
        // After the three clears, the keys 2, 5 and 0 give $2.50. The dot is refused with a toast
        // because the amount already has a decimal point.
        for (int key : new int[]{R.id.btnClear, R.id.btnClear, R.id.btnClear, R.id.btn2, R.id.btn5, R.id.btnZero, R.id.btnDot}) {
            tap(keypad.findViewById(key));
        }
        assertEquals("second decimal not allowed", ShadowToast.getTextOfLatestToast());
        assertEquals("$2.50", amount.getText().toString());
        // the cap is 10 % of the 23.40 fare
        tap(keypad.findViewById(R.id.btnEnter));
        // maxTip is a percentage of the fare, so 10 of 23.40 gives a cap of 2.34. The 2.50 entry
        // is refused, the keypad stays open and the earlier 4.68 tip stands.
        assertEquals("Entered Tip Amount is greater than Allowed Tip Amount: $2.34", ShadowToast.getTextOfLatestToast());
        assertTrue(keypad.isShowing());
        assertEquals(4.68, StaticDeclarations.TIP, 0.001);

        // The new entry of 2.00 is under the 2.34 cap, so Enter accepts it and closes the keypad.
        // The total becomes 23.40 + 2.00 = 25.40.
        for (int key : new int[]{R.id.btnClear, R.id.btnClear, R.id.btnClear, R.id.btn2, R.id.btnZero, R.id.btnZero, R.id.btnEnter}) {
            tap(keypad.findViewById(key));
        }
        assertFalse(keypad.isShowing());
        assertEquals(2.00, StaticDeclarations.TIP, 0.001);
        assertEquals("$25.40", text(R.id.tvTripDetailTotalVal));

        tap(R.id.rlBtnTipOther);
        keypad = TripPaymentFragment.getInstance().tipDialog;
        for (int i = 0; i < 3; i++) {
            tap(keypad.findViewById(R.id.btnClear));
        }
        // With the field cleared, the Enter button reads Skip, and pressing it sets the tip to
        // zero.
        assertEquals("Skip", ((TextView) keypad.findViewById(R.id.btnEnter)).getText().toString());
        tap(keypad.findViewById(R.id.btnEnter));
        assertEquals(0.0, StaticDeclarations.TIP, 0.001);
        assertEquals("$23.40", text(R.id.tvTripDetailTotalVal));
        // shown again, the screen keeps the skipped tip
        MainActivity.getInstance().showFragment(TripPaymentFragment.TAG);
        AppRun.idle();
        assertEquals(0.0, StaticDeclarations.TIP, 0.001);
        assertEquals("$23.40", text(R.id.tvTripDetailTotalVal));
    }

    @Test
    public void cashStandaloneShowsTheBalanceAndOpensTheReceipt() throws Exception {
        startWithMeter("18.00,0.00");
        // A 15 percent tip on 18.00 makes 20.70. The cash layout shows that total, and the receipt
        // activity is started with it as the totalFare extra.
        tap(R.id.llBtnTip1);
        tap(R.id.llCashButtonLayout);
        assertEquals(View.VISIBLE, view(R.id.rlCashLayout).getVisibility());
        assertEquals("$20.70", text(R.id.tvTotalVal1));
        Intent receipt = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ReceiptActivity.class.getName(), receipt.getComponent().getClassName());
        assertEquals("20.70", receipt.getStringExtra("totalFare"));
    }

    @Test
    public void splitChargesAPartAndRefusesMoreThanDue() throws Exception {
        startWithFrontSeat("{\"MessageType\":2001,\"fare\":\"25.10\",\"tripData\":{\"tipApplicable\":false}}");
        // The card is presented before the split dialog, so the partial charge finds it.
        StandInReaders.presentCard(new StandInReaders.Card("4111111111111111", CardType.Other, "1228", POSEntryMode.MagStripe, false));
        tap(R.id.btnSplitPayment);
        Dialog split = TripPaymentFragment.getInstance().postSplitPaymentDialog;
        EditText amount = split.findViewById(R.id.et_amount_to_charge);
        // The dialog starts with the full amount due.
        assertEquals("25.10", amount.getText().toString());
        amount.setText("30.00");
        tap(split.findViewById(R.id.charge_amount_btn_ok_dialog));
        // An amount above the 25.10 due is refused, and nothing is set to charge.
        assertEquals("You can not charge more than due amount", ShadowToast.getTextOfLatestToast());
        assertEquals(0.0, StaticDeclarations.AMOUNT_TO_CHARGE, 0.001);

        tap(R.id.btnSplitPayment);
        split = TripPaymentFragment.getInstance().postSplitPaymentDialog;
        ((EditText) split.findViewById(R.id.et_amount_to_charge)).setText("10.00");
        tap(split.findViewById(R.id.charge_amount_btn_ok_dialog));
        assertEquals("$10.00", text(R.id.tvTotalVal1));
        // Advancing the clock four seconds runs the charge the app posted with a delay, with no
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        AppRun.idle();
        assertEquals(10.00, StaticDeclarations.PAID_AMOUNT, 0.001);
        // After paying 10.00 the balance is 25.10 - 10.00 = 15.10, and the payment types come back
        // for the rest.
        assertEquals("$15.10", text(R.id.tvTripDetailBalDueVal));
        assertEquals(View.VISIBLE, view(R.id.rlPaymentTypesLayout).getVisibility());
    }

    @Test
    public void prepayTripChargesPrepayPlusTipAtOnceAndTellsTheFrontSeat_checkBalanceHidesWhilePaid() throws Exception {
        // The card is presented before launch, because the prepay sale starts on its own once the
        // trip arrives.
        StandInReaders.presentCard(new StandInReaders.Card("4111111111111111", CardType.Other, "1228", POSEntryMode.MagStripe, false));
        startWithFrontSeat("{\"MessageType\":2001,\"allowCheckBalance\":true,\"tripData\":{\"prePaySaleAmount\":20.0,\"currentExtra\":2.5,\"currentTip\":2.0,\"tipApplicable\":false,\"serviceID\":\"S-1\"}}");
        // The total charged at once is the 20.0 prepay plus the 2.0 tip.
        assertEquals("$22.00", text(R.id.tvTotalVal1));
        assertEquals(View.VISIBLE, view(R.id.btnCheckCardBal).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        AppRun.idle();
        // The 3013 reply reports success and the paid amount, and echoes the trip's serviceID.
        JSONObject result = frontSeat.received(3013);
        assertTrue(result.getBoolean("isSuccess"));
        assertEquals(22.0, result.getDouble("paidAmount"), 0.001);
        assertEquals("S-1", result.getString("serviceID"));
        assertEquals("2", StaticDeclarations.tripData.getTripPayStatus());
        assertEquals("$0.00", text(R.id.tvTripDetailBalDueVal));
        // The check-balance button stays hidden while the trip is paid.
        assertEquals(View.INVISIBLE, view(R.id.btnCheckCardBal).getVisibility());

        frontSeat.send("{\"MessageType\":2001,\"fare\":\"9.00\",\"tripData\":{\"tipApplicable\":false}}");
        // The next unpaid trip brings the button back, and tapping it opens the card type screen.
        AppRun.waitFor("the next trip", () -> view(R.id.btnCheckCardBal).getVisibility() == View.VISIBLE);
        tap(R.id.btnCheckCardBal);
        assertEquals(CardTypeFragment.TAG, StaticDeclarations.fragmentInView);
    }

    @Test
    public void declinedPrepaySaleGoesHomeAndItsDialogClosesItself() throws Exception {
        // This card's sale is declined, as the false 3013 result and the dialog text show.
        StandInReaders.presentCard(new StandInReaders.Card("4000000000000002", CardType.VISA, "1228", POSEntryMode.MagStripe, true));
        startWithFrontSeat("{\"MessageType\":2001,\"tripData\":{\"prePaySaleAmount\":20.0,\"tipApplicable\":false}}");
        TripPaymentFragment payment = TripPaymentFragment.getInstance();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        AppRun.idle();
        assertFalse(frontSeat.received(3013).getBoolean("isSuccess"));
        assertEquals(HomeFragment.TAG, StaticDeclarations.fragmentInView);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Card declined", ((TextView) dialog.findViewById(R.id.tvIngenicoResponseValue)).getText().toString());
        // the one-minute auto-close, run here rather than waited for
        payment.ingenicoResponseDialogTimerTask.run();
        AppRun.idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void voucherTripShowsTheNoticeAndNoPaymentButtons() throws Exception {
        // A trip with this payment method shows the voucher notice and no payment buttons. The
        // method is reported to the front seat as "Voucher".
        startWithFrontSeat("{\"MessageType\":2001,\"fare\":\"30.00\",\"tripData\":{\"paymentMethod\":\"ACME-V\",\"tipApplicable\":false}}");
        assertEquals(View.VISIBLE, view(R.id.tvVoucher).getVisibility());
        assertEquals(View.GONE, view(R.id.rlPaymentTypesLayout).getVisibility());
        assertEquals("Voucher", frontSeat.received(3002).getString("paymentMethod"));
    }

    @Test
    public void signatureIsRequiredBeforeTheReceipt_whichShowsTheTripAndReturnsHome() throws Exception {
        startWithMeter("30.00,0.00");
        StandInReaders.presentCard(new StandInReaders.Card("4111111111111111", CardType.VISA, "1228", POSEntryMode.MagStripe, false));
        // A 15 percent tip on the 30.00 meter fare makes 34.50, the total the receipt shows.
        tap(R.id.llBtnTip1);
        sale();
        Intent toSignature = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CaptureSignature.class.getName(), toSignature.getComponent().getClassName());

        CaptureSignature signature = Robolectric.buildActivity(CaptureSignature.class, toSignature).setup().get();
        // Done with an empty pad is refused with a toast, and the activity stays open.
        signature.findViewById(R.id.btnSignatureDone).performClick();
        AppRun.idle();
        assertEquals("Please sign before pressing Done", ShadowToast.getTextOfLatestToast());
        assertFalse(signature.isFinishing());
        // The pad is the first child of the frame. A down, a move and an up event together draw
        // one stroke on it.
        View pad = ((android.view.ViewGroup) signature.findViewById(R.id.flSignaturePad)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 90, 20, 0));
        signature.findViewById(R.id.btnSignatureDone).performClick();
        assertTrue(signature.isFinishing());
        // Once signed, Done finishes the activity after writing a non-empty signature.png in the
        // app's files directory.
        assertTrue(new File(signature.getFilesDir(), "signature.png").length() > 0);

        Intent toReceipt = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ReceiptActivity.class.getName(), toReceipt.getComponent().getClassName());
        ReceiptActivity receipt = Robolectric.buildActivity(ReceiptActivity.class, toReceipt).setup().get();
        assertEquals("Total fare: $34.50", ((TextView) receipt.findViewById(R.id.tvReceiptTotalFare)).getText().toString());
        // This sale gives no confirmation number, so only the label is shown.
        assertEquals("Confirmation number: ", ((TextView) receipt.findViewById(R.id.tvReceiptConfirmationNumber)).getText().toString());
        receipt.findViewById(R.id.btnReceiptDone).performClick();
        AppRun.idle();
        assertTrue(receipt.isFinishing());
        assertEquals(HomeFragment.TAG, StaticDeclarations.fragmentInView);
    }
}
