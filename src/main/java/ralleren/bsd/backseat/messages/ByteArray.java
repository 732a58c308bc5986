/*
 * Renders bytes as uppercase hex, two digits each and negative bytes unsigned: {0x02, (byte) 0xFF}
 * gives "02FF".
 */
package ralleren.bsd.backseat.messages;

public class ByteArray {
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
