/*
 * Base for serial ports over USB. It keeps the device and its open connection for subclasses and
 * stores the CTS and DSR callbacks. The factory returns a CDCSerialDevice only for a device with a
 * CDC data interface, otherwise null; opening and configuring are left to the returned port's
 * methods.
 */
package ralleren.bsd.backseat.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public abstract class UsbSerialDevice implements UsbSerialInterface {
    protected final UsbDevice device;
    protected final UsbDeviceConnection connection;
    protected UsbCTSCallback ctsCallback;
    protected UsbDSRCallback dsrCallback;

    protected UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    /** A CDC ACM serial port for the device, or null when it has no CDC data interface. */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        // A null device or connection returns null before any interface is inspected.
        if (device == null || connection == null || !CDCSerialDevice.isCdcDevice(device)) {
            return null;
        }
        return new CDCSerialDevice(device, connection);
    }

    @Override
    public void getCTS(UsbCTSCallback callback) {
        // This only stores the callback; no code in this base class or in CDCSerialDevice calls
        // it.
        ctsCallback = callback;
    }

    @Override
    public void getDSR(UsbDSRCallback callback) {
        dsrCallback = callback;
    }
}
