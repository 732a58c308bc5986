/*
 * Holds an immutable device name, communication type and identifier for one row of the reader
 * list. toString builds the row label as the name followed by the type in parentheses.
 */
package ralleren.bsd.backseat.classes;

import com.roam.roamreaderunifiedapi.constants.CommunicationType;

/** A row of the reader list. */
public class BluetoothDeviceInfo {
    private final String deviceName;
    private final CommunicationType connectionType;
    private final String identifier;

    public BluetoothDeviceInfo(String deviceName, CommunicationType connectionType, String identifier) {
        this.deviceName = deviceName;
        this.connectionType = connectionType;
        this.identifier = identifier;
    }

    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public String toString() {
        return deviceName + " (" + connectionType + ")";
    }
}
