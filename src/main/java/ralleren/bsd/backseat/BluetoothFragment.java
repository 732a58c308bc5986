/*
 * Lists card readers found by an Ingenico SDK search and hands the one the user picks to the
 * shared SDK helper. onCreateView binds the views, then calls setupBluetoothDevicesListView, which
 * clears the shared device list and starts a 15-second search. onDeviceDiscovered fills two
 * parallel lists: the display list behind the adapter and StaticDeclarations.allIngenicoDevices.
 * onDiscoveryComplete then ends the search. A tap or long press maps the list position into the
 * shared list and either speaks the device name or starts pairing or selection, depending on
 * accessibility mode.
 */
package ralleren.bsd.backseat;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.ingenico.mpos.sdk.Ingenico;
import com.roam.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.roam.roamreaderunifiedapi.callback.SearchListener;
import com.roam.roamreaderunifiedapi.constants.CommunicationType;
import com.roam.roamreaderunifiedapi.constants.DeviceType;
import com.roam.roamreaderunifiedapi.data.Device;

import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.classes.BluetoothDeviceInfo;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;

import java.util.ArrayList;

public class BluetoothFragment extends Fragment implements SearchListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    public static final String TAG = "Bluetooth Screen";
    /**
     * Shared instance returned by getInstance. It is created on the first call and reused
     * afterwards, so its view fields are reassigned each time onCreateView runs.
     */
    private static BluetoothFragment bluetoothFragment;
    private ListView lvAvailableDevices;
    private TextView tvBluetoothListTitle;
    private ProgressBar progressBar;

    /**
     * Display entries for the adapter. They stay index-aligned with
     * StaticDeclarations.allIngenicoDevices because both lists are appended together, and the
     * click handler relies on that to look a Device up by list position.
     */
    private ArrayList<BluetoothDeviceInfo> availableDevices;
    private ArrayAdapter<BluetoothDeviceInfo> availableDeviceAdapter;

    public static BluetoothFragment getInstance() {
        if (bluetoothFragment == null) {
            bluetoothFragment = new BluetoothFragment();
        }
        return bluetoothFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);//to enable menus in the ActionBar
    }

    @Override
    public void onAttach(Context context) {
        // The superclass call and the cast of the host to MainActivity both run inside the try.
        // Any exception either throws is written to the log file instead of propagating.
        try{
            super.onAttach(context);
            ((MainActivity) context).changeAppLanguage();
        } catch (Exception ex) {
            String exception = "[Exception in BluetoothFragment:onAttach] \n["+ex.getLocalizedMessage()+"]";
            StaticFunctions.WriteinLogFile("BluetoothFragment", exception+"\n");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_select_device, container, false);
        try {
            // Connect with front-end objects
            lvAvailableDevices = rootView.findViewById(R.id.fragment_select_device_lv_bluetooth_devices);
            tvBluetoothListTitle = rootView.findViewById(R.id.tvBlueoothListTitle);
            progressBar = rootView.findViewById(R.id.fragment_select_device_progress_bar);

            StaticDeclarations.GLOBAL_CONTEXT = getActivity();

            clickListener();

            // A tap and a long press on the title both read its current text aloud. The long-press
            // listener returns true, so the event is consumed and no tap follows it.
            tvBluetoothListTitle.setOnClickListener(view -> {
                String buttonText = tvBluetoothListTitle.getText().toString();
                StaticFunctions.accessibilityTextToSpeech(buttonText);
            });

            tvBluetoothListTitle.setOnLongClickListener(view -> {
                String buttonText = tvBluetoothListTitle.getText().toString();
                StaticFunctions.accessibilityTextToSpeech(buttonText);
                return true;
            });

            // Runs last, after the list listeners are attached, because it also starts the device
            // search whose callbacks fill the list.
            setupBluetoothDevicesListView();

        } catch (Exception ex) {
            String exception = "[Exception in BluetoothFragment:onCreateView] \n["+ex.getLocalizedMessage()+"]";
            StaticFunctions.WriteinLogFile("BluetoothFragment", exception+"\n");
            StaticFunctions.showToast(exception, Toast.LENGTH_LONG);

        }
        return rootView;
    }

    private void clickListener() {
        try {
            lvAvailableDevices.setOnItemClickListener(this);
            lvAvailableDevices.setOnItemLongClickListener(this);
        } catch (Exception ex) {
            String exception = "[Exception in BluetoothFragment:clickListener] \n["+ex.getLocalizedMessage()+"]";
            StaticFunctions.WriteinLogFile("BluetoothFragment", exception+"\n");
            StaticFunctions.showToast(exception, Toast.LENGTH_LONG);
        }
    }

    private void setupBluetoothDevicesListView() {
        try {
            // Both lists start fresh on every call. The display list is replaced and the shared
            // Device list is cleared together, so their indices start aligned at zero.
            availableDevices = new ArrayList<>();
            StaticDeclarations.allIngenicoDevices.clear();
            availableDeviceAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_activated_1, android.R.id.text1, availableDevices);
            lvAvailableDevices.setAdapter(availableDeviceAdapter);
            lvAvailableDevices.setOnItemClickListener(this);
            // Without both location permissions the method returns before searching, leaving the
            // list empty and the progress bar untouched.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Search for 15 seconds
            Ingenico.getInstance().device().search(getActivity(), true, 15000L, this);
            // Shown only after the search call returns without throwing; onDiscoveryComplete hides
            // it again.
            progressBar.setVisibility(View.VISIBLE);

        } catch (Exception ex) {
            String exception = "[Exception in BluetoothFragment:setupBluetoothDevicesListView] \n["+ex.getLocalizedMessage()+"]";
            StaticFunctions.WriteinLogFile("BluetoothFragment", exception+"\n");
            StaticFunctions.showToast(exception, Toast.LENGTH_LONG);
        }
    }

    //region [ Search Callback method]

    @Override
    public void onDeviceDiscovered(Device roamDevice) {
        // Null devices are ignored without any message.
        if (roamDevice != null) {
            try {
                BluetoothDeviceInfo devInfo;

                // The display name is the second hyphen-separated part when there is one, else the
                // whole name. For example, "RP450c-1234" shows as "1234", "Reader" stays "Reader",
                // and "A-B-C" shows as "B".
                String[] nameParts = roamDevice.getName().split("-");
                if (nameParts.length > 1) {
                    devInfo = new BluetoothDeviceInfo(roamDevice.getName().split("-")[1], roamDevice.getConnectionType(), roamDevice.getIdentifier());
                } else {
                    devInfo = new BluetoothDeviceInfo(roamDevice.getName().split("-")[0], roamDevice.getConnectionType(), roamDevice.getIdentifier());
                }
                // Duplicates are detected by display name, ignoring case. A later device whose
                // name part matches an existing entry, such as "abcd" after "ABCD", is left out of
                // both lists.
                boolean alreadyAdded = false;
                for (BluetoothDeviceInfo dev : availableDevices) {
                    if (dev.getDeviceName().equalsIgnoreCase(devInfo.getDeviceName())) {
                        alreadyAdded = true;
                        break;
                    }
                }

                // Both lists are appended in the same step, so a list position indexes the
                // matching Device. notifyDataSetChanged redraws the ListView with the new row.
                if (!alreadyAdded) {
                    StaticDeclarations.allIngenicoDevices.add(roamDevice);
                    availableDevices.add(devInfo);
                    availableDeviceAdapter.notifyDataSetChanged();
                }
            } catch (Exception ex) {
                String exception = "[Exception in BluetoothFragment:onDeviceDiscovered] \n["+ex.getLocalizedMessage()+"]";
                StaticFunctions.WriteinLogFile("BluetoothFragment", exception+"\n");
                StaticFunctions.showToast(exception, Toast.LENGTH_LONG);
            }
        }
    }

    @Override
    public void onDiscoveryComplete() {
        try {
            // Hides the spinner, refreshes the list once more and stops the SDK search. Entries
            // found before completion stay listed.
            progressBar.setVisibility(View.INVISIBLE);
            availableDeviceAdapter.notifyDataSetChanged();

            Ingenico.getInstance().device().stopSearch();
        } catch (Exception ex) {
            String exception = "[Exception in BluetoothFragment:onDiscoveryComplete] \n["+ex.getLocalizedMessage()+"]";
            StaticFunctions.WriteinLogFile("BluetoothFragment", exception+"\n");
            StaticFunctions.showToast(exception, Toast.LENGTH_LONG);
        }
    }

    //endregion

    private void bluetoothDevicesListClickEvent(View view, int position, boolean activate) {
        // Serves both tap and long press: activate true connects the device, while false only
        // speaks its name. The position is used directly as an index into the shared Device list,
        // which follows the adapter order kept by onDeviceDiscovered.
        try {
            view.setSelected(true);
            Device selectedDevice = StaticDeclarations.allIngenicoDevices.get(position);

            if(activate) {
                if (getActivity() != null) {
                    CommunicationType connectionType = selectedDevice.getConnectionType();
                    // There are three routes. An RP450c on the audio jack needs the SDK
                    // initialised with a status handler first. A Bluetooth reader that is not yet
                    // paired goes to the pair flow when IS_DEVICE_TYPE_450 is set. Every other
                    // device is passed straight to onDeviceSelected.
                    if (connectionType == CommunicationType.AudioJack && selectedDevice.getDeviceType() == DeviceType.RP450c) {
                        DeviceStatusHandler connectionStatusHandler = new AudioJackPairingConnectionStatusHandlerImpl();
                        // The handler is registered before initialize, so the connect, disconnect
                        // or error status from that start-up reaches it.
                        Ingenico.getInstance().device().registerConnectionStatusUpdates(connectionStatusHandler);
                        Ingenico.getInstance().device().initialize(getActivity().getApplicationContext());
                    }
                    else if(StaticDeclarations.IS_DEVICE_TYPE_450 && connectionType == CommunicationType.Bluetooth && !StaticDeclarations.ingenicoSdk.isPaired(selectedDevice)) {
                        StaticDeclarations.ingenicoSdk.onPairButtonClicked();
                    } else {
                        StaticDeclarations.ingenicoSdk.onDeviceSelected(selectedDevice);
                    }
                }
            } else {
                // Spoken hint for accessibility mode, where the long press is the activating
                // gesture.
                StaticFunctions.accessibilityTextToSpeech(selectedDevice.getName()+", long click to activate");
            }
        } catch (Exception ex) {
            String exception = "[Exception in BluetoothFragment:bluetoothDevicesListClickEvent] \n["+ex.getLocalizedMessage()+"]";
            StaticFunctions.WriteinLogFile("BluetoothFragment", exception+"\n");
            StaticFunctions.showToast(exception, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // In accessibility mode a tap only announces the device; otherwise a tap activates it.
        bluetoothDevicesListClickEvent(view, position, !StaticDeclarations.IS_ACCESSIBILITY_MODE);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Mirror of onItemClick: a long press activates the device in accessibility mode and
        // announces it otherwise. Returning true consumes the event so no tap follows.
        bluetoothDevicesListClickEvent(view, position, StaticDeclarations.IS_ACCESSIBILITY_MODE);
        return true;
    }

    /**
     * One-shot listener for the audio-jack start-up. Each callback unregisters this instance, so
     * it reacts to the first status only. Success moves on to pairing, while disconnect and error
     * end the loading state and ask the user to retry.
     */
    private class AudioJackPairingConnectionStatusHandlerImpl implements DeviceStatusHandler {
        @Override
        public void onConnected() {
            try {
                // Pairing is skipped when the fragment is no longer attached, but the handler
                // still unregisters itself.
                if (getActivity() != null) {
                    StaticDeclarations.ingenicoSdk.pairWithDevice();
                }
                Ingenico.getInstance().device().unregisterConnectionStatusUpdates(AudioJackPairingConnectionStatusHandlerImpl.this);
            } catch (Exception ex) {
                String exception = "[Exception in AudioJackPairingConnectionStatusHandlerImpl:onConnected] \n["+ex.getLocalizedMessage()+"]";
                StaticFunctions.WriteinLogFile("BluetoothFragment", exception+"\n");
                StaticFunctions.showToast(exception, Toast.LENGTH_LONG);
            }
        }

        @Override
        public void onDisconnected() {
            try {
                StaticDeclarations.ingenicoSdk.onLoadingFinish();
                StaticFunctions.showToast("Could not detect Ingenico via AudioJack. Try again.", Toast.LENGTH_LONG);
                Ingenico.getInstance().device().unregisterConnectionStatusUpdates(AudioJackPairingConnectionStatusHandlerImpl.this);
            } catch (Exception ex) {
                String exception = "[Exception in AudioJackPairingConnectionStatusHandlerImpl:onDisconnected] \n["+ex.getLocalizedMessage()+"]";
                StaticFunctions.WriteinLogFile("BluetoothFragment", exception+"\n");
                StaticFunctions.showToast(exception, Toast.LENGTH_LONG);
            }
        }

        @Override
        public void onError(String message) {
            try {
                StaticDeclarations.ingenicoSdk.onLoadingFinish();
                StaticFunctions.showToast("Couldn't detect Ingenico via AudioJack. Try again.", Toast.LENGTH_LONG);
                Ingenico.getInstance().device().unregisterConnectionStatusUpdates(AudioJackPairingConnectionStatusHandlerImpl.this);
            } catch (Exception ex) {
                String exception = "[Exception in AudioJackPairingConnectionStatusHandlerImpl:onError] \n["+ex.getLocalizedMessage()+"]";
                StaticFunctions.WriteinLogFile("BluetoothFragment", exception+"\n");
                StaticFunctions.showToast(exception, Toast.LENGTH_LONG);
            }
        }
    }

}
