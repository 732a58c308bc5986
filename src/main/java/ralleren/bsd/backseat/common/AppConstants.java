package ralleren.bsd.backseat.common;

public class AppConstants {
    /** host:port of the front seat (DIM), read from the settings at start; null when standalone. */
    public static String ITC_DIM_ADDRESS = null;
}
