// Stand-in for the card reader SDK (not served by any registry): search, connection, set-up,
// battery, card reading and pairing of the readers that StandInReaders has attached.
package com.ingenico.mpos.sdk;

import android.content.Context;

import com.ingenico.mpos.sdk.callbacks.ResultCallback;
import com.ingenico.mpos.sdk.constants.POSEntryMode;
import com.ingenico.mpos.sdk.constants.ResponseCode;
import com.roam.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.roam.roamreaderunifiedapi.callback.SearchListener;
import com.roam.roamreaderunifiedapi.constants.CommunicationType;
import com.roam.roamreaderunifiedapi.data.Device;

import java.util.ArrayList;
import java.util.List;

public class ReaderDevice {
    private final List<DeviceStatusHandler> statusHandlers = new ArrayList<>();
    private Device selected;
    Device connected;
    private ResultCallback removalCallback;
    private boolean searching;

    public void search(Context context, boolean includeBluetooth, long timeoutMillis, final SearchListener listener) {
        final List<Device> found;
        synchronized (StandInReaders.class) {
            found = new ArrayList<>(StandInReaders.attached);
        }
        searching = true;
        for (final Device device : found) {
            if (includeBluetooth || device.getConnectionType() != CommunicationType.Bluetooth) {
                Ingenico.post(() -> {
                    if (searching) {
                        listener.onDeviceDiscovered(device);
                    }
                });
            }
        }
        Ingenico.post(() -> {
            if (searching) {
                listener.onDiscoveryComplete();
            }
        });
    }

    public void stopSearch() {
        searching = false;
    }

    public void select(Device device) {
        selected = device;
    }

    public void registerConnectionStatusUpdates(DeviceStatusHandler handler) {
        synchronized (statusHandlers) {
            statusHandlers.add(handler);
        }
    }

    public void unregisterConnectionStatusUpdates(DeviceStatusHandler handler) {
        synchronized (statusHandlers) {
            statusHandlers.remove(handler);
        }
    }

    /** Connects the reader selected before this call, or with none selected the reader on the audio jack. */
    public void initialize(Context context) {
        Device target = selected;
        selected = null;
        synchronized (StandInReaders.class) {
            if (target == null) {
                for (Device device : StandInReaders.attached) {
                    if (device.getConnectionType() == CommunicationType.AudioJack) {
                        target = device;
                        break;
                    }
                }
            }
            if (target == null) {
                notifyStatus(null, "No reader found");
                return;
            }
            connected = StandInReaders.attached.contains(target) ? target : null;
        }
        notifyStatus(connected != null, null);
    }

    public boolean isConnected() {
        return connected != null;
    }

    public Device getConnectedDevice() {
        return connected;
    }

    void disconnect() {
        if (connected != null) {
            connected = null;
            notifyStatus(false, null);
        }
    }

    private void notifyStatus(final Boolean isConnected, final String error) {
        final List<DeviceStatusHandler> handlers;
        synchronized (statusHandlers) {
            handlers = new ArrayList<>(statusHandlers);
        }
        for (final DeviceStatusHandler handler : handlers) {
            Ingenico.post(() -> {
                if (isConnected == null) {
                    handler.onError(error);
                } else if (isConnected) {
                    handler.onConnected();
                } else {
                    handler.onDisconnected();
                }
            });
        }
    }

    public void setup(ResultCallback callback) {
        reply(callback, isConnected() ? ResponseCode.SUCCESS : ResponseCode.DEVICE_NOT_CONNECTED, "");
    }

    public void getBatteryLevel(ResultCallback callback) {
        reply(callback, isConnected() ? ResponseCode.SUCCESS : ResponseCode.DEVICE_NOT_CONNECTED, String.valueOf(StandInReaders.batteryLevel));
    }

    /** Reads the presented card's track data, as "%B" number "^" expiry "?". */
    public void readCardData(ResultCallback callback) {
        StandInReaders.Card card = StandInReaders.presentedCard;
        if (!isConnected()) {
            reply(callback, ResponseCode.DEVICE_NOT_CONNECTED, "");
        } else if (card == null) {
            reply(callback, ResponseCode.NO_CARD, "");
        } else {
            reply(callback, ResponseCode.SUCCESS, "%B" + card.number + "^" + card.expiry + "?");
        }
    }

    /** Answers once the inserted chip card is taken out, at once when none is inserted. */
    public void waitForCardRemoval(int timeoutSeconds, ResultCallback callback) {
        StandInReaders.Card card = StandInReaders.presentedCard;
        // The timeoutSeconds argument is ignored here, so a chip card that is never removed leaves
        // the callback waiting indefinitely, where the real SDK ends the wait once the timeout
        // passes.
        if (card == null || card.entryMode != POSEntryMode.ContactEMV) {
            reply(callback, ResponseCode.SUCCESS, "");
        } else {
            removalCallback = callback;
        }
    }

    void cardRemoved() {
        ResultCallback callback = removalCallback;
        removalCallback = null;
        if (callback != null) {
            reply(callback, ResponseCode.SUCCESS, "");
        }
    }

    public boolean isPaired(Device device) {
        synchronized (StandInReaders.class) {
            return StandInReaders.paired.contains(device.getIdentifier());
        }
    }

    /** Pairs the connected reader and its Bluetooth side, if it has one; the result is the identifier paired last. */
    public void requestPairing(ResultCallback callback) {
        Device device = connected;
        if (device == null) {
            reply(callback, ResponseCode.DEVICE_NOT_CONNECTED, "");
            return;
        }
        synchronized (StandInReaders.class) {
            StandInReaders.paired.add(device.getIdentifier());
            device = StandInReaders.bluetoothSides.getOrDefault(device.getIdentifier(), device);
            StandInReaders.paired.add(device.getIdentifier());
        }
        reply(callback, ResponseCode.SUCCESS, device.getIdentifier());
    }

    static void reply(final ResultCallback callback, final int code, final String result) {
        Ingenico.post(() -> callback.done(code, result));
    }
}
