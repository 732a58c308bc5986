// Stand-in for the card reader SDK (not served by any registry): answers a chip application choice.
package com.ingenico.mpos.sdk.callbacks;

import com.roam.roamreaderunifiedapi.data.ApplicationIdentifier;

public interface ApplicationSelectionCallback {
    void done(ApplicationIdentifier selected);
}
