package re.notifica.model;

/**
 * A received notification as it stands in the app's inbox, under the inbox item id the push
 * carried.
 */
public class NotificareInboxItem {

    private String itemId;
    private NotificareNotification notification;

    /**
     * Both values are kept as given; neither is checked for null.
     */
    public NotificareInboxItem(String itemId, NotificareNotification notification) {
        this.itemId = itemId;
        this.notification = notification;
    }

    public String getItemId() {
        return this.itemId;
    }

    public NotificareNotification getNotification() {
        return this.notification;
    }
}
