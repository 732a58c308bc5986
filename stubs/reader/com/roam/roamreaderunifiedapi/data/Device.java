// Stand-in for the card reader SDK (not served by any registry): a card reader as found by a search.
package com.roam.roamreaderunifiedapi.data;

import com.roam.roamreaderunifiedapi.constants.CommunicationType;
import com.roam.roamreaderunifiedapi.constants.DeviceType;

public class Device {
    private final DeviceType deviceType;
    private final CommunicationType connectionType;
    private final String name;
    private final String identifier;

    public Device(DeviceType deviceType, CommunicationType connectionType, String name, String identifier) {
        this.deviceType = deviceType;
        this.connectionType = connectionType;
        this.name = name;
        this.identifier = identifier;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public CommunicationType getConnectionType() {
        return connectionType;
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Device && ((Device) other).identifier.equals(identifier);
    }

    @Override
    public int hashCode() {
        return identifier.hashCode();
    }
}
