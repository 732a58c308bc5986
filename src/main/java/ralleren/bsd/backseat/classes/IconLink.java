package ralleren.bsd.backseat.classes;

/** A payment method icon of the card-type screen, as sent by the front seat. */
public class IconLink {
    private String iconID = "";
    private String iconName = "";
    private String iconLink = "";

    public String getIconID() {
        return iconID;
    }

    public String getIconName() {
        return iconName;
    }

    public String getIconLink() {
        return iconLink;
    }
}
