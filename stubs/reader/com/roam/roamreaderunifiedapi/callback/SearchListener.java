// Stand-in for the card reader SDK (not served by any registry): the search listener the app implements.
package com.roam.roamreaderunifiedapi.callback;

import com.roam.roamreaderunifiedapi.data.Device;

public interface SearchListener {
    void onDeviceDiscovered(Device device);

    void onDiscoveryComplete();
}
