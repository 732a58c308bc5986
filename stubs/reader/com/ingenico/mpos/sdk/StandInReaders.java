// Stand-in for the card reader hardware and its gateway: the device side of the card reader SDK
// stand-in. Runs and tests attach readers, present cards and expire the session through it.
package com.ingenico.mpos.sdk;

import com.ingenico.mpos.sdk.constants.CardType;
import com.ingenico.mpos.sdk.constants.POSEntryMode;
import com.roam.roamreaderunifiedapi.data.Device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StandInReaders {

    /** A card held to the reader. */
    public static class Card {
        public final String number;
        public final CardType type;
        public final String expiry;
        public final POSEntryMode entryMode;
        public final boolean declines;

        public Card(String number, CardType type, String expiry, POSEntryMode entryMode, boolean declines) {
            this.number = number;
            this.type = type;
            this.expiry = expiry;
            this.entryMode = entryMode;
            this.declines = declines;
        }

        String redactedNumber() {
            return "************" + number.substring(Math.max(0, number.length() - 4));
        }
    }

    static final List<Device> attached = new ArrayList<>();
    static final Set<String> paired = new HashSet<>();
    /** The Bluetooth identity of a reader, by the identifier of its audio-jack side. */
    static final Map<String, Device> bluetoothSides = new HashMap<>();
    static Card presentedCard;
    static boolean sessionValid;
    static int batteryLevel = 100;

    private StandInReaders() {
    }

    public static synchronized void attach(Device device) {
        if (!attached.contains(device)) {
            attached.add(device);
        }
    }

    /** Attaches one reader that has both an audio jack and a Bluetooth identity: pairing it on the jack pairs its Bluetooth side. */
    public static synchronized void attach(Device jackSide, Device bluetoothSide) {
        attach(jackSide);
        attach(bluetoothSide);
        bluetoothSides.put(jackSide.getIdentifier(), bluetoothSide);
    }

    public static synchronized void detach(Device device) {
        attached.remove(device);
        if (device.equals(Ingenico.getInstance().device().connected)) {
            Ingenico.getInstance().device().disconnect();
        }
    }

    public static synchronized void presentCard(Card card) {
        presentedCard = card;
    }

    /** Takes the card away; a reader waiting for the card's removal reports it. */
    public static void removeCard() {
        presentedCard = null;
        Ingenico.getInstance().device().cardRemoved();
    }

    public static synchronized void expireSession() {
        sessionValid = false;
    }

    public static synchronized boolean isSessionValid() {
        return sessionValid;
    }

    /** Back to no reader attached, none connected or paired, no card, no session, and a new SDK. */
    public static synchronized void reset() {
        attached.clear();
        paired.clear();
        bluetoothSides.clear();
        presentedCard = null;
        sessionValid = false;
        Ingenico.reset();
    }
}
