/*
 * Tracks app sessions and sends analytics events to the Notificare instance's createEvent, tagging
 * each event with the current session id. Activity create and destroy calls count up and down
 * through logStartSession and logEndSession. The first start makes a random id and logs an open
 * event. When the count drops to zero, a delayed runnable on a Handler logs a close event with the
 * session length, unless a new start or a later end arrived within the timeout. Notification,
 * region, beacon, account and custom events are one-shot calls through the same request path, and
 * only failures are logged as errors.
 */
package re.notifica;

import android.annotation.SuppressLint;
import android.os.Handler;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import re.notifica.model.NotificareBeaconSession;
import re.notifica.model.NotificareRegionSession;
import re.notifica.util.Log;

public class NotificareLogger {

	protected static final String TAG = NotificareLogger.class.getSimpleName();
	
	private static final String EVENT_TYPE_BEACON_SESSION = "re.notifica.event.beacon.Session";
	private static final String EVENT_TYPE_REGION_SESSION = "re.notifica.event.region.Session";
	private static final String EVENT_TYPE_NOTIFICATION_RECEIVE = "re.notifica.event.notification.Receive";
	private static final String EVENT_TYPE_NOTIFICATION_OPEN = "re.notifica.event.notification.Open";
	private static final String EVENT_TYPE_NOTIFICATION_INFLUENCED = "re.notifica.event.notification.Influenced";
	private static final String EVENT_TYPE_APPLICATION_OPEN = "re.notifica.event.application.Open";
	private static final String EVENT_TYPE_APPLICATION_CLOSE = "re.notifica.event.application.Close";
	private static final String EVENT_TYPE_APPLICATION_INSTALL = "re.notifica.event.application.Install";
	private static final String EVENT_TYPE_APPLICATION_UPGRADE = "re.notifica.event.application.Upgrade";
	
	private static final String EVENT_TYPE_OAUTH2_SIGNUP = "re.notifica.event.oauth2.Signup";
	private static final String EVENT_TYPE_OAUTH2_SIGNIN = "re.notifica.event.oauth2.Signin";
	private static final String EVENT_TYPE_OAUTH2_SIGNOUT = "re.notifica.event.oauth2.Signout";
	private static final String EVENT_TYPE_OAUTH2_ACCOUNT = "re.notifica.event.oauth2.Account";
	private static final String EVENT_TYPE_OAUTH2_ACCESS_TOKEN = "re.notifica.event.oauth2.AccessToken";
	private static final String EVENT_TYPE_OAUTH2_NEW_PASSWORD = "re.notifica.event.oauth2.NewPassword";
	private static final String EVENT_TYPE_OAUTH2_RESET_PASSWORD = "re.notifica.event.oauth2.ResetPassword";
	private static final String EVENT_TYPE_OAUTH2_SEND_PASSWORD = "re.notifica.event.oauth2.SendPassword";
	private static final String EVENT_TYPE_OAUTH2_VALIDATE = "re.notifica.event.oauth2.Validate";
	
	private static final String EVENT_TYPE_CUSTOM_PREFIX = "re.notifica.event.custom.";
	
	/**
	 * Milliseconds between the last end of a session and its close event; a start within this
	 * window keeps the same session going.
	 */
	private static final long DEFAULT_SESSION_TIMEOUT = 10000;
	
	/**
	 * Starts not yet matched by an end; the session only closes once this falls to zero or below.
	 */
	private int sessionCounter = 0;
	private long sessionTimeout = DEFAULT_SESSION_TIMEOUT;
	
	private Notificare notificareInstance;
	/**
	 * Created in the constructor, so delayed runs happen on the looper of the thread that built
	 * the logger, and that thread must have one.
	 */
	private Handler handler;
	private Runnable logSession;
	/**
	 * Null means no session is active; hasSession checks only this field.
	 */
	private String sessionId = null;
	private Date sessionDate = null;
	/**
	 * Time of the latest end that brought the counter to zero; the runnable measures the timeout
	 * from here.
	 */
	private Date sessionEnd = null;
	
	@SuppressLint("TrulyRandom")
	private SecureRandom random = new SecureRandom();
	
	public NotificareLogger(Notificare instance) {
		Log.d(TAG, "creating a new logger");
		notificareInstance = instance;
		
		handler = new Handler();
		
		logSession = new Runnable() {
			
			@Override
			public void run() {
				// Each end posts its own run, so stale runs must skip. For example, an end at 0 ms
				// posts a run for 10000. A start at 4000 and an end at 6000 move sessionEnd to
				// 6000 and post a run for 16000. The run at 10000 sees 4000 < 10000 and skips, and
				// the run at 16000 sees exactly 10000 and logs.
				if (!hasSession() || sessionCounter > 0 || (new Date().getTime() - sessionEnd.getTime()) < sessionTimeout) {
					Log.d(TAG, "not logging session");
				} else {
					Log.d(TAG, "logging session");
					
					HashMap<String, Object> data = new HashMap<String, Object>();
					// Length in seconds as a double, e.g. a start at 2000 ms and an end at 67000
					// ms gives 65.0.
					data.put("length", (sessionEnd.getTime() - sessionDate.getTime()) / 1000.0);
					
					notificareInstance.createEvent(sessionId, EVENT_TYPE_APPLICATION_CLOSE, data, new NotificareCallback<Boolean>() {
						
						@Override
						public void onSuccess(Boolean result) {
							Log.d(TAG, "logged end session event");
						}
						
						@Override
						public void onError(NotificareError error) {
							Log.e(TAG, "error logging event", error);
						}
					});
					
					// Cleared right after the request is issued, since the id was already passed
					// to it; the next start then makes a fresh session.
					resetSession();
				}
			}
			
		};
	}
	
	public long getSessionTimeout() {
		return sessionTimeout;
	}
	
	public void setSessionTimeout(long sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}
	
	private void generateSession() {
		// An 80-bit random number written in base 32, so at most 16 characters, and fewer when its
		// leading bits are zero.
		sessionId = new BigInteger(80, random).toString(32);
		sessionDate = new Date();
	}
	
	private void resetSession() {
		sessionId = null;
		sessionDate = null;
		sessionEnd = null;
	}
	
	protected Boolean hasSession() {
		return sessionId != null;
	}
	
	/**
	 * Every start is counted, but only one that finds no session creates an id and logs the open
	 * event; later starts reuse the id.
	 */
	public void logStartSession() {
		sessionCounter++;
		
		if (!hasSession()) {
			Log.d(TAG, "starting a new session");
			
			generateSession();
			
			logSessionEvent(EVENT_TYPE_APPLICATION_OPEN);
		} else {
			Log.d(TAG, "continuing existing session");
		}
	}
	
	public void logEndSession() {
		sessionCounter--;
		
		// While the counter is above zero another start is live, so nothing is scheduled. The
		// timeout is read at posting time, so changing it later does not affect runs already
		// posted.
		if (hasSession() && sessionCounter <= 0) {
			Log.d(TAG, "logging end of session, waiting for timeout before doing the actual logging");
			sessionEnd = new Date();
			handler.postDelayed(logSession, sessionTimeout);
		}
	}
	
	public void logCreateActivity() {
		logStartSession();
	}
	
	public void logDestroyActivity() {
		logEndSession();
	}
	
	public void logInstallApplication() {
		logSessionEvent(EVENT_TYPE_APPLICATION_INSTALL);
	}
	
	public void logUpgradeApplication() {
		logSessionEvent(EVENT_TYPE_APPLICATION_UPGRADE);
	}
	
	public void logReceiveNotification(String notificationId) {
		logNotificationEvent(EVENT_TYPE_NOTIFICATION_RECEIVE, notificationId);
	}
	
	public void logOpenNotification(String notificationId) {
		logNotificationEvent(EVENT_TYPE_NOTIFICATION_OPEN, notificationId);
	}
	
	public void logOpenNotificationInfluenced(String notificationId) {
		logNotificationEvent(EVENT_TYPE_NOTIFICATION_INFLUENCED, notificationId);
	}
	
	private void logNotificationEvent(final String type, String notificationId) {
		// Sends the current session id, which is null when no session is active, together with the
		// notification id and no extra data.
		notificareInstance.createEvent(sessionId, type, notificationId, (JSONObject) null, new NotificareCallback<Boolean>() {
			
			@Override
			public void onSuccess(Boolean result) {
				Log.d(TAG, "logged notification event " + type);
			}
			
			@Override
			public void onError(NotificareError error) {
				Log.e(TAG, "error logging event", error);
			}
		});
	}
	
	public void logRegionSession(NotificareRegionSession regionSession) {
		if (regionSession != null) {
			logEvent(EVENT_TYPE_REGION_SESSION, regionSession.toJSON());
		}
	}
	
	public void logBeaconSession(NotificareBeaconSession beaconSession) {
		if (beaconSession != null) {
			logEvent(EVENT_TYPE_BEACON_SESSION, beaconSession.toJSON());
		}
	}
	
	public void logUserLogin() {
		logSessionEvent(EVENT_TYPE_OAUTH2_SIGNIN);	
	}
	
	public void logCreateAccount() {
		logSessionEvent(EVENT_TYPE_OAUTH2_SIGNUP);
	}
	
	public void logUserLogout() {
		logSessionEvent(EVENT_TYPE_OAUTH2_SIGNOUT);
	}
	
	public void logResetPassword() {
		logSessionEvent(EVENT_TYPE_OAUTH2_RESET_PASSWORD);
	}
	
	public void logSendPassword() {
		logSessionEvent(EVENT_TYPE_OAUTH2_SEND_PASSWORD);
	}
	
	public void logChangePassword() {
		logSessionEvent(EVENT_TYPE_OAUTH2_NEW_PASSWORD);
	}
	
	public void logValidateUser() {
		logSessionEvent(EVENT_TYPE_OAUTH2_VALIDATE);
	}
	
	public void logFetchUserDetails() {
		logSessionEvent(EVENT_TYPE_OAUTH2_ACCOUNT);
	}
	
	public void logGenerateAccessToken() {
		logSessionEvent(EVENT_TYPE_OAUTH2_ACCESS_TOKEN);
	}
	
	private void logSessionEvent(String type) {
		logEvent(type, null);
	}
	
	private void logEvent(final String name, JSONObject data) {
		// Shared by session, region, beacon and custom events; the outcome is only logged, so
		// callers never learn of failures.
		notificareInstance.createEvent(sessionId, name, data, new NotificareCallback<Boolean>() {
			
			@Override
			public void onSuccess(Boolean result) {
				Log.d(TAG, "logged event " + name);
			}
			
			@Override
			public void onError(NotificareError error) {
				Log.e(TAG, "error logging event", error);
			}
		});
	}
	
	public void logCustomEvent(String name) {
		logCustomEvent(name, (JSONObject) null);
	}
	
	public void logCustomEvent(String name, Map<String, Object> data) {
		logCustomEvent(name, new JSONObject(data));
	}
	
	public void logCustomEvent(String name, JSONObject data) {
		// Custom names go under a fixed prefix, e.g. "purchase" becomes
		// re.notifica.event.custom.purchase.
		String type = EVENT_TYPE_CUSTOM_PREFIX + name;
		logEvent(type, data);
	}
	
}
