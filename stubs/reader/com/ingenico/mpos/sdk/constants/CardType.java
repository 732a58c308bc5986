// Stand-in for the card reader SDK (not served by any registry): card brands.
package com.ingenico.mpos.sdk.constants;

public enum CardType {
    VISA, MasterCard, AMEX, Discover, JCB, Diners, Maestro, Other
}
