// Stand-in for the card reader SDK (not served by any registry): progress codes of a transaction.
package com.ingenico.mpos.sdk.constants;

public final class ProgressCode {
    public static final int WAITING_FOR_CARD = 1000;
    public static final int CARD_INSERTED = 1001;
    public static final int CARD_SWIPED = 1004;
    public static final int CARD_TAPPED = 1006;
    public static final int ONLINE_PROCESSING = 1009;
    public static final int REMOVE_CARD = 1011;
    public static final int CARD_REMOVED = 1013;
    public static final int CARD_READ_FAILED = 1102;
    public static final int TRANSACTION_APPROVED = 1403;

    private ProgressCode() {
    }
}
