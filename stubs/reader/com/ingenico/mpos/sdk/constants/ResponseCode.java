// Stand-in for the card reader SDK (not served by any registry): result codes of its calls.
package com.ingenico.mpos.sdk.constants;

public final class ResponseCode {
    public static final int SUCCESS = 0;
    public static final int NO_CARD = 4001;
    public static final int DECLINED = 4002;
    public static final int DEVICE_NOT_CONNECTED = 4003;
    public static final int INVALID_TRANSACTION = 4004;
    public static final int SESSION_EXPIRED = 6002;

    private ResponseCode() {
    }
}
