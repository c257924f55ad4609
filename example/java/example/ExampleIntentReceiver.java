/*
 * Handles the library's broadcasts for the example app. Ready starts device registration under a
 * fixed id. A received push is both shown as a system notification and added to the inbox. An
 * opened push starts the configured notification activity on a built task stack. Registration
 * results, actions and URL clicks are only printed.
 */
package example;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;

import re.notifica.Notificare;
import re.notifica.model.NotificareInboxItem;
import re.notifica.model.NotificareNotification;
import re.notifica.push.gcm.BaseIntentReceiver;

/**
 * The example app's intent receiver: it registers the device once the library is ready, shows
 * received notifications, opens them in the notification activity, and prints the rest.
 */
public class ExampleIntentReceiver extends BaseIntentReceiver {

    /** The id that the push service gave this device. */
    public static final String DEVICE_ID = "example-device-1";

    @Override
    public void onReady() {
        System.out.println("receiver: onReady");
        // Runs only after launch has fetched the application info, since Ready is broadcast from
        // that fetch; the API's answer comes back as RegistrationFinished or Error.
        Notificare.shared().registerDevice(DEVICE_ID);
    }

    @Override
    public void onRegistrationFinished(String deviceId) {
        System.out.println("receiver: onRegistrationFinished " + deviceId);
    }

    @Override
    public void onRegistrationError(String error) {
        System.out.println("receiver: onRegistrationError " + error);
    }

    @Override
    public void onNotificationReceived(String alert, String notificationId, String inboxItemId, Bundle extras) {
        System.out.println("receiver: onNotificationReceived " + notificationId + " \"" + alert + "\"");
        // The full notification travels as a parcelable extra under this key; the same key is read
        // again when the notification is opened.
        NotificareNotification notification = extras.getParcelable("re.notifica.intent.extra.Notification");
        generateNotification(notification, inboxItemId, extras);
        addToInbox(new NotificareInboxItem(inboxItemId, notification));
    }

    @Override
    public void onNotificationOpened(String alert, String notificationId, String inboxItemId, Bundle extras) {
        System.out.println("receiver: onNotificationOpened " + notificationId);
        Context context = Notificare.shared().getApplicationContext();
        NotificareNotification notification = extras.getParcelable("re.notifica.intent.extra.Notification");
        // The activity class comes from the notificationActivity setting, NotificationActivity by
        // default, and the notification is handed on under the same extra key for it to show.
        Intent intent = new Intent(context, Notificare.shared().getNotificationActivity())
                .putExtra("re.notifica.intent.extra.Notification", notification);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        buildTaskStack(stackBuilder, intent, notification);
        stackBuilder.startActivities();
    }

    @Override
    public void onActionReceived(Uri target) {
        System.out.println("receiver: onActionReceived " + target);
    }

    @Override
    public void onUrlClicked(Uri urlClicked, Bundle extras) {
        System.out.println("receiver: onUrlClicked " + urlClicked);
    }
}
