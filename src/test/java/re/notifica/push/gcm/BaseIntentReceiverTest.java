/*
 * Exercises the push receiver in two ways: by calling generateNotification directly and reading
 * the posted system notification from Robolectric's NotificationManager shadow, and by sending the
 * SDK's broadcast actions and checking which recorded callback each one reaches and with which
 * arguments. receiver.last(name) gives the argument array of the latest recorded call to that
 * callback, or null if there was none. Because delivery and API calls finish later, each test
 * awaits the last effect it expects before asserting on any.
 */
package re.notifica.push.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.gms.location.LocationResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import re.notifica.LaunchedTestCase;
import re.notifica.Notificare;
import re.notifica.RecordingReceiver;
import re.notifica.model.NotificareBeacon;
import re.notifica.model.NotificareInboxItem;
import re.notifica.model.NotificareNotification;
import re.notifica.ui.NotificationActivity;

public class BaseIntentReceiverTest extends LaunchedTestCase {

    /** An alert with one action per label, of the given category (or none). */
    static NotificareNotification alert(String category, String... labels) throws Exception {
        // org.json drops a key that is put with a null value, so a null category leaves no
        // actionCategory; each label is appended in order as a Callback action.
        JSONObject json = new JSONObject().put("_id", "n1").put("type", NotificareNotification.TYPE_ALERT)
                .put("message", "Hello").put("actionCategory", category);
        for (String label : labels) {
            json.append("actions", new JSONObject().put("type", "re.notifica.action.Callback").put("label", label));
        }
        return new NotificareNotification(json);
    }

    /**
     * Adds the alert text and notification id that the receiver reads from the extras, posts with
     * inbox item id i1, and fetches the result from the manager shadow by tag n1 and id 0.
     */
    private Notification post(NotificareNotification notification, Bundle extras) {
        extras.putString("re.notifica.intent.extra.Alert", "Hello");
        extras.putString("re.notifica.intent.extra.NotificationId", "n1");
        receiver.generateNotification(notification, "i1", extras);
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification("n1", 0);
    }

    private int buttons(Notification notification) {
        // A notification without action buttons has a null actions array, which is counted as
        // zero.
        return (notification.actions != null) ? notification.actions.length : 0;
    }

    @Test
    public void aPostedNotificationOpensAndDeletesThroughTheReceiver() throws Exception {
        Notification posted = post(alert(null, "Yes", "No"), new Bundle());

        // The alert has no title, so the application name is expected as the content title.
        assertEquals(Notificare.shared().getApplicationName(), shadowOf(posted).getContentTitle());
        assertEquals("Hello", shadowOf(posted).getContentText());
        assertEquals(2, buttons(posted));
        // Both pending intents must route back to the receiver: opened with the notification id,
        // the item id and the parcelled notification in its extras, and deleted with the item id.
        posted.contentIntent.send();
        posted.deleteIntent.send();
        await(() -> receiver.last("onNotificationDeleted") != null);

        Object[] opened = receiver.last("onNotificationOpened");
        assertEquals("n1", opened[2]);
        assertEquals("i1", opened[3]);
        assertEquals("n1", ((NotificareNotification) ((Bundle) opened[4]).getParcelable("re.notifica.intent.extra.Notification")).getNotificationId());
        assertEquals("i1", receiver.last("onNotificationDeleted")[2]);
    }

    @Test
    public void buttonsFollowTheActionsOrTheirCategory() throws Exception {
        // Two plain actions gave two buttons above, but four give none, so without categories a
        // cap on the action count applies.
        assertEquals(0, buttons(post(alert(null, "A", "B", "C", "D"), new Bundle())));

        // With categories enabled, buttons come from the named category: shop keeps the first two
        // actions and adds More, answer gives two, a shop alert with one action still shows two,
        // and an unknown category shows none.
        Notificare.shared().getProperties().setProperty("useActionCategories", "true");
        Notification shop = post(alert("shop", "Open", "Buy", "Later"), new Bundle());
        assertEquals(3, buttons(shop));
        assertEquals("Buy", shop.actions[1].title);
        assertEquals("More", shop.actions[2].title);
        assertEquals(2, buttons(post(alert("answer", "Yes", "No"), new Bundle())));
        assertEquals(2, buttons(post(alert("shop", "Open"), new Bundle())));
        assertEquals(0, buttons(post(alert("unknown", "Yes", "No"), new Bundle())));
    }

    @Test
    public void soundLightsAndAccentColourApply() throws Exception {
        // The accent colour comes from the app properties; the sound and the LED colour come from
        // the push extras.
        Notificare.shared().getProperties().setProperty("notificationAccentColor", "#00FF00");
        Bundle extras = new Bundle();
        extras.putString("re.notifica.intent.extra.Sound", "default");
        extras.putString("re.notifica.intent.extra.LightsColor", "#FF0000");
        Notification posted = post(alert(null), extras);
        assertTrue((posted.defaults & Notification.DEFAULT_SOUND) != 0);
        // #FF0000 is expected as opaque red, and the LED is expected to stay on for 500 ms at a
        // time.
        assertEquals(0xFFFF0000, posted.ledARGB);
        assertEquals(500, posted.ledOnMS);
        assertEquals(0xFF00FF00, posted.color);

        // The same bundle is reused, so the sound extra stays set; an unparsable colour leaves
        // ledARGB at 0 rather than stopping the post.
        extras.putString("re.notifica.intent.extra.LightsColor", "not a colour");
        assertEquals(0, post(alert(null), extras).ledARGB);
    }

    private void broadcast(Intent intent) {
        // Makes each intent explicit for RecordingReceiver, so the broadcast goes to that receiver
        // class.
        application.sendBroadcast(intent.setClass(application, RecordingReceiver.class));
    }

    private static Intent action(String name) {
        // Every action name used here carries the SDK's re.notifica.intent.action prefix.
        return new Intent("re.notifica.intent.action." + name);
    }

    @Test
    public void everyBroadcastReachesItsCallback() throws Exception {
        Location location = new Location("fused");
        NotificareBeacon beacon = new NotificareBeacon(new JSONObject().put("_id", "b1").put("name", "Door").put("major", 1).put("minor", 2));
        ArrayList<NotificareBeacon> beacons = new ArrayList<>(List.of(beacon));
        broadcast(action("NotificationReceived").putExtra("re.notifica.intent.extra.Alert", "Hi").putExtra("re.notifica.intent.extra.NotificationId", "n2"));
        broadcast(action("NotificationOpened").putExtra("re.notifica.intent.extra.Alert", "Hi"));
        broadcast(action("NotificationDeleted").putExtra("re.notifica.intent.extra.NotificationId", "n2"));
        broadcast(action("RegistrationFinished").putExtra("re.notifica.intent.extra.DeviceId", "d1"));
        broadcast(action("UnregistrationFinished"));
        broadcast(action("CustomAction").setData(Uri.parse("https://example.org/offer")));
        broadcast(action("UrlClicked").setData(Uri.parse("myapp://offer/1")));
        broadcast(action("LocationUpdated").putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(List.of(location))));
        // The two transition broadcasts, one without a transition extra and one with transition 1,
        // are expected between them to reach both the enter and the exit callbacks.
        broadcast(action("BeaconTransition").putExtra("re.notifica.intent.extra.Beacon", beacon));
        broadcast(action("BeaconTransition").putExtra("re.notifica.intent.extra.BeaconTransition", 1).putExtra("re.notifica.intent.extra.Beacon", beacon));
        broadcast(action("BeaconRanging").putParcelableArrayListExtra("re.notifica.intent.extra.Beacons", beacons));
        broadcast(action("Error").putExtra("re.notifica.intent.extra.ErrorMessage", "refused"));
        broadcast(action("ServicesError").putExtra("re.notifica.intent.extra.ErrorCode", 9));
        // ServicesError is sent last, and the test treats its arrival as proof that the earlier
        // broadcasts have been delivered.
        await(() -> receiver.last("onServicesError") != null);

        assertEquals("Hi", receiver.last("onNotificationReceived")[1]);
        assertEquals("Hi", receiver.last("onNotificationOpened")[1]);
        assertEquals("n2", receiver.last("onNotificationDeleted")[1]);
        assertEquals("d1", receiver.last("onRegistrationFinished")[1]);
        assertNotNull(receiver.last("onUnregistrationFinished"));
        assertEquals(Uri.parse("https://example.org/offer"), receiver.last("onActionReceived")[1]);
        assertEquals(Uri.parse("myapp://offer/1"), receiver.last("onUrlClicked")[1]);
        assertEquals("fused", ((Location) receiver.last("onLocationUpdateReceived")[1]).getProvider());
        assertEquals(beacon, receiver.last("onBeaconRegionEnter")[1]);
        assertEquals(beacon, receiver.last("onBeaconRegionExit")[1]);
        assertEquals(beacons, receiver.last("onRangingBeacons")[1]);
        // An Error broadcast surfaces as onRegistrationError, carrying its message.
        assertEquals("refused", receiver.last("onRegistrationError")[1]);
        assertEquals(9, receiver.last("onServicesError")[1]);
    }

    @Test
    public void aPushWithoutAnAlertRefreshesInsteadOfCallingBack() {
        // With a notification id but no alert text, the receiver should skip
        // onNotificationReceived and make one more API request instead.
        broadcast(action("NotificationReceived").putExtra("re.notifica.intent.extra.NotificationId", "n3"));
        // The wait is for a second logged request, which must be GET /application/info.
        await(() -> api.getRequests().size() == 2);

        assertEquals("GET /application/info", api.getRequests().get(1));
        assertNull(receiver.last("onNotificationReceived"));
    }

    @Test
    public void itemsGoToTheInboxAndTheActivityOpensOnItsParentStack() throws Exception {
        NotificareInboxItem item = new NotificareInboxItem("i1", alert(null));
        // The added item must come back from the inbox manager as the same instance, at index 0.
        receiver.addToInbox(item);
        assertSame(item, Notificare.shared().getInboxManager().getItems().get(0));

        Intent open = new Intent(application, Notificare.shared().getNotificationActivity());
        TaskStackBuilder stack = TaskStackBuilder.create(application);
        // Builds the parent stack for the activity intent; the top of the stack must resolve to
        // NotificationActivity.
        receiver.buildTaskStack(stack, open, item.getNotification());
        assertEquals(NotificationActivity.class.getName(), stack.editIntentAt(stack.getIntentCount() - 1).getComponent().getClassName());
    }
}
