// Stand-in for the card reader SDK's sign-in (a payment gateway session, not rebuilt): renewing
// always succeeds and makes the session valid until StandInReaders expires it.
package com.ingenico.mpos.sdk;

import com.ingenico.mpos.sdk.callbacks.ResultCallback;
import com.ingenico.mpos.sdk.constants.ResponseCode;

public class User {
    private int sessionCount;

    public void renewSession(ResultCallback callback) {
        synchronized (StandInReaders.class) {
            StandInReaders.sessionValid = true;
        }
        sessionCount++;
        ReaderDevice.reply(callback, ResponseCode.SUCCESS, "session-" + sessionCount);
    }
}
