// Stand-in for the card reader SDK (not served by any registry): completes an authorised
// transaction; amounts in cents.
package com.ingenico.mpos.sdk.request;

public class CreditAuthCompleteTransactionRequest {
    public final String originalTransactionId;
    public final String longitude;
    public final String latitude;
    public final int amount;
    public final int subtotal;
    public final int tip;
    public final int tax;

    public CreditAuthCompleteTransactionRequest(String originalTransactionId, String longitude, String latitude, int amount, int subtotal, int tip, int tax) {
        this.originalTransactionId = originalTransactionId;
        this.longitude = longitude;
        this.latitude = latitude;
        this.amount = amount;
        this.subtotal = subtotal;
        this.tip = tip;
        this.tax = tax;
    }
}
