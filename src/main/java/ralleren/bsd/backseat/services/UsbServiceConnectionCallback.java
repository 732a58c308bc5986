package ralleren.bsd.backseat.services;

/** A client of UsbService, registered with message 1111; gets each whole frame from the meter. */
public interface UsbServiceConnectionCallback {
    void meterMessageReceived(byte[] message);
}
