package ralleren.bsd.backseat;

public final class BuildConfig {
    public static final boolean Allow_USB_Support = true;
}
