// Stand-in for the card reader SDK (not served by any registry): sales through the connected reader
// and auth completes, approved or declined as the presented card and the session say.
package com.ingenico.mpos.sdk;

import com.ingenico.mpos.sdk.callbacks.TransactionCallback;
import com.ingenico.mpos.sdk.constants.CardType;
import com.ingenico.mpos.sdk.constants.POSEntryMode;
import com.ingenico.mpos.sdk.constants.ProgressCode;
import com.ingenico.mpos.sdk.constants.ResponseCode;
import com.ingenico.mpos.sdk.request.CreditAuthCompleteTransactionRequest;
import com.ingenico.mpos.sdk.request.CreditSaleTransactionRequest;
import com.ingenico.mpos.sdk.response.TransactionResponse;

import java.util.ArrayList;
import java.util.List;

public class Payment {
    private final List<String> pendingTransactions = new ArrayList<>();
    private int transactionCount;

    public void processCreditSaleTransactionWithCardReader(CreditSaleTransactionRequest request, final TransactionCallback callback) {
        final StandInReaders.Card card = StandInReaders.presentedCard;
        int code = check(true);
        if (code == ResponseCode.SUCCESS && card == null) {
            progress(callback, ProgressCode.WAITING_FOR_CARD, "");
            code = ResponseCode.NO_CARD;
        }
        if (code != ResponseCode.SUCCESS) {
            finish(callback, code, null, 0, card);
            return;
        }
        if (card.entryMode == POSEntryMode.ContactEMV) {
            progress(callback, ProgressCode.CARD_INSERTED, "");
        } else if (card.entryMode == POSEntryMode.MagStripe) {
            progress(callback, ProgressCode.CARD_SWIPED, "");
        } else {
            progress(callback, ProgressCode.CARD_TAPPED, "");
        }
        progress(callback, ProgressCode.ONLINE_PROCESSING, "");
        // Approval here depends only on the card's declines flag, decided on the device with no
        // online authorisation, whereas the real SDK sends the sale through the payment gateway
        // for its decision.
        if (card.declines) {
            finish(callback, ResponseCode.DECLINED, null, 0, card);
        } else {
            progress(callback, ProgressCode.TRANSACTION_APPROVED, "");
            if (card.entryMode == POSEntryMode.ContactEMV) {
                progress(callback, ProgressCode.REMOVE_CARD, "");
            }
            finish(callback, ResponseCode.SUCCESS, null, request.amount, card);
        }
    }

    public void processCreditAuthCompleteTransaction(CreditAuthCompleteTransactionRequest request, TransactionCallback callback) {
        int code = check(false);
        if (code == ResponseCode.SUCCESS && (request.originalTransactionId == null || request.originalTransactionId.isEmpty())) {
            code = ResponseCode.INVALID_TRANSACTION;
        }
        progress(callback, ProgressCode.ONLINE_PROCESSING, "");
        finish(callback, code, request.originalTransactionId, code == ResponseCode.SUCCESS ? request.amount : 0, null);
    }

    public synchronized List<String> getPendingTransactions() {
        return new ArrayList<>(pendingTransactions);
    }

    public synchronized void clearPendingTransactions() {
        pendingTransactions.clear();
    }

    private int check(boolean needsReader) {
        if (needsReader && !Ingenico.getInstance().device().isConnected()) {
            return ResponseCode.DEVICE_NOT_CONNECTED;
        }
        return StandInReaders.isSessionValid() ? ResponseCode.SUCCESS : ResponseCode.SESSION_EXPIRED;
    }

    private void progress(final TransactionCallback callback, final int code, final String message) {
        Ingenico.post(() -> callback.updateProgress(code, message));
    }

    private void finish(final TransactionCallback callback, final int code, String transactionId, int authorizedCents, StandInReaders.Card card) {
        String clientId;
        synchronized (this) {
            transactionCount++;
            clientId = "CLT-" + transactionCount;
            if (code == ResponseCode.SUCCESS) {
                if (transactionId == null) {
                    transactionId = "TXN-" + System.currentTimeMillis() + "-" + transactionCount;
                }
                pendingTransactions.add(transactionId);
            }
        }
        // The auth code here is six digits computed on the device from the client id's hash, not
        // an authorisation code returned by the card issuer through the gateway as with the real
        // SDK.
        final TransactionResponse response = new TransactionResponse(code,
                code == ResponseCode.SUCCESS ? transactionId : "", clientId,
                code == ResponseCode.SUCCESS ? String.format("%06d", (clientId.hashCode() & 0x7fffffff) % 1000000) : "",
                authorizedCents,
                card == null ? "" : card.redactedNumber(),
                card == null ? CardType.Other : card.type,
                card == null ? "" : card.expiry,
                card == null ? POSEntryMode.Keyed : card.entryMode);
        Ingenico.post(() -> callback.done(code, response));
    }
}
