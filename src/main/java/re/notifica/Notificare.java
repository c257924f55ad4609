/*
 * Holds the library's state in one lazily created instance and talks to the API with JSON
 * requests. launch loads the configuration, creates the logger and the inbox, resets the device,
 * opens the credential store, resumes location updates when they are enabled, and fetches the
 * application info; a successful fetch broadcasts Ready. registerDevice then stores the device
 * whose id later tag changes, events and replies carry. Requests go through send and respond,
 * which turn a Response into onSuccess or onError. Results reach the app through a
 * NotificareCallback or as an explicit broadcast to the configured intent receiver class.
 */
package re.notifica;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.api.client.auth.oauth2.CredentialStore;
import com.google.api.client.extensions.java6.auth.oauth2.FileCredentialStore;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.api.Callback;
import re.notifica.api.Request;
import re.notifica.api.Response;
import re.notifica.api.Upload;
import re.notifica.model.NotificareApplicationInfo;
import re.notifica.model.NotificareDevice;
import re.notifica.push.gcm.BaseIntentReceiver;
import re.notifica.ui.NotificationActivity;
import re.notifica.util.Log;

/**
 * The library's single instance. An app calls launch once, from its Application on the main
 * thread. Settings come from the app's configuration, the assets file
 * notificareconfig.properties; a value set at run time through getProperties wins over the file.
 */
public class Notificare {

	protected static final String TAG = Notificare.class.getSimpleName();

	private static final String SDK_VERSION = "1.0.0";
	private static final String CONFIGURATION_FILE = "notificareconfig.properties";
	private static final String PREFERENCES_FILE = "re.notifica.preferences";
	private static final String LOCATION_UPDATES_KEY = "location_updates";
	private static final long LOCATION_UPDATES_INTERVAL = 60 * 1000;

	private static Notificare instance;

	private Properties configuration = new Properties();
	/**
	 * Lookups fall back to configuration: getProperty first checks values set here at run time and
	 * then the file's values, so launch can reload the file without losing them.
	 */
	private Properties properties = new Properties(configuration);
	private Context applicationContext;
	private String applicationKey;
	private String applicationSecret;
	private NotificareLogger eventLogger;
	private NotificareApplicationInfo applicationInfo;
	private NotificareInboxManager inboxManager;
	private CredentialStore credentialStore;
	private NotificareDevice device;
	private List<String> deviceTags = new ArrayList<String>();
	private int notificationSequence = 0;

	/**
	 * Synchronized so that concurrent first calls still share one instance.
	 */
	public static synchronized Notificare shared() {
		if (instance == null) {
			instance = new Notificare();
		}
		return instance;
	}

	/**
	 * Starts the library: reads the configuration, fetches the application info from the API and
	 * then broadcasts re.notifica.intent.action.Ready to the intent receiver.
	 */
	public void launch(Context context) {
		applicationContext = context.getApplicationContext();
		// Cleared before loading so that a second launch drops keys the file no longer has. A
		// missing file only logs a warning; pushApiBaseUrl is then null and each request URL
		// starts with "null/". new URL throws MalformedURLException, the callbacks get an error,
		// and Ready is never sent.
		configuration.clear();
		try (InputStream stream = applicationContext.getAssets().open(CONFIGURATION_FILE)) {
			configuration.load(stream);
		} catch (IOException e) {
			Log.w(TAG, "no configuration in the app's assets/" + CONFIGURATION_FILE);
		}
		// The logger's handler runs on the thread that launches, the main thread.
		eventLogger = new NotificareLogger(this);
		inboxManager = new NotificareInboxManager();
		// Cleared so that nothing from an earlier launch is used before the new answers arrive;
		// the tag list becomes a new empty list, not null.
		applicationInfo = null;
		device = null;
		deviceTags = new ArrayList<String>();
		try {
			// On failure the store stays as it was, null on a first launch, and launch carries on.
			credentialStore = new FileCredentialStore(new File(applicationContext.getFilesDir(), "credentials.json"), new JacksonFactory());
		} catch (IOException e) {
			Log.e(TAG, "could not open the credential store", e);
		}
		if (isLocationUpdatesEnabled()) {
			startLocationUpdates();
		}
		// true makes a successful fetch broadcast Ready; refresh passes false so the receiver is
		// not told again.
		fetchApplicationInfo(true);
	}

	/**
	 * Fetches the application info again.
	 */
	public void refresh() {
		fetchApplicationInfo(false);
	}

	private void fetchApplicationInfo(final boolean ready) {
		send("GET", getPushApiBaseUrl() + "/application/info", true, null, new NotificareCallback<JSONObject>() {

			@Override
			public void onSuccess(JSONObject result) {
				try {
					applicationInfo = new NotificareApplicationInfo(result);
					if (ready) {
						broadcast(new Intent("re.notifica.intent.action.Ready"));
					}
				} catch (JSONException e) {
					// A malformed answer leaves applicationInfo null and skips Ready, so a
					// receiver that registers in onReady never registers.
					Log.e(TAG, "invalid application info", e);
				}
			}

			@Override
			public void onError(NotificareError error) {
				// Failures are only logged; the receiver gets no broadcast.
				Log.e(TAG, "could not fetch the application info", error);
			}
		});
	}

	// ----------------- SETTINGS ------------------------------------------------------------ //

	public Context getApplicationContext() {
		return applicationContext;
	}

	public Properties getProperties() {
		return properties;
	}

	public String getApplicationKey() {
		return applicationKey;
	}

	public String getApplicationSecret() {
		return applicationSecret;
	}

	/**
	 * Keys set here win over the ones in the configuration.
	 */
	public void setApplicationKeys(String applicationKey, String applicationSecret) {
		this.applicationKey = applicationKey;
		this.applicationSecret = applicationSecret;
	}

	public String getApplicationName() {
		return applicationContext.getPackageManager().getApplicationLabel(applicationContext.getApplicationInfo()).toString();
	}

	public String getAppVersionName() {
		try {
			// Null when the package manager does not know the app's own package; registerDevice
			// then sends that null as appVersion.
			return applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public String getSDKVersionName() {
		return SDK_VERSION;
	}

	public String getPushApiBaseUrl() {
		return properties.getProperty("pushApiBaseUrl");
	}

	public Class<?> getIntentReceiver() {
		return getClassSetting("intentReceiver", BaseIntentReceiver.class);
	}

	public Class<?> getNotificationActivity() {
		return getClassSetting("notificationActivity", NotificationActivity.class);
	}

	public int getSmallIcon() {
		// Defaults to the app's launcher icon; a named drawable is looked up by name in the app's
		// package.
		return getResourceSetting("smallIcon", "drawable", applicationContext.getApplicationInfo().icon);
	}

	/**
	 * The app's own preference XML that the preferences screen shows, 0 when it has none.
	 */
	public int getUserPreferencesResource() {
		return getResourceSetting("userPreferencesResource", "xml", 0);
	}

	public boolean getAutoCancel() {
		// Boolean.parseBoolean treats anything but true, in any letter case, as false, so a
		// misspelt value turns the option off; the same holds for the two settings below.
		return Boolean.parseBoolean(properties.getProperty("autoCancel", "true"));
	}

	public boolean getUseActionCategories() {
		return Boolean.parseBoolean(properties.getProperty("useActionCategories", "false"));
	}

	public boolean getShowMoreActionsButton() {
		return Boolean.parseBoolean(properties.getProperty("showMoreActionsButton", "true"));
	}

	public boolean wantsNotificationAccentColor() {
		return properties.getProperty("notificationAccentColor") != null;
	}

	public int getNotificationAccentColor() {
		// Call only when wantsNotificationAccentColor is true; Color.parseColor reads forms such
		// as #RRGGBB and throws IllegalArgumentException on text it cannot read.
		return Color.parseColor(properties.getProperty("notificationAccentColor"));
	}

	public String getDefaultLightsColor() {
		return properties.getProperty("defaultLightsColor");
	}

	public int getDefaultLightsOn() {
		// Without a setting the values are 500 and 1500; a value that is not an integer throws
		// NumberFormatException.
		return Integer.parseInt(properties.getProperty("defaultLightsOn", "500"));
	}

	public int getDefaultLightsOff() {
		return Integer.parseInt(properties.getProperty("defaultLightsOff", "1500"));
	}

	/**
	 * The URL schemes whose links in a notification go to the intent receiver, comma separated.
	 */
	public List<String> getUrlSchemes() {
		// Splits on commas and any whitespace around them, so "myapp, other" gives [myapp, other].
		// With no setting the empty string splits into a single empty entry. The list that
		// Arrays.asList returns has a fixed size.
		return Arrays.asList(properties.getProperty("urlSchemes", "").split("\\s*,\\s*"));
	}

	private Class<?> getClassSetting(String name, Class<?> defaultClass) {
		String className = properties.getProperty(name);
		try {
			// Class.forName needs the full class name; an unknown name logs a warning and falls
			// back to the default class.
			return (className != null) ? Class.forName(className) : defaultClass;
		} catch (ClassNotFoundException e) {
			Log.w(TAG, "no class " + className + " for " + name);
			return defaultClass;
		}
	}

	private int getResourceSetting(String name, String type, int defaultResource) {
		String resourceName = properties.getProperty(name);
		// getIdentifier returns 0 for a name it cannot find, so a setting with a wrong name yields
		// 0, not the default.
		return (resourceName != null) ? applicationContext.getResources().getIdentifier(resourceName, type, applicationContext.getPackageName()) : defaultResource;
	}

	// ----------------- STATE --------------------------------------------------------------- //

	public NotificareLogger getEventLogger() {
		return eventLogger;
	}

	public NotificareApplicationInfo getApplicationInfo() {
		return applicationInfo;
	}

	public boolean hasActionCategory(String name) {
		// False until the application info has arrived.
		return applicationInfo != null && applicationInfo.getActionCategories().containsKey(name);
	}

	public NotificareInboxManager getInboxManager() {
		return inboxManager;
	}

	public CredentialStore getCredentialStore() {
		return credentialStore;
	}

	/**
	 * A new number on each call, so that each PendingIntent gets its own request code.
	 */
	public synchronized int getNotificationSequence() {
		// Pre-increment, so the first number is 1; synchronized so that two callers never get the
		// same number.
		return ++notificationSequence;
	}

	// ----------------- DEVICE -------------------------------------------------------------- //

	/**
	 * Registers this device under the id that the app's push registration gave it. The intent
	 * receiver gets RegistrationFinished, or Error when the API refuses it.
	 */
	public void registerDevice(String deviceId) {
		HashMap<String, Object> content = new HashMap<String, Object>();
		content.put("deviceID", deviceId);
		content.put("osVersion", Build.VERSION.RELEASE);
		content.put("appVersion", getAppVersionName());
		content.put("sdkVersion", SDK_VERSION);
		content.put("deviceString", Build.MANUFACTURER + " " + Build.MODEL);
		// The raw offset leaves out daylight saving and is turned into fractional hours: UTC+5:30
		// is 19800000 ms, which gives 5.5.
		content.put("timeZoneOffset", TimeZone.getDefault().getRawOffset() / 3600000.0);
		try {
			// The request body is what NotificareDevice writes back from these fields; a
			// JSONException here is reported as Error and nothing is sent.
			JSONObject registration = new NotificareDevice(new JSONObject(content)).toJSONObject();
			send("POST", getPushApiBaseUrl() + "/device", true, registration, new NotificareCallback<JSONObject>() {

				@Override
				public void onSuccess(JSONObject result) {
					try {
						// The device and its tags come from the API's answer, not from the
						// request, and later tag, event and reply calls use them.
						device = new NotificareDevice(result);
						deviceTags = readTags(result);
						broadcast(new Intent("re.notifica.intent.action.RegistrationFinished").putExtra("re.notifica.intent.extra.DeviceId", device.getDeviceId()));
					} catch (JSONException e) {
						// An answer that NotificareDevice cannot read becomes the same Error
						// broadcast as a refused request.
						onError(new NotificareError(e.getMessage()));
					}
				}

				@Override
				public void onError(NotificareError error) {
					broadcast(new Intent("re.notifica.intent.action.Error").putExtra("re.notifica.intent.extra.ErrorMessage", error.getMessage()));
				}
			});
		} catch (JSONException e) {
			broadcast(new Intent("re.notifica.intent.action.Error").putExtra("re.notifica.intent.extra.ErrorMessage", e.getMessage()));
		}
	}

	/**
	 * The tags of the registered device, as the API last answered them.
	 */
	public List<String> getDeviceTags() {
		// The field is replaced with a new list by each registration or tag change, never edited
		// in place, so a list that a caller holds keeps its old contents.
		return deviceTags;
	}

	public void addDeviceTags(List<String> tags, NotificareCallback<Boolean> callback) {
		HashMap<String, Object> content = new HashMap<String, Object>();
		content.put("tags", tags);
		updateDeviceTags("/device/addtags", content, callback);
	}

	public void removeDeviceTag(String tag, NotificareCallback<Boolean> callback) {
		HashMap<String, Object> content = new HashMap<String, Object>();
		content.put("tag", tag);
		updateDeviceTags("/device/removetag", content, callback);
	}

	private void updateDeviceTags(String path, HashMap<String, Object> content, final NotificareCallback<Boolean> callback) {
		// No request is made before registration; the callback fails at once, on the caller's
		// thread.
		if (device == null) {
			callback.onError(new NotificareError("Device not registered"));
			return;
		}
		// The device id is added to the map that addDeviceTags or removeDeviceTag built, before
		// the map is sent.
		content.put("deviceID", device.getDeviceId());
		send("PUT", getPushApiBaseUrl() + path, true, new JSONObject(content), new NotificareCallback<JSONObject>() {

			@Override
			public void onSuccess(JSONObject result) {
				// The answer's tags become the new list; an answer without a tags array clears it.
				deviceTags = readTags(result);
				callback.onSuccess(true);
			}

			@Override
			public void onError(NotificareError error) {
				callback.onError(error);
			}
		});
	}

	private static List<String> readTags(JSONObject result) {
		List<String> tags = new ArrayList<String>();
		JSONArray json = result.optJSONArray("tags");
		// A missing tags value, or one that is not an array, gives an empty list.
		for (int i = 0; json != null && i < json.length(); i++) {
			tags.add(json.optString(i));
		}
		return tags;
	}

	// ----------------- LOCATION ------------------------------------------------------------ //

	/**
	 * Kept in the app's preferences, so it lasts across launches.
	 */
	public boolean isLocationUpdatesEnabled() {
		// Defaults to false; the flag is read from the preferences file on each call.
		return getPreferences().getBoolean(LOCATION_UPDATES_KEY, false);
	}

	public void enableLocationUpdates() {
		getPreferences().edit().putBoolean(LOCATION_UPDATES_KEY, true).apply();
		// Requests updates right away, besides storing the flag that makes later launches request
		// them.
		startLocationUpdates();
	}

	public void disableLocationUpdates() {
		getPreferences().edit().putBoolean(LOCATION_UPDATES_KEY, false).apply();
		// Without Google Play services startLocationUpdates requested nothing, so only the flag
		// changes.
		if (GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(applicationContext) == ConnectionResult.SUCCESS) {
			LocationServices.getFusedLocationProviderClient(applicationContext).removeLocationUpdates(getLocationUpdatesIntent());
		}
	}

	/**
	 * Fused location updates go to the intent receiver as LocationUpdated; without Google Play
	 * services the receiver gets ServicesError with the status instead.
	 */
	@SuppressLint("MissingPermission")
	private void startLocationUpdates() {
		int status = GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(applicationContext);
		if (status != ConnectionResult.SUCCESS) {
			// The Google Play services status code goes to the receiver as ErrorCode; no request
			// is made, and the stored flag stays on.
			broadcast(new Intent("re.notifica.intent.action.ServicesError").putExtra("re.notifica.intent.extra.ErrorCode", status));
		} else {
			// Balanced power accuracy with an interval of LOCATION_UPDATES_INTERVAL, 60 * 1000 =
			// 60000 ms.
			LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, LOCATION_UPDATES_INTERVAL).build();
			LocationServices.getFusedLocationProviderClient(applicationContext).requestLocationUpdates(request, getLocationUpdatesIntent());
		}
	}

	private PendingIntent getLocationUpdatesIntent() {
		Intent intent = new Intent(applicationContext, getIntentReceiver()).setAction("re.notifica.intent.action.LocationUpdated");
		// Request code 0 with the same action and receiver class yields the same PendingIntent on
		// every call, so disableLocationUpdates removes the one that startLocationUpdates
		// registered; FLAG_UPDATE_CURRENT replaces its extras.
		return PendingIntent.getBroadcast(applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private SharedPreferences getPreferences() {
		return applicationContext.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
	}

	// ----------------- API ----------------------------------------------------------------- //

	public void createEvent(String sessionId, String type, Map<String, Object> data, NotificareCallback<Boolean> callback) {
		// Map data is wrapped in a JSONObject, and this form sends no notification id.
		createEvent(sessionId, type, null, new JSONObject(data), callback);
	}

	public void createEvent(String sessionId, String type, JSONObject data, NotificareCallback<Boolean> callback) {
		createEvent(sessionId, type, null, data, callback);
	}

	/**
	 * Stores an event at the API with the session it happened in; null fields are sent as null.
	 */
	public void createEvent(String sessionId, String type, String notificationId, JSONObject data, NotificareCallback<Boolean> callback) {
		HashMap<String, Object> content = new HashMap<String, Object>();
		content.put("sessionID", sessionId);
		content.put("type", type);
		content.put("notification", notificationId);
		content.put("data", data);
		content.put("deviceID", (device != null) ? device.getDeviceId() : null);
		send("POST", getPushApiBaseUrl() + "/event", true, new JSONObject(content), succeeded(callback));
	}

	public void createReply(String notificationId, String label, Map<String, Object> data, NotificareCallback<Boolean> callback) {
		send("POST", getPushApiBaseUrl() + "/reply", true, replyContent(notificationId, label, data), succeeded(callback));
	}

	/**
	 * Posts the reply to the action's target, which is the app's own server, so without the API's
	 * credentials.
	 */
	public void callWebhook(String target, String notificationId, String label, Map<String, Object> data, NotificareCallback<Boolean> callback) {
		send("POST", target, false, replyContent(notificationId, label, data), succeeded(callback));
	}

	/**
	 * Stores a file for a reply; the answer's "filename" names it.
	 */
	public void uploadReply(byte[] data, String mimeType, NotificareCallback<JSONObject> callback) {
		try {
			// The answer reaches the callback as the parsed JSON object, through respond; a URL
			// that cannot be parsed fails in the callback with nothing sent.
			new Upload(new URL(getPushApiBaseUrl() + "/upload/reply"), "POST", true, mimeType, data, respond(callback)).call();
		} catch (MalformedURLException e) {
			callback.onError(new NotificareError(e.getMessage()));
		}
	}

	private JSONObject replyContent(String notificationId, String label, Map<String, Object> data) {
		HashMap<String, Object> content = new HashMap<String, Object>();
		content.put("notification", notificationId);
		content.put("label", label);
		content.put("data", data);
		// Null until registerDevice has succeeded.
		content.put("deviceID", (device != null) ? device.getDeviceId() : null);
		return new JSONObject(content);
	}

	private void send(String method, String url, boolean secure, JSONObject content, NotificareCallback<JSONObject> callback) {
		try {
			// A URL that cannot be parsed, such as one built on a missing base URL, fails in the
			// callback and no request is made.
			new Request(new URL(url), method, secure, content, respond(callback)).call();
		} catch (MalformedURLException e) {
			callback.onError(new NotificareError(e.getMessage()));
		}
	}

	/**
	 * Hands a finished request on to the callback, on the main thread.
	 */
	private static Callback respond(final NotificareCallback<JSONObject> callback) {
		return new Callback() {

			@Override
			public void onStart() {
			}

			@Override
			public void onCompleted(Response response) {
				// The error decides the branch: without one, onSuccess gets the parsed body, which
				// is an empty object when the body was not a JSON object.
				if (response.getError() != null) {
					callback.onError(response.getError());
				} else {
					callback.onSuccess(response.getResponseData());
				}
			}
		};
	}

	/**
	 * Adapts a Boolean callback to the JSON ones: any answer becomes true, and errors pass through
	 * unchanged.
	 */
	private static NotificareCallback<JSONObject> succeeded(final NotificareCallback<Boolean> callback) {
		return new NotificareCallback<JSONObject>() {

			@Override
			public void onSuccess(JSONObject result) {
				callback.onSuccess(true);
			}

			@Override
			public void onError(NotificareError error) {
				callback.onError(error);
			}
		};
	}

	private void broadcast(Intent intent) {
		// setClass makes the intent explicit, so it goes only to the configured intent receiver
		// class, BaseIntentReceiver by default.
		applicationContext.sendBroadcast(intent.setClass(applicationContext, getIntentReceiver()));
	}

}
