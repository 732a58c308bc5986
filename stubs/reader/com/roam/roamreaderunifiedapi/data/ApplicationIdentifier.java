// Stand-in for the card reader SDK (not served by any registry): a chip application offered for selection.
package com.roam.roamreaderunifiedapi.data;

public class ApplicationIdentifier {
}
