/*
 * Drives a USB CDC ACM serial port. The constructor takes the first communication-class interface
 * as control and the first CDC-data interface as data, then picks the data interface's bulk IN and
 * OUT endpoints. open() claims the interfaces, sends the line coding, raises the control lines and
 * prepares one UsbRequest on the IN endpoint, which read() needs to start a ReadThread. The
 * setters edit the shared lineCoding array and resend all seven bytes. close() flags the thread,
 * closes the request and releases the interfaces.
 */
package ralleren.bsd.backseat.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * CDC ACM serial port: data over the bulk endpoints of the data interface, line coding and control
 * lines by class requests, received bytes handed to the read callback from a thread of its own.
 */
public class CDCSerialDevice extends UsbSerialDevice {
    /**
     * Per USB, 0x21 means host-to-device, class request, interface recipient.
     */
    private static final int CDC_REQTYPE_HOST2DEVICE = 0x21;
    private static final int CDC_SET_LINE_CODING = 0x20;
    private static final int CDC_SET_CONTROL_LINE_STATE = 0x22;
    /**
     * Bit 0 of the value is DTR and bit 1 is RTS, so 0x0003 raises both.
     */
    private static final int CDC_CONTROL_LINE_ON = 0x0003; // DTR and RTS

    private UsbInterface controlInterface;
    private UsbInterface dataInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    /**
     * In CDC line coding, bytes 0-3 are the baud rate little-endian, byte 4 stop bits, byte 5
     * parity and byte 6 data bits. The setters below write these slots in place.
     */
    private final byte[] lineCoding = {(byte) 0x80, 0x25, 0x00, 0x00, 0x00, 0x00, 0x08}; // 9600 8N1
    private UsbRequest readRequest;
    private ReadThread readThread;

    CDCSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            // Only the first interface of each class is kept. Without a communication interface,
            // controlInterface stays null: open() then claims only the data interface, and control
            // requests go to index 0.
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && controlInterface == null) {
                controlInterface = usbInterface;
            } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA && dataInterface == null) {
                dataInterface = usbInterface;
            }
        }
        if (dataInterface != null) {
            for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = dataInterface.getEndpoint(i);
                // Only bulk endpoints count; if several share a direction, the last one found
                // wins.
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        inEndpoint = endpoint;
                    } else {
                        outEndpoint = endpoint;
                    }
                }
            }
        }
    }

    /**
     * A device counts as CDC when any interface has the CDC data class, even with no communication
     * interface.
     */
    static boolean isCdcDevice(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean open() {
        // Without a data interface both endpoints are null, so this check also guarantees that
        // dataInterface is non-null below.
        if (inEndpoint == null || outEndpoint == null) {
            return false;
        }
        // Passing force = true lets Android detach a kernel driver that holds the interface.
        if (controlInterface != null && !connection.claimInterface(controlInterface, true)) {
            return false;
        }
        if (!connection.claimInterface(dataInterface, true)) {
            return false;
        }
        // The line coding is sent before the control lines are raised; neither transfer's result
        // is checked.
        setControlCommand(CDC_SET_LINE_CODING, 0, lineCoding);
        setControlCommand(CDC_SET_CONTROL_LINE_STATE, CDC_CONTROL_LINE_ON, null);
        readRequest = new UsbRequest();
        // If initialize fails, open() returns false, but readRequest stays set.
        return readRequest.initialize(connection, inEndpoint);
    }

    @Override
    public void close() {
        // The thread sees the flag only after its current wait returns, and data that arrives then
        // is dropped instead of passed on.
        if (readThread != null) {
            readThread.stopped = true;
            readThread = null;
        }
        if (readRequest != null) {
            readRequest.close();
            readRequest = null;
        }
        // The connection itself stays open; only the interfaces are released.
        if (controlInterface != null) {
            connection.releaseInterface(controlInterface);
        }
        if (dataInterface != null) {
            connection.releaseInterface(dataInterface);
        }
    }

    @Override
    public void write(byte[] buffer) {
        // A timeout of 0 waits without limit, and the byte count returned by bulkTransfer is not
        // used.
        connection.bulkTransfer(outEndpoint, buffer, buffer.length, 0);
    }

    @Override
    public int read(UsbReadCallback callback) {
        // Returns -1 before open() has built the request, or after close().
        if (readRequest == null) {
            return -1;
        }
        // Each request is sized to one IN packet. A read() while a thread is already running
        // starts a second thread and replaces the reference.
        readThread = new ReadThread(connection, readRequest, inEndpoint.getMaxPacketSize(), callback);
        readThread.start();
        return 0;
    }

    @Override
    public void setBaudRate(int baudRate) {
        // The rate is stored little-endian; since >> binds before &, each byte is (rate >> n) &
        // 0xff. For example, 115200 = 0x1C200 gives bytes 0x00, 0xC2, 0x01, 0x00.
        lineCoding[0] = (byte) (baudRate & 0xff);
        lineCoding[1] = (byte) (baudRate >> 8 & 0xff);
        lineCoding[2] = (byte) (baudRate >> 16 & 0xff);
        lineCoding[3] = (byte) (baudRate >> 24 & 0xff);
        setControlCommand(CDC_SET_LINE_CODING, 0, lineCoding);
    }

    @Override
    public void setDataBits(int dataBits) {
        // The value is stored as given, with no range check.
        lineCoding[6] = (byte) dataBits;
        setControlCommand(CDC_SET_LINE_CODING, 0, lineCoding);
    }

    /** 1 or 2 stop bits (line coding 0 or 2). */
    @Override
    public void setStopBits(int stopBits) {
        // Any argument other than 2, including 1, maps to 0.
        lineCoding[4] = (byte) (stopBits == 2 ? 2 : 0);
        setControlCommand(CDC_SET_LINE_CODING, 0, lineCoding);
    }

    /** 0 none, 1 odd, 2 even, 3 mark, 4 space, as the line coding numbers them. */
    @Override
    public void setParity(int parity) {
        // The value is passed through unchanged, with no range check.
        lineCoding[5] = (byte) parity;
        setControlCommand(CDC_SET_LINE_CODING, 0, lineCoding);
    }

    /** CDC ACM has no flow control of its own; the port runs without it. */
    @Override
    public void setFlowControl(int flowControl) {
    }

    private int setControlCommand(int request, int value, byte[] data) {
        // wIndex is the control interface's number, or 0 when none was found. The timeout of 0
        // waits without limit.
        int index = controlInterface != null ? controlInterface.getId() : 0;
        return connection.controlTransfer(CDC_REQTYPE_HOST2DEVICE, request, value, index, data, data == null ? 0 : data.length, 0);
    }

    private static class ReadThread extends Thread {
        private final UsbDeviceConnection connection;
        private final UsbRequest request;
        private final UsbReadCallback callback;
        private final int packetSize;
        volatile boolean stopped;

        ReadThread(UsbDeviceConnection connection, UsbRequest request, int packetSize, UsbReadCallback callback) {
            super("CDCSerialDevice read");
            setDaemon(true);
            this.connection = connection;
            this.packetSize = packetSize;
            this.request = request;
            this.callback = callback;
        }

        @Override
        public void run() {
            // One packet of the IN endpoint per request.
            ByteBuffer buffer = ByteBuffer.allocate(packetSize);
            while (!stopped) {
                try {
                    buffer.clear();
                    // queue fails once the request is closed or cannot be submitted, and that ends
                    // the thread.
                    if (!request.queue(buffer)) {
                        return;
                    }
                    connection.requestWait();
                    // After completion, the buffer's position holds the number of bytes received.
                    int length = buffer.position();
                    if (length > 0 && !stopped) {
                        // The data is copied so the buffer can be refilled by the next request
                        // while the callback still holds it.
                        callback.onReceivedData(Arrays.copyOf(buffer.array(), length));
                    }
                } catch (Exception e) {
                    // Any exception ends the thread, and reading stops until read() is called
                    // again.
                    Log.d("Backseat", "[Exception in CDCSerialDevice:ReadThread] \n[" + e.getLocalizedMessage() + "]");
                    return;
                }
            }
        }
    }
}
