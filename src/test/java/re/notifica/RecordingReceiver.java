/*
 * Acts as the app's receiver in the tests. filter() builds the intent filter for the library's
 * broadcast actions, each callback appends its name and arguments to calls, and last() lets a test
 * find the newest call of a given callback.
 */
package re.notifica;

import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import re.notifica.model.NotificareBeacon;
import re.notifica.push.gcm.BaseIntentReceiver;

/**
 * The app's intent receiver in the tests: records each callback with its arguments.
 */
public class RecordingReceiver extends BaseIntentReceiver {

    /**
     * Each name becomes the action re.notifica.intent.action.<name> in filter(). A broadcast whose
     * action is not listed here never reaches this receiver.
     */
    public static final String[] ACTIONS = {
            "Ready", "NotificationReceived", "NotificationOpened", "NotificationDeleted", "RegistrationFinished",
            "UnregistrationFinished", "CustomAction", "UrlClicked", "LocationUpdated", "BeaconTransition",
            "BeaconRanging", "Error", "ServicesError" };

    /**
     * Each entry holds the callback's name at index 0, followed by its arguments, in the order the
     * callbacks ran.
     */
    public final List<Object[]> calls = new ArrayList<>();

    /** What the app's manifest would declare for its receiver. */
    public static IntentFilter filter() {
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction("re.notifica.intent.action." + action);
        }
        return filter;
    }

    /** The arguments of the last call of that callback, or null. */
    public Object[] last(String callback) {
        // Scanning from the end returns the newest call when a callback ran more than once; after
        // two onReady calls, for example, it returns the second call's array.
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i)[0].equals(callback)) {
                return calls.get(i);
            }
        }
        return null;
    }

    /**
     * Varargs packs the name and the arguments into the single array that is stored.
     */
    private void record(Object... call) {
        calls.add(call);
    }

    @Override
    public void onReady() {
        record("onReady");
    }

    @Override
    public void onNotificationReceived(String alert, String notificationId, String inboxItemId, Bundle extras) {
        record("onNotificationReceived", alert, notificationId, inboxItemId, extras);
    }

    @Override
    public void onNotificationOpened(String alert, String notificationId, String inboxItemId, Bundle extras) {
        record("onNotificationOpened", alert, notificationId, inboxItemId, extras);
    }

    @Override
    public void onNotificationDeleted(String notificationId, String inboxItemId) {
        record("onNotificationDeleted", notificationId, inboxItemId);
    }

    @Override
    public void onRegistrationFinished(String deviceId) {
        record("onRegistrationFinished", deviceId);
    }

    @Override
    public void onUnregistrationFinished() {
        record("onUnregistrationFinished");
    }

    @Override
    public void onRegistrationError(String error) {
        record("onRegistrationError", error);
    }

    @Override
    public void onActionReceived(Uri target) {
        record("onActionReceived", target);
    }

    @Override
    public void onUrlClicked(Uri url, Bundle extras) {
        record("onUrlClicked", url, extras);
    }

    @Override
    public void onLocationUpdateReceived(Location location) {
        record("onLocationUpdateReceived", location);
    }

    @Override
    public void onBeaconRegionEnter(NotificareBeacon beacon) {
        record("onBeaconRegionEnter", beacon);
    }

    @Override
    public void onBeaconRegionExit(NotificareBeacon beacon) {
        record("onBeaconRegionExit", beacon);
    }

    @Override
    public void onRangingBeacons(List<NotificareBeacon> beacons) {
        record("onRangingBeacons", beacons);
    }

    @Override
    public void onServicesError(int errorCode) {
        // The error code is boxed to an Integer inside the recorded array.
        record("onServicesError", errorCode);
    }
}
