// Stand-in for the card reader SDK (not served by any registry): how a reader is attached.
package com.roam.roamreaderunifiedapi.constants;

public enum CommunicationType {
    Usb, Bluetooth, AudioJack
}
