package ralleren.bsd.backseat;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.fragments.HomeFragment;
import ralleren.bsd.backseat.fragments.TripPaymentFragment;
import ralleren.bsd.backseat.services.BackseatService;
import ralleren.bsd.backseat.services.UsbService;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers that play the taxi meter (USB) and the front seat (TCP on 127.0.0.1). */
public final class Peers {
    private Peers() {
    }

    /** Attaches a CDC meter and lets UsbService bind; call before AppRun.launch(). */
    public static UsbService attachMeter(boolean permission) {
        // Robolectric's UsbRequest waits for a whole buffer: packets of one byte let each byte through.
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface control = new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new UsbEndpoint[0]);
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new UsbEndpoint[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "meter", 0, 100);
        configuration.setInterfaces(new UsbInterface[]{control, data});
        UsbDevice meter = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2341, 0x0043, 2, 0, 0, "Meter maker", "Taxi meter", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(meter, permission);
        return AppRun.bindableService(UsbService.class);
    }

    public static UsbDeviceConnection meterConnection() {
        return ReflectionHelpers.getStaticField(UsbService.class, "connection");
    }

    public static void fromMeter(String text) {
        shadowOf(meterConnection()).writeIncomingData(text.getBytes(StandardCharsets.US_ASCII));
    }

    /** The meter starts a new trip (vacant, hired), sends its trip data, then time off; waits for the trip's payment screen. */
    public static void meterTrip(String tripFrame) throws InterruptedException {
        fromMeter("\u0002S0\u0003");
        fromMeter("\u0002S1\u0003");
        AppRun.waitFor("a new trip", () -> MainActivity.getInstance().isMeterON == 1 && HomeFragment.getInstance().isResumed());
        fromMeter("\u0002T" + tripFrame + "\u0003");
        fromMeter("\u0002S2\u0003");
        AppRun.waitFor("the payment screen", () -> TripPaymentFragment.getInstance().isResumed());
    }

    /** The front seat: listens on 127.0.0.1, set in the app's settings; call before AppRun.launch(). */
    public static class FrontSeat implements Closeable {
        private final ServerSocket server;
        private Socket link;
        private PrintWriter toApp;
        private BufferedReader fromApp;

        public FrontSeat() throws IOException {
            server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            server.setSoTimeout(10000);
            AppRun.setting(AppSharedPreferences.FRONT_SEAT_ADDRESS, "127.0.0.1:" + server.getLocalPort());
            AppRun.bindableService(BackseatService.class);
        }

        /** Waits for the app to connect; call after AppRun.launch(). */
        public FrontSeat accept() throws IOException {
            link = server.accept();
            link.setSoTimeout(10000);
            toApp = new PrintWriter(link.getOutputStream(), true);
            fromApp = new BufferedReader(new InputStreamReader(link.getInputStream(), StandardCharsets.UTF_8));
            return this;
        }

        public void send(String line) {
            toApp.println(line);
        }

        /** The next line the app sends with this MessageType, skipping others. */
        public JSONObject received(int messageType) throws Exception {
            while (true) {
                JSONObject message = new JSONObject(fromApp.readLine());
                if (message.getInt("MessageType") == messageType) {
                    return message;
                }
            }
        }

        @Override
        public void close() throws IOException {
            server.close();
            if (link != null) {
                link.close();
            }
        }
    }
}
