// Stand-in for the card reader SDK (not served by any registry): a sale; amounts in cents.
package com.ingenico.mpos.sdk.request;

public class CreditSaleTransactionRequest {
    public final String currencyCode;
    public final int amount;
    public final int subtotal;
    public final int tax;
    public final String note;
    public final int tip;

    public CreditSaleTransactionRequest(String currencyCode, int amount, int subtotal, int tax, String note, int tip) {
        this.currencyCode = currencyCode;
        this.amount = amount;
        this.subtotal = subtotal;
        this.tax = tax;
        this.note = note;
        this.tip = tip;
    }
}
