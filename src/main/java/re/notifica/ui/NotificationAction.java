package re.notifica.ui;

import android.app.Activity;

import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.R;
import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareNotification;
import re.notifica.model.NotificarePendingResult;
import re.notifica.util.Log;

/**
 * Base of the action handlers in re.notifica.action. The activity is null when the action comes
 * from a button on the system notification.
 */
public abstract class NotificationAction {

	private static final String TAG = NotificationAction.class.getSimpleName();

	private Activity activity;
	private NotificareNotification notification;
	private NotificareAction action;

	public NotificationAction(Activity activity, NotificareNotification notification, NotificareAction action) {
		this.activity = activity;
		this.notification = notification;
		this.action = action;
	}

	public Activity getActivity() {
		return activity;
	}

	public NotificareNotification getNotification() {
		return notification;
	}

	public NotificareAction getAction() {
		return action;
	}

	/**
	 * Runs the action and reports through the callback; false when it failed at once.
	 */
	public abstract Boolean handleAction(NotificareCallback<NotificarePendingResult> callback);

	/**
	 * Runs the handler whose class the action's type names, such as re.notifica.action.Browser.
	 */
	public static Boolean handle(Activity activity, NotificareNotification notification, NotificareAction action, NotificareCallback<NotificarePendingResult> callback) {
		// The type must be the fully qualified name of a NotificationAction subclass with a public
		// (Activity, NotificareNotification, NotificareAction) constructor, because getConstructor
		// finds public constructors only.
		try {
			return Class.forName(action.getType()).asSubclass(NotificationAction.class)
					.getConstructor(Activity.class, NotificareNotification.class, NotificareAction.class)
					.newInstance(activity, notification, action)
					.handleAction(callback);
		} catch (ReflectiveOperationException | ClassCastException e) {
			Log.e(TAG, "no handler for action type " + action.getType(), e);
			callback.onError(new NotificareError(R.string.notificare_action_failed));
			return false;
		}
	}

}
