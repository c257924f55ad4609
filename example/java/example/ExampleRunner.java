/*
 * Drives the example end to end inside Robolectric's simulated Android. A local API server starts
 * before the test, then the app launches and registers its device. A push is delivered as a
 * broadcast, the posted system notification is tapped, the first action in the opened activity is
 * pressed, and the session is left to time out. Each step waits on the main looper until its
 * effect shows at the server or in the shadows, and then prints it. main lets the class run as a
 * plain program and exits with 0 only when the test passed.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import re.notifica.Notificare;
import re.notifica.R;
import re.notifica.model.NotificareNotification;
import re.notifica.ui.NotificationActivity;
import standin.ApiStandIn;

/**
 * Hosts the example app under Robolectric, doing the part of Android and of the push service:
 * it starts the API stand-in where the app's configuration points, starts the app, delivers a
 * push, opens the posted notification, taps an action in the notification activity, and prints
 * what the receiver got and what the stand-in stored. JUnit's runner only starts Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleRunner {

    private static ApiStandIn api;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ExampleRunner.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @BeforeClass
    public static void startApi() throws Exception {
        // Port 8089 has to be the one that the pushApiBaseUrl in the app's configuration file
        // names, or the library's requests go elsewhere.
        api = new ApiStandIn("example-key", "example-secret").start(8089);
    }

    @AfterClass
    public static void stopApi() {
        api.stop();
    }

    /** Lets the app's main thread run until the condition holds. */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Each pass sleeps 10 ms and then runs everything queued on the paused main looper, where
        // callbacks are delivered. After 2000 failed checks, at least 20 seconds, it throws, so a
        // stalled step fails the test instead of hanging.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 2000) {
                throw new IllegalStateException("the example did not get there");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // What the app's manifest declares: its receiver of the library's broadcasts.
        IntentFilter filter = new IntentFilter();
        // Error is the short name of the library's registration error action,
        // re.notifica.intent.action.Error.
        for (String action : new String[] { "Ready", "RegistrationFinished", "Error", "NotificationReceived", "NotificationOpened", "CustomAction", "UrlClicked" }) {
            filter.addAction("re.notifica.intent.action." + action);
        }
        app.registerReceiver(new ExampleIntentReceiver(), filter);
        // The device shows up at the server only after launch fetched the application info, Ready
        // reached the receiver and onReady posted the registration.
        runUntil(() -> api.getDevices().containsKey(ExampleIntentReceiver.DEVICE_ID));
        System.out.println("api: device " + api.getDevices().get(ExampleIntentReceiver.DEVICE_ID));

        // The push service delivers a notification.
        NotificareNotification pushed = new NotificareNotification(new JSONObject()
                .put("_id", "notification-1").put("type", NotificareNotification.TYPE_ALERT).put("message", "Your order has shipped")
                .append("actions", new JSONObject().put("type", "re.notifica.action.Callback").put("label", "Thanks"))
                .append("actions", new JSONObject().put("type", "re.notifica.action.Browser").put("label", "Track").put("target", "https://example.org/track")));
        // Sent explicitly to the receiver class with the alert, both ids and the notification as a
        // parcel; the last is what onNotificationReceived reads back.
        app.sendBroadcast(new Intent("re.notifica.intent.action.NotificationReceived").setClass(app, ExampleIntentReceiver.class)
                .putExtra("re.notifica.intent.extra.Alert", pushed.getMessage())
                .putExtra("re.notifica.intent.extra.NotificationId", pushed.getNotificationId())
                .putExtra("re.notifica.intent.extra.InboxItemId", "inbox-item-1")
                .putExtra("re.notifica.intent.extra.Notification", pushed));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        runUntil(() -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        System.out.println("system: posted \"" + shadowOf(posted).getContentTitle() + "\": \"" + shadowOf(posted).getContentText()
                + "\" with " + posted.actions.length + " buttons; inbox holds " + Notificare.shared().getInboxManager().getItems().size() + " item");

        // The user taps the notification, then an action in the activity it opens.
        posted.contentIntent.send();
        // Robolectric records started activities without creating them, so the test waits for one
        // to be recorded and then builds it itself.
        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        // setup takes the activity through create, start and resume until it is visible, so its
        // views can be read.
        ActivityController<NotificationActivity> controller = Robolectric.buildActivity(NotificationActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        NotificationActivity activity = controller.get();
        System.out.println("activity: " + activity.getClass().getSimpleName() + " shows \"" + ((TextView) activity.findViewById(R.id.notificare_message)).getText() + "\"");
        ViewGroup buttons = activity.findViewById(R.id.notificare_actions);
        System.out.println("activity: tapping \"" + ((TextView) buttons.getChildAt(0)).getText() + "\"");
        // The test expects a tap on the first button to store exactly one reply at the server;
        // Thanks is the Callback action of the pushed notification.
        buttons.getChildAt(0).performClick();
        runUntil(() -> api.getReplies().size() == 1);
        System.out.println("api: reply " + api.getReplies().get(0));

        // The user leaves; the session closes once its timeout has passed.
        controller.pause().stop().destroy();
        // Both the real clock and the main looper's clock move 2100 ms, past the 2000 ms session
        // timeout that ExampleApplication sets, before the test waits for the two events the
        // server should then hold.
        Thread.sleep(2100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        runUntil(() -> api.getEvents().size() == 2);
        for (JSONObject event : api.getEvents()) {
            System.out.println("api: event " + event);
        }
    }
}
