/*
 * Defines what a port offers: open it, configure it, read through a callback, write, then close.
 * DATA_BITS_8, STOP_BITS_1, PARITY_NONE and FLOW_CONTROL_OFF together give 8N1 with no flow
 * control.
 */
package ralleren.bsd.backseat.usbserial;

/** A serial port over USB. */
public interface UsbSerialInterface {
    int DATA_BITS_8 = 8;
    int STOP_BITS_1 = 1;
    int PARITY_NONE = 0;
    int FLOW_CONTROL_OFF = 0;

    boolean open();

    void close();

    void write(byte[] buffer);

    /**
     * CDCSerialDevice returns 0 once its read thread starts and -1 when no request is open.
     */
    int read(UsbReadCallback callback);

    void setBaudRate(int baudRate);

    void setDataBits(int dataBits);

    void setStopBits(int stopBits);

    void setParity(int parity);

    void setFlowControl(int flowControl);

    void getCTS(UsbCTSCallback callback);

    void getDSR(UsbDSRCallback callback);

    interface UsbReadCallback {
        /**
         * In CDCSerialDevice this is called on the port's read thread, not the main thread.
         */
        void onReceivedData(byte[] data);
    }

    interface UsbCTSCallback {
        void onCTSChanged(boolean state);
    }

    interface UsbDSRCallback {
        void onDSRChanged(boolean state);
    }
}
