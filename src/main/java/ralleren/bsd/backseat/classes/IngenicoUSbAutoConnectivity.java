/*
 * Starts a reader search as soon as it is constructed and registers itself to receive the results,
 * collecting each discovered device once under a short name. When discovery completes it stops the
 * search and passes every collected device whose name contains "dev/bus/usb" or "audiojack" to
 * MainActivity.onDeviceSelected. If nothing was found it checks the device saved in shared
 * preferences against the same name test instead. Every step catches its own exceptions and logs
 * them, so a failed search or selection never propagates out.
 */
package ralleren.bsd.backseat.classes;

import android.util.Log;

import com.ingenico.mpos.sdk.Ingenico;
import com.roam.roamreaderunifiedapi.callback.SearchListener;
import com.roam.roamreaderunifiedapi.data.Device;

import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticDeclarations;

import java.util.ArrayList;

public class IngenicoUSbAutoConnectivity implements SearchListener {
    /**
     * Kept in step with allBluetoothDevices: both lists are appended together, so equal indices
     * describe the same device.
     */
    private ArrayList<BluetoothDeviceInfo> availableDevices;
    private ArrayList<Device> allBluetoothDevices;
    public IngenicoUSbAutoConnectivity(){
        try {
            this.availableDevices = new ArrayList<>();
            this.allBluetoothDevices = new ArrayList<>();
            searchBluetoothDevices();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void searchBluetoothDevices() {
        try {
            // Passing this as the listener routes results to onDeviceDiscovered and
            // onDiscoveryComplete below.
            Ingenico.getInstance().device().search(StaticDeclarations.GLOBAL_CONTEXT, true, 15000L, this);
        } catch (Exception e) {
            e.printStackTrace();
            String error = "[Exception in IngenicoUSbAutoConnectivity:searchBluetoothDevices] \n" +
                    "[" + e.getLocalizedMessage() + "]";
            Log.d("Backseat", error);
        }
    }

    @Override
    public void onDeviceDiscovered(final Device device) {
        if (device != null) {
            try {
                String deviceName;
                // The short name is the text after the first hyphen when one exists: "RP450-1234"
                // gives "1234", "A-B-C" gives "B", and "Moby" stays "Moby".
                if (device.getName().split("-").length > 1) {
                    deviceName = device.getName().split("-")[1];
                } else {
                    deviceName = device.getName().split("-")[0];
                }
                BluetoothDeviceInfo bluetoothDeviceInfo = new BluetoothDeviceInfo(deviceName, device.getConnectionType(), device.getIdentifier());
                boolean isExist = false;
                for (BluetoothDeviceInfo deviceInfo : availableDevices) {
                    // Duplicates are matched on the short name ignoring case, so the first device
                    // seen under a name is kept and later ones are dropped.
                    if (deviceInfo.getDeviceName().equalsIgnoreCase(bluetoothDeviceInfo.getDeviceName())) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    allBluetoothDevices.add(device);
                    availableDevices.add(bluetoothDeviceInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
                String error = "[Exception in IngenicoUSbAutoConnectivity:onDeviceDiscovered] \n" +
                        "[" + e.getLocalizedMessage() + "]";
                Log.d("Backseat", error);
            }
        }
    }
    @Override
    public void onDiscoveryComplete() {
        try {
            Ingenico.getInstance().device().stopSearch();
            // Stopping the search first means the device lists no longer change while they are
            // scanned.
            searchAndConnectDevice();
        } catch (Exception e) {
            e.printStackTrace();
            String error = "[Exception in IngenicoUSbAutoConnectivity:onDiscoveryComplete] \n" +
                    "[" + e.getLocalizedMessage() + "]";
            Log.d("Backseat", error);
        }
    }
    public void searchAndConnectDevice() {
        try {
            Device savedDevice = AppSharedPreferences.getBluetoothDeviceInfo(StaticDeclarations.GLOBAL_CONTEXT);
            // Every matching discovered device is selected in list order, so more than one call to
            // onDeviceSelected is possible.
            if (allBluetoothDevices.size() > 0) {
                for (int i = 0; i < allBluetoothDevices.size(); i++) {
                    Device device = allBluetoothDevices.get(i);
                    if (device.getName().contains("dev/bus/usb") || device.getName().toLowerCase().contains("audiojack")) {
                        ((MainActivity) StaticDeclarations.GLOBAL_CONTEXT).onDeviceSelected(device);
                    }
                }
            }
            else {
                // With no discoveries the saved device is tried; if preferences hold none, the
                // resulting NullPointerException is caught and logged below.
                if (savedDevice.getName().contains("dev/bus/usb") || savedDevice.getName().toLowerCase().contains("audiojack")) {
                    ((MainActivity) StaticDeclarations.GLOBAL_CONTEXT).onDeviceSelected(savedDevice);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            String error = "[Exception in IngenicoUSbAutoConnectivity:searchAndConnectDevice] \n" +
                    "[" + e.getLocalizedMessage() + "]";
            Log.d("Backseat", error);
        }
    }

}
