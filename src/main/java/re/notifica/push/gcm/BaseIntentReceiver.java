/*
 * Turns the library's broadcast intents into overridable callbacks and builds the system
 * notification for an incoming push. onReceive matches the intent action against a fixed set of
 * action strings, reads the matching extras, and calls one or two callbacks whose default bodies
 * only log. Subclasses can call generateNotification, for example from onNotificationReceived, to
 * post a notification whose tap, dismiss and button intents are broadcasts back to the configured
 * intent receiver, so those later arrive at onReceive as NotificationOpened or
 * NotificationDeleted. Icon, colors, lights and action categories are all read from the shared
 * Notificare instance at call time.
 */
package re.notifica.push.gcm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.Notificare;
import re.notifica.R;
import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareBeacon;
import re.notifica.model.NotificareInboxItem;
import re.notifica.model.NotificareNotification;
import re.notifica.util.Log;

/**
 * This class will translate Notificare broadcasts to easy to override callbacks. Extend this class when adding
 * your own BroadcastReceiver, and override there the different callbacks to handle the incoming push notifications.
 */
public abstract class BaseIntentReceiver extends BroadcastReceiver {

    /**
     * Tag for every log line written by this class, taken from the base class name, so subclasses
     * log under the same tag.
     */
    private static final String TAG = BaseIntentReceiver.class.getSimpleName();

    /**
     * Upper bound on buttons in the path that does not use action categories; it is public and not
     * final, so other code can change it at runtime.
     */
    public static int MAX_ACTION_SIZE = 3;

    // ----------------- BROADCAST RECEIVER --------------------------------------------------- //

    @Override
    public final void onReceive(Context context, Intent intent) {

        // onReceive is final, so subclasses react only through the callbacks below; an intent with
        // a null action or an unmatched action is logged and otherwise ignored.
        String action = intent.getAction();

        Log.d(TAG, "onReceive: " + action);

        if(action != null) {

            // Ready is forwarded only once application info has been loaded; otherwise the
            // broadcast is dropped with a warning and onReady is not retried here.
            if(action.equals("re.notifica.intent.action.Ready")) {
                if(Notificare.shared().getApplicationInfo() != null) {
                    onReady();
                } else {
                    Log.w(TAG, "ready intent was called before applicationInfo was fetched");
                }
            } else if(action.equals("re.notifica.intent.action.NotificationReceived")) {
                // A push without an alert is treated as a silent system push: no callback runs and
                // the shared instance refreshes instead.
                String message = intent.getStringExtra("re.notifica.intent.extra.Alert");
                if (message != null) {
                    String notificationId = intent.getStringExtra("re.notifica.intent.extra.NotificationId");
                    String inboxItemId = intent.getStringExtra("re.notifica.intent.extra.InboxItemId");
                    Log.d(TAG, "Notification received: " + message);
                    // The Notification extra is only checked for logging; it stays inside extras,
                    // which is where a subclass finds an already fetched notification.
                    if(intent.hasExtra("re.notifica.intent.extra.Notification")) {
                        Log.d(TAG, "Notification was already fetched");
                    }
                    Bundle extras = intent.getExtras();
                    // Both overloads run for every alert push, in this order, so a subclass that
                    // overrides both is called twice for the same push.
                    onNotificationReceived(message, notificationId, extras);
                    onNotificationReceived(message, notificationId, inboxItemId, extras);
                } else {
                    Log.d(TAG, "System push received");
                    Notificare.shared().refresh();
                }
            } else if(action.equals("re.notifica.intent.action.NotificationOpened")) {
                // Opened broadcasts come from the pending intents built in generateNotification,
                // so these extras are the ones copied there, plus Action when a button was
                // pressed.
                String message = intent.getStringExtra("re.notifica.intent.extra.Alert");
                String notificationId = intent.getStringExtra("re.notifica.intent.extra.NotificationId");
                String inboxItemId = intent.getStringExtra("re.notifica.intent.extra.InboxItemId");
                Log.d(TAG, "Notification opened: " + intent.getStringExtra("re.notifica.intent.extra.NotificationId"));
                if(intent.hasExtra("re.notifica.intent.extra.Notification")) {
                    Log.d(TAG, "Notification was already fetched");
                }

                Bundle extras = intent.getExtras();
                // Text typed or spoken into a remote input arrives as results attached to the
                // intent, not as a plain extra.
                Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);

                if (remoteInput != null) {
                    // getExtras can return null, so a new bundle is made before storing the reply,
                    // which replaces any VoiceReply value already in extras.
                    if (extras == null) extras = new Bundle();
                    CharSequence voiceReply = remoteInput.getCharSequence("re.notifica.intent.extra.VoiceReply");
                    extras.putCharSequence("re.notifica.intent.extra.VoiceReply", voiceReply);
                }

                // As with received pushes, both overloads are called each time.
                onNotificationOpened(message, notificationId, extras);
                onNotificationOpened(message, notificationId, inboxItemId, extras);
            } else if(action.equals("re.notifica.intent.action.NotificationDeleted")) {
                // Deleted broadcasts come from the delete intent in generateNotification, which
                // copies the content intent's extras, so NotificationId and InboxItemId are
                // present for notifications built there.
                String notificationId = intent.getStringExtra("re.notifica.intent.extra.NotificationId");
                String inboxItemId = intent.getStringExtra("re.notifica.intent.extra.InboxItemId");
                Log.d(TAG, "Notification deleted: " + notificationId);
                onNotificationDeleted(notificationId);
                onNotificationDeleted(notificationId, inboxItemId);
            } else if(action.equals("re.notifica.intent.action.RegistrationFinished")) {
                String deviceId = intent.getStringExtra("re.notifica.intent.extra.DeviceId");
                // Without a device id the finished registration is not reported at all.
                if(deviceId != null) {
                    onRegistrationFinished(deviceId);
                }
            } else if(action.equals("re.notifica.intent.action.UnregistrationFinished")) {
                onUnregistrationFinished();
            } else if(action.equals("re.notifica.intent.action.CustomAction")) {
                // The custom action target travels as the intent's data URI rather than as an
                // extra.
                onActionReceived(intent.getData());
            } else if(action.equals("re.notifica.intent.action.UrlClicked")) {
                // URL and extras are passed through unchanged from the intent.
                onUrlClicked(intent.getData(), intent.getExtras());
            } else if (action.equals("re.notifica.intent.action.LocationUpdated")) {
                // Location broadcasts without a LocationResult are ignored, as are results whose
                // last location is null.
                if (LocationResult.hasResult(intent)) {
                    LocationResult result = LocationResult.extractResult(intent);
                    Location location = result.getLastLocation();
                    if (location != null) onLocationUpdateReceived(location);
                }
            } else if (action.equals("re.notifica.intent.action.GeofenceTransition")) {
                GeofencingEvent event = GeofencingEvent.fromIntent(intent);
                // On a geofencing error only the error code is logged and no region callback runs.
                if (event.hasError()) {
                    Log.w(TAG, "geofencing error: " + event.getErrorCode());
                } else {
                    int transition = event.getGeofenceTransition();
                    List<Geofence> geofences = event.getTriggeringGeofences();
                    // Only enter and exit are dispatched; any other transition value, such as
                    // dwell, produces no callback.
                    if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) onRegionEnter(geofences);
                    else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) onRegionExit(geofences);
                }
            } else if(action.equals("re.notifica.intent.action.BeaconTransition")) {
                // Transition 0 means enter and 1 exit; because 0 is also the default, an intent
                // lacking the extra is reported as an enter, and any other value is dropped.
                int transition = intent.getIntExtra("re.notifica.intent.extra.BeaconTransition", 0);
                NotificareBeacon beacon = intent.getParcelableExtra("re.notifica.intent.extra.Beacon");
                if (transition == 0) {
                    onBeaconRegionEnter(beacon);
                } else if (transition == 1) {
                    onBeaconRegionExit(beacon);
                }
            } else if (action.equals("re.notifica.intent.action.BeaconRanging")) {
                // The list is passed on as read; when the extra is absent the callback receives
                // null.
                List<NotificareBeacon> beacons = intent.getParcelableArrayListExtra("re.notifica.intent.extra.Beacons");
                onRangingBeacons(beacons);
            } else if(action.equals("re.notifica.intent.action.Error")) {
                String error = intent.getStringExtra("re.notifica.intent.extra.ErrorMessage");
                onRegistrationError(error);
            } else if (action.equals("re.notifica.intent.action.ServicesError")) {
                // A missing error code reaches onServicesError as 0, just as a missing error
                // message above reaches onRegistrationError as null.
                int status = intent.getIntExtra("re.notifica.intent.extra.ErrorCode", 0);
                onServicesError(status);
            }
        }

    }

    // ----------------- MEMBER METHODS ----------------------------------------------------- //

    /**
     * Called then {@link re.notifica.Notificare} has successfully fetched
     * and initialized an application.
     */
    public void onReady() {
        // Each default callback in this class only logs at info level, so a subclass needs to
        // override just the ones it uses.
        Log.i(TAG, "Notificare is ready, please override onReady if you want to receive these intents");
    }

    /**
     * Called when a new notification was received. Use this to show a visual alert to to the user,
     * i.e. by calling {@link #generateNotification(Bundle)}
     *
     * @param alert         the message received
     * @param notificationId    the notification id
     * @param extras        optional extras that were provided
     */
    public void onNotificationReceived(String alert, String notificationId, Bundle extras) {
        Log.i(TAG, "Notification received, please override onNotificationReceived if you want to receive these intents");
    }

    /**
     * Overload that also gets the inbox item id, which is null when the intent carries no
     * InboxItemId extra.
     */
    public void onNotificationReceived(String alert, String notificationId, @Nullable String inboxItemId, Bundle extras) {
        Log.i(TAG, "Notification received, please override onNotificationReceived if you want to receive these intents");
    }

    /**
     * Called when a notification was opened
     *
     * @param alert the notification's message
     * @param notificationId    the notification's id
     * @param extras the notification's extras, including a text reply if one was given
     */
    public void onNotificationOpened(String alert, String notificationId, Bundle extras) {
        Log.i(TAG, "Notification opened, please override onNotificationOpened if you want to receive these intents");
    }

    /**
     * Same as the overload above, plus the inbox item id, null when the intent has none.
     */
    public void onNotificationOpened(String alert, String notificationId, @Nullable String inboxItemId, Bundle extras) {
        Log.i(TAG, "Notification opened, please override onNotificationOpened if you want to receive these intents");
    }

    /**
     * Called when a notification was deleted
     *
     * @param notificationId the notification id
     */
    public void onNotificationDeleted(String notificationId) {
        Log.i(TAG, "Notification deleted, please override onNotificationDeleted if you want to receive these intents");
    }

    /**
     * Receives the inbox item id copied into the delete intent, or null when there was none.
     */
    public void onNotificationDeleted(String notificationId, @Nullable String inboxItemId) {
        Log.i(TAG, "Notification deleted, please override onNotificationDeleted if you want to receive these intents");
    }

    /**
     * Called when a registration to {@link re.notifica.Notificare} has successfully finished.
     *
     * @param deviceId      the registered device's id
     */
    public void onRegistrationFinished(String deviceId) {
        Log.i(TAG, "Registration finished, please override onRegistrationFinished if you want to receive these intents");
    }

    /**
     * Called when an unregistration from {@link re.notifica.Notificare} has successfully finished.
     */
    public void onUnregistrationFinished() {
        Log.i(TAG, "Unregistration finished, please override onUnregistrationFinished if you want to receive these intents");
    }

    /**
     * Called when a registration to {@link re.notifica.Notificare} failed
     *
     * @param errorId error message
     */
    public void onRegistrationError(String errorId) {
        Log.i(TAG, "Registration failed, please override onRegistrationError if you want to receive these intents");
    }

    /**
     * Called when a custom action was received.
     *
     * @param target       the data payload
     */
    public void onActionReceived(Uri target) {
        Log.i(TAG, "Action received, please override onActionReceived if you want to receive these intents");
    }

    /**
     * Called when a link to an url was clicked.
     *
     * @param urlClicked the url that was clicked
     * @param extras parameters associated with the url
     */
    public void onUrlClicked(Uri urlClicked, Bundle extras) {
        Log.i(TAG, "URL clicked, please override onUrlClicked if you want to receive these intents");
    }

    /**
     * Called when a location update was received.
     *
     * @param location the last received location
     */
    public void onLocationUpdateReceived(Location location) {
        Log.i(TAG, "Location update received, please override onLocationUpdateReceived if you want to receive these intents");
    }

    /**
     * Called when the device has entered a monitored region.
     */
    public void onRegionEnter(List<Geofence> geofences) {
        Log.i(TAG, "Region enter received, please override onRegionEnter if you want to receive these intents");
    }

    /**
     * Called when the device has exited a monitored region.
     */
    public void onRegionExit(List<Geofence> geofences) {
        Log.i(TAG, "Region exit received, please override onRegionExit if you want to receive these intents");
    }

    /**
     * Called when the device has entered the region of a beacon.
     *
     * @param beacon the entered beacon
     */
    public void onBeaconRegionEnter(NotificareBeacon beacon) {
        Log.i(TAG, "Beacon enter received, please override onBeaconEnter if you want to receive these intents");
    }

    /**
     * Called when the device has exited the region of a beacon.
     *
     * @param beacon the exited beacon
     */
    public void onBeaconRegionExit(NotificareBeacon beacon) {
        Log.i(TAG, "Beacon exit received, please override onBeaconExit if you want to receive these intents");
    }

    /**
     * Called when beacons have been ranged
     *
     * @param beacons the ranged beacons
     */
    public void onRangingBeacons(List<NotificareBeacon> beacons) {
        Log.i(TAG, "Ranging beacons received, please override onRangingBeacons if you want to receive these intents");
    }

    /**
     * Called when a services error was received
     *
     * @param errorCode the error code
     */
    public void onServicesError(int errorCode) {
        Log.i(TAG, "Services error received, please override onServicesError if you want to receive these intents");
    }

    /**
     * Will generate a notification from the alert and other values in the given bundle.
     *
     * @param extras    the bundle to parse
     */
    protected void generateNotification(Bundle extras) {
        // Passes no notification object, so the resulting notification gets no action buttons.
        generateNotification(null, extras);
    }

    /**
     * Passes a null inbox item id, so the opened and deleted broadcasts carry InboxItemId only if
     * extras already contain it.
     */
    protected void generateNotification(@Nullable NotificareNotification notification, Bundle extras) {
        generateNotification(notification, null, extras);
    }

    /**
     * The alert, sound, lights and id are all read back from the content intent after extras are
     * merged into it, so they must be present in extras under the library's extra keys.
     */
    protected void generateNotification(@Nullable NotificareNotification notification, @Nullable String inboxItemId, Bundle extras) {
        final int icon = Notificare.shared().getSmallIcon();
        final long when = System.currentTimeMillis();

        Intent intent = new Intent(Notificare.shared().getApplicationContext(), Notificare.shared().getIntentReceiver());
        intent.setAction("re.notifica.intent.action.NotificationOpened");
        // The inbox id is put before extras are merged, so an InboxItemId already inside extras
        // wins over the argument.
        intent.putExtra("re.notifica.intent.extra.InboxItemId", inboxItemId);
        intent.putExtras(extras);
        if (notification != null) {
            // The full notification object travels with the opened broadcast, which onReceive then
            // logs as already fetched.
            intent.putExtra("re.notifica.intent.extra.Notification", notification);
        }

        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with an equal intent and the
        // same request code; the request code comes from getNotificationSequence.
        PendingIntent contentIntent = PendingIntent.getBroadcast(Notificare.shared().getApplicationContext(),
                Notificare.shared().getNotificationSequence(),
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        Intent deleteIntent = new Intent(Notificare.shared().getApplicationContext(), Notificare.shared().getIntentReceiver());
        deleteIntent.setAction("re.notifica.intent.action.NotificationDeleted");
        // Copies every extra of the content intent, including NotificationId and InboxItemId,
        // which onReceive reads for the deleted callbacks.
        deleteIntent.putExtras(intent.getExtras());

        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(Notificare.shared().getApplicationContext(),
                Notificare.shared().getNotificationSequence(),
                deleteIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // The alert string is used three times: as expanded big text, collapsed content text and
        // ticker, while the title is the application name.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(Notificare.shared().getApplicationContext())
                .setStyle(
                        new NotificationCompat.BigTextStyle().bigText(intent.getStringExtra("re.notifica.intent.extra.Alert"))
                )
                .setAutoCancel(Notificare.shared().getAutoCancel())
                .setSmallIcon(icon)
                .setContentTitle(Notificare.shared().getApplicationName())
                .setContentText(intent.getStringExtra("re.notifica.intent.extra.Alert"))
                .setWhen(when)
                .setContentIntent(contentIntent)
                .setDeleteIntent(deletePendingIntent)
                .setTicker(intent.getStringExtra("re.notifica.intent.extra.Alert"));

        // The accent color is applied only when the shared configuration asks for it.
        if (Notificare.shared().wantsNotificationAccentColor()) {
            builder.setColor(Notificare.shared().getNotificationAccentColor());
        }

        // The extender is attached even when no action was added to it, in which case it adds
        // nothing.
        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();

        // Buttons need the notification object; without it the notification only has tap and
        // dismiss behavior.
        if (notification != null) {
            // handle the notification actions
            if (Notificare.shared().getUseActionCategories()) {

                ArrayList<NotificareAction> actions = notification.getActions();

                // Category buttons need a category name that the application info knows and a
                // non-null action list; otherwise this path adds no buttons.
                if (notification.getActionCategory() != null && Notificare.shared().hasActionCategory(notification.getActionCategory()) && actions != null) {

                    // The category is looked up by name among the application's action categories
                    // and cast to a JSONObject; its actions array only decides how many positions
                    // the loop may visit.
                    JSONObject category = (JSONObject) Notificare.shared().getApplicationInfo().getActionCategories().get(notification.getActionCategory());

                    try {
                        // A category without an actions array throws JSONException here, which is
                        // caught below.
                        JSONArray jsonActions = category.getJSONArray("actions");

                        // For example, a category with three JSON actions and a notification with
                        // one action yields one button, and the loop stops at position 1.
                        for (int i = 0; i < jsonActions.length(); i++) {

                            // The category path caps buttons at two. It counts positions in the
                            // category's JSON actions but takes labels and targets from the
                            // notification's own actions at the same index, while it has one there.
                            if (i >= 2 || i >= actions.size()) break;

                            NotificareAction action = actions.get(i);

                            // Null entries are skipped but still use up one of the two positions.
                            if (action != null) {
                                Intent actionIntent = new Intent(Notificare.shared().getApplicationContext(), Notificare.shared().getIntentReceiver());
                                actionIntent.setAction("re.notifica.intent.action.NotificationOpened");
                                // The chosen action rides on the opened broadcast, so the receiver
                                // can tell a button press from a plain tap.
                                actionIntent.putExtra("re.notifica.intent.extra.Action", action);
                                actionIntent.putExtras(intent.getExtras());

                                // Phone and wearable buttons are built as separate Action objects,
                                // each with its own pending intent for the same action intent,
                                // with the same label and no icon.
                                NotificationCompat.Action wearableAction = new NotificationCompat.Action.Builder(
                                        0,
                                        action.getLocalizedLabel(Notificare.shared().getApplicationContext()),
                                        PendingIntent.getBroadcast(Notificare.shared().getApplicationContext(),
                                                Notificare.shared().getNotificationSequence(),
                                                actionIntent,
                                                PendingIntent.FLAG_CANCEL_CURRENT)
                                ).build();

                                NotificationCompat.Action regularAction = new NotificationCompat.Action.Builder(
                                        0,
                                        action.getLocalizedLabel(Notificare.shared().getApplicationContext()),
                                        PendingIntent.getBroadcast(Notificare.shared().getApplicationContext(),
                                                Notificare.shared().getNotificationSequence(),
                                                actionIntent,
                                                PendingIntent.FLAG_CANCEL_CURRENT)
                                ).build();

                                builder.addAction(regularAction);
                                wearableExtender.addAction(wearableAction);
                            }
                        }

                        // The More button reuses contentIntent, so pressing it behaves like
                        // tapping the notification body; three JSON actions and two notification
                        // actions give two buttons plus More.
                        if (Notificare.shared().getShowMoreActionsButton() && jsonActions.length() > 2) {
                            builder.addAction(0, Notificare.shared().getApplicationContext().getString(R.string.notificare_action_title_intent_more), contentIntent);
                        }

                    } catch (JSONException e) {
                        // Buttons added before the exception stay on the notification.
                        Log.e(TAG, "could not parse notification actions for notificationManager", e);
                    }

                }

            } else {
                // Without categories, only alert-type notifications get buttons.
                if (notification.getType().equals(NotificareNotification.TYPE_ALERT)) {
                    ArrayList<NotificareAction> actions = notification.getActions();

                    // All or nothing: with MAX_ACTION_SIZE at 3, a notification with 1 to 3
                    // actions gets one button per action, while one with 0 or 4 actions gets none.
                    if (actions != null && actions.size() > 0 && actions.size() <= MAX_ACTION_SIZE) {
                        for (NotificareAction action : actions) {
                            Intent actionIntent = new Intent(Notificare.shared().getApplicationContext(), Notificare.shared().getIntentReceiver());
                            actionIntent.setAction("re.notifica.intent.action.NotificationOpened");
                            actionIntent.putExtra("re.notifica.intent.extra.Action", action);
                            actionIntent.putExtras(intent.getExtras());

                            // Unlike the category path, these buttons are not added to the
                            // wearable extender.
                            builder.addAction(
                                    0,
                                    action.getLocalizedLabel(Notificare.shared().getApplicationContext()),
                                    PendingIntent.getBroadcast(Notificare.shared().getApplicationContext(),
                                            Notificare.shared().getNotificationSequence(),
                                            actionIntent,
                                            PendingIntent.FLAG_CANCEL_CURRENT)
                            );
                        }
                    }
                }
            }
        }



        builder.extend(wearableExtender);

        // The value default selects the system default sound; any other value is treated as the
        // name of a raw resource in the app package.
        String sound = intent.getStringExtra("re.notifica.intent.extra.Sound");

        if (sound != null ) {
            if (sound.equals("default")) {
                builder.setDefaults(Notification.DEFAULT_SOUND);
            } else {
                // getIdentifier returns 0 when no raw resource of that name exists, and then no
                // sound is set.
                int soundResource = Notificare.shared().getApplicationContext().getResources().getIdentifier(
                        intent.getStringExtra("re.notifica.intent.extra.Sound"),
                        "raw",
                        Notificare.shared().getApplicationContext().getPackageName());

                if (soundResource != 0) {
                    // The sound URI joins the android.resource scheme, the package name and the
                    // numeric resource id with slashes.
                    builder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                            "://" + Notificare.shared().getApplicationContext().getPackageName() + "/" + soundResource));
                }
            }
        }

        // A color in the push takes precedence over the configured default; on and off durations
        // fall back to the configured defaults when the push gives none.
        if (intent.getStringExtra("re.notifica.intent.extra.LightsColor") != null) {
            try {
                // Color.parseColor throws IllegalArgumentException for an unknown name or
                // malformed hex such as #12, which skips lights and only logs a warning.
                int lightColor = Color.parseColor(intent.getStringExtra("re.notifica.intent.extra.LightsColor"));
                int onMs = intent.getIntExtra("re.notifica.intent.extra.LightsOn", Notificare.shared().getDefaultLightsOn());
                int offMs = intent.getIntExtra("re.notifica.intent.extra.LightsOff", Notificare.shared().getDefaultLightsOff());

                builder.setLights(lightColor, onMs, offMs);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Color " + intent.getStringExtra("re.notifica.intent.extra.LightsColor") + " could not be parsed");
            }
        } else if (Notificare.shared().getDefaultLightsColor() != null) {
            try {
                // Default lights apply only when the push names no color; if a push color fails to
                // parse, the default is not tried.
                int lightColor = Color.parseColor(Notificare.shared().getDefaultLightsColor());
                int onMs = Notificare.shared().getDefaultLightsOn();
                int offMs = Notificare.shared().getDefaultLightsOff();

                builder.setLights(lightColor, onMs, offMs);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Color " + Notificare.shared().getDefaultLightsColor() + " could not be parsed");
            }
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(Notificare.shared().getApplicationContext());

        // Posted with the notification id string as tag and 0 as id, so a later post with the same
        // id string replaces this one.
        notificationManager.notify(intent.getStringExtra("re.notifica.intent.extra.NotificationId"), 0, builder.build());
    }

    /**
     * Adds the parent activities declared for the configured notification activity, then puts the
     * given intent on top, so back navigation leads through those parents.
     */
    protected void buildTaskStack(TaskStackBuilder stackBuilder, Intent notificationIntent, NotificareNotification notification) {
        stackBuilder.addParentStack(Notificare.shared().getNotificationActivity());
        stackBuilder.addNextIntent(notificationIntent);
    }

    /**
     * Adding is skipped without any log when no inbox manager is available.
     */
    protected void addToInbox(NotificareInboxItem item) {
        if(Notificare.shared().getInboxManager() != null) {
            Notificare.shared().getInboxManager().addItem(item);
        }
    }

}
