// Stand-in for the card reader SDK (not served by any registry): connection status updates.
package com.roam.roamreaderunifiedapi.callback;

public interface DeviceStatusHandler {
    void onConnected();

    void onDisconnected();

    void onError(String message);
}
