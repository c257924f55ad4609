package re.notifica.model;

/**
 * What a handled action leaves to do: the request code tells a photo (100), a photo then a typed
 * reply (200), a typed reply (300), or nothing more (0).
 */
public class NotificarePendingResult {

    private NotificareNotification notification;
    private int requestCode;
    private NotificareAction action;

    /**
     * requestCode is one of the values listed above. The action's label is what
     * NotificationActivity sends with a reply.
     */
    public NotificarePendingResult(NotificareNotification notification, int requestCode, NotificareAction action) {
        this.notification = notification;
        this.requestCode = requestCode;
        this.action = action;
    }

    public NotificareNotification getNotification() {
        return this.notification;
    }

    public int getRequestCode() {
        return this.requestCode;
    }

    public NotificareAction getAction() {
        return this.action;
    }
}
