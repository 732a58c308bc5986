package ralleren.bsd.backseat.classes;

/** What the back seat is doing now, as reported to the front seat. */
public class BackSeatStatus {
    public static String statusMsg = "";
}
