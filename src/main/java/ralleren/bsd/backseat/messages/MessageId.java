/*
 * Gives names to the id bytes of meter frames and holds ready-made three-byte request frames, STX
 * + id + ETX, for the commands that carry no payload. getMessageId turns a received id byte back
 * into its constant.
 */
package ralleren.bsd.backseat.messages;

/**
 * Meter protocol: a frame is STX, the id byte, an ASCII payload and ETX.
 */
public enum MessageId {
    METER_STATUS('S'),
    METER_TRIP_DATA('T'),
    REQUEST_STATUS('s'),
    REQUEST_TRIP_DATA('t'),
    LOCK('L'),
    UNLOCK('U'),
    ENABLE_VALIDATION('E'),
    DISABLE_VALIDATION('D'),
    UNKNOWN('?');

    public static final byte STX = 0x02;
    public static final byte ETX = 0x03;

    public static final byte[] REQUEST_METER_STATUS = {STX, 's', ETX};
    public static final byte[] REQUEST_METER_TRIP_DATA = {STX, 't', ETX};
    public static final byte[] LOCK_METER = {STX, 'L', ETX};
    public static final byte[] UNLOCK_METER = {STX, 'U', ETX};
    public static final byte[] ENABLE_MDT_VALIDATION = {STX, 'E', ETX};
    public static final byte[] DISABLE_MDT_VALIDATION = {STX, 'D', ETX};

    public final byte id;

    MessageId(char id) {
        // Casting the char keeps its low 8 bits, which is exact for these ASCII letters.
        this.id = (byte) id;
    }

    /**
     * This is a linear search over values(). A byte that matches no constant, STX and ETX
     * included, returns UNKNOWN rather than null. A '?' byte also maps to UNKNOWN.
     */
    public static MessageId getMessageId(byte id) {
        for (MessageId messageId : values()) {
            if (messageId.id == id) {
                return messageId;
            }
        }
        return UNKNOWN;
    }
}
