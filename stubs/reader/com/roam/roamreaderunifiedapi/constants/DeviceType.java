// Stand-in for the card reader SDK (not served by any registry): reader models.
package com.roam.roamreaderunifiedapi.constants;

public enum DeviceType {
    RP450c, RP750x
}
