package ralleren.bsd.backseat;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Message;
import android.os.Messenger;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.fragments.HomeFragment;
import ralleren.bsd.backseat.fragments.TripPaymentFragment;
import ralleren.bsd.backseat.messages.ByteArray;
import ralleren.bsd.backseat.services.UsbService;
import ralleren.bsd.backseat.usbserial.UsbSerialInterface;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static ralleren.bsd.backseat.AppRun.text;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeterTest extends AppTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private UsbService startWithMeter(boolean permission) {
        UsbService service = Peers.attachMeter(permission);
        AppRun.launch();
        return service;
    }

    /** Hex of every byte the app has written to the meter since the last call. */
    private static String written() throws Exception {
        InputStream stream = shadowOf(Peers.meterConnection()).getOutgoingDataStream();
        byte[] bytes = new byte[stream.available()];
        assertEquals(bytes.length, stream.read(bytes, 0, bytes.length));
        return ByteArray.byteArrayToHexString(bytes);
    }

    private static void fromMeter(String text) {
        Peers.fromMeter(text);
    }

    @Test
    public void bindingOpensThePortUnlocksTheMeterAsksItsStatusAndDetachCloses() throws Exception {
        startWithMeter(true);
        // unlock, disable MDT validation, then the status request of the registered client
        assertEquals("025503" + "024403" + "027303", written());

        app.sendBroadcast(new Intent(UsbService.ACTION_USB_DETACHED));
        AppRun.idle();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> UsbService.ACTION_USB_DISCONNECTED.equals(intent.getAction())));
        assertThrows(IllegalStateException.class, () -> fromMeter("\u0002S1\u0003"));
    }

    @Test
    public void bindingAndAGrantedPermissionOpenThePortOffTheMainThread() throws Exception {
        UsbService service = Peers.attachMeter(true);
        StringBuilder frames = new StringBuilder();
        service.onBind(new Intent(app, UsbService.class));
        // the unlock waits 300 ms before it disables MDT validation: not on the caller's thread
        assertFalse(frames.append(writtenNow()).toString().contains("024403"));
        AppRun.waitFor("the unlock", () -> frames.append(writtenNow()).toString().equals("025503" + "024403"));

        frames.setLength(0);
        app.sendBroadcast(new Intent("com.android.example.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        AppRun.idle();
        assertFalse(frames.append(writtenNow()).toString().contains("024403"));
        AppRun.waitFor("the unlock after the grant", () -> frames.append(writtenNow()).toString().equals("025503" + "024403"));
    }

    /** As written(), or nothing while the port is not yet open. */
    private static String writtenNow() {
        try {
            return written();
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void permissionNotGrantedIsToldAndAskedAgain() {
        startWithMeter(false);
        app.sendBroadcast(new Intent("com.android.example.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        AppRun.idle();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> UsbService.ACTION_USB_PERMISSION_NOT_GRANTED.equals(intent.getAction())));
    }

    @Test
    public void eachCommandWritesItsFrame() throws Exception {
        UsbService service = startWithMeter(true);
        written();
        service.lockMeter();
        assertEquals("024C03" + "024503", written());
        service.unlockMeter();
        assertEquals("025503" + "024403", written());
        service.enable_MDT_validation();
        assertEquals("024503", written());
        service.disable_MDT_validation();
        assertEquals("024403", written());
        service.Request_Meter_Status();
        assertEquals("027303", written());
        service.queryMeterTripData();
        assertEquals("027403", written());
        Message message = Message.obtain(null, 1000, new byte[]{2, 'L', 3});
        ((Messenger) ReflectionHelpers.getField(service, "usbMessenger")).send(message);
        AppRun.idle();
        assertEquals("024C03", written());
    }

    @Test
    public void meterDrivesTheTrip_aNewTripStartsWithoutTheDiscount() throws Exception {
        frontSeat = new Peers.FrontSeat();
        startWithMeter(true);
        frontSeat.accept();
        fromMeter("\u0002S1\u0003");
        fromMeter("\u0002T12.50,1.00\u0003");
        AppRun.waitFor("the trip data", () -> text(R.id.tvTripDetailTotalVal).equals("$13.50"));
        assertEquals("$12.50", text(R.id.tvTripDetailFareVal));
        assertEquals("$1.00", text(R.id.tvTripDetailExtrasVal));
        assertEquals(1, MainActivity.getInstance().isMeterON);

        fromMeter("\u0002S2\u0003");
        AppRun.waitFor("the payment screen", () -> TripPaymentFragment.getInstance().isResumed());
        assertEquals(TripPaymentFragment.TAG, StaticDeclarations.fragmentInView);
        assertEquals("$13.50", text(R.id.tvTripDetailBalDueVal));
        assertEquals(13.50, StaticDeclarations.DUE_AMOUNT, 0.001);
        frontSeat.send("{\"MessageType\":2001,\"discount\":3.00}");
        AppRun.waitFor("the discount", () -> text(R.id.tvTripDetailTotalVal).equals("$10.50"));

        fromMeter("\u0002S0\u0003");
        fromMeter("\u0002S1\u0003");
        AppRun.waitFor("a fresh trip", () -> HomeFragment.getInstance().isResumed());
        assertEquals("$0.00", text(R.id.tvTripDetailTotalVal));
        assertEquals("0", StaticDeclarations.tripData.getTripPayStatus());
        fromMeter("\u0002T10.00,0.00\u0003");
        AppRun.waitFor("the next fare", () -> text(R.id.tvTripDetailFareVal).equals("$10.00"));
        assertEquals("$10.00", text(R.id.tvTripDetailTotalVal));
    }

    @Test
    public void framesSplitAcrossReadsAreJoined_eachFrameOfARead_bytesOutsideAFrameChangeNothing() throws Exception {
        UsbService service = startWithMeter(true);
        fromMeter("\u0002T12.5");
        Thread.sleep(200);
        fromMeter("0,2.00\u0003");
        AppRun.waitFor("the split frame", () -> text(R.id.tvTripDetailTotalVal).equals("$14.50"));

        fromMeter("garbage");
        fromMeter("\u0002T3.00,0.00\u0003");
        AppRun.waitFor("the next frame", () -> text(R.id.tvTripDetailTotalVal).equals("$3.00"));
        fromMeter("9.99,9.99");
        Thread.sleep(300);
        AppRun.idle();
        assertEquals("$3.00", text(R.id.tvTripDetailTotalVal));

        // one read that holds two frames, then bytes after the last one
        UsbSerialInterface.UsbReadCallback read = ReflectionHelpers.getField(service, "mCallback");
        read.onReceivedData("\u0002S1\u0003\u0002T4.00,1.00\u0003x\u0003".getBytes(StandardCharsets.US_ASCII));
        AppRun.waitFor("both frames", () -> MainActivity.getInstance().isMeterON == 1 && text(R.id.tvTripDetailTotalVal).equals("$5.00"));
        read.onReceivedData("\u0002T6.00,0.00\u0003".getBytes(StandardCharsets.US_ASCII));
        AppRun.waitFor("the next frame", () -> text(R.id.tvTripDetailTotalVal).equals("$6.00"));
    }
}
