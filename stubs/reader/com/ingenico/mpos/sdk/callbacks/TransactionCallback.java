// Stand-in for the card reader SDK (not served by any registry): progress and result of a transaction.
package com.ingenico.mpos.sdk.callbacks;

import com.ingenico.mpos.sdk.response.TransactionResponse;
import com.roam.roamreaderunifiedapi.data.ApplicationIdentifier;

import java.util.List;

public interface TransactionCallback {
    void updateProgress(Integer progress, String message);

    void applicationSelection(List<ApplicationIdentifier> list, ApplicationSelectionCallback callback);

    void done(Integer responseCode, TransactionResponse response);
}
