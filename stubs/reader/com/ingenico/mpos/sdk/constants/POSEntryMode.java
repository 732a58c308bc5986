// Stand-in for the card reader SDK (not served by any registry): how the card was read.
package com.ingenico.mpos.sdk.constants;

public enum POSEntryMode {
    MagStripe, ContactEMV, ContactlessEMV, Keyed
}
