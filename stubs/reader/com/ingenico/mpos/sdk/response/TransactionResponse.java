// Stand-in for the card reader SDK (not served by any registry): the result of a transaction.
package com.ingenico.mpos.sdk.response;

import com.ingenico.mpos.sdk.constants.CardType;
import com.ingenico.mpos.sdk.constants.POSEntryMode;

public class TransactionResponse {
    private final int responseCode;
    private final String transactionId;
    private final String clientTransactionId;
    private final String authCode;
    private final Integer authorizedAmount;
    private final String redactedCardNumber;
    private final CardType cardType;
    private final String cardExpirationDate;
    private final POSEntryMode posEntryMode;

    public TransactionResponse(int responseCode, String transactionId, String clientTransactionId, String authCode, Integer authorizedAmount,
                               String redactedCardNumber, CardType cardType, String cardExpirationDate, POSEntryMode posEntryMode) {
        this.responseCode = responseCode;
        this.transactionId = transactionId;
        this.clientTransactionId = clientTransactionId;
        this.authCode = authCode;
        this.authorizedAmount = authorizedAmount;
        this.redactedCardNumber = redactedCardNumber;
        this.cardType = cardType;
        this.cardExpirationDate = cardExpirationDate;
        this.posEntryMode = posEntryMode;
    }

    public Integer getResponseCode() {
        return responseCode;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getClientTransactionId() {
        return clientTransactionId;
    }

    public String getAuthCode() {
        return authCode;
    }

    public Integer getAuthorizedAmount() {
        return authorizedAmount;
    }

    public String getRedactedCardNumber() {
        return redactedCardNumber;
    }

    public CardType getCardType() {
        return cardType;
    }

    public String getCardExpirationDate() {
        return cardExpirationDate;
    }

    public POSEntryMode getPosEntryMode() {
        return posEntryMode;
    }
}
