// Stand-in for the card reader SDK (not served by any registry): result of a reader or session call
// (set-up, battery, card read, card removal, pairing, session renewal).
package com.ingenico.mpos.sdk.callbacks;

public interface ResultCallback {
    void done(Integer responseCode, String result);
}
