/*
 * Turns the action's target into a broadcast aimed at the app's configured intent receiver class,
 * with the target as the intent data. It then logs a reply and reports either the pending result
 * or a generic failure.
 */
package re.notifica.action;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.R;
import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareNotification;
import re.notifica.model.NotificarePendingResult;
import re.notifica.ui.NotificationAction;
import re.notifica.util.Log;

public class Custom extends NotificationAction {
	
	protected static final String TAG = Custom.class.getSimpleName();
	
	public Custom(Activity activity, NotificareNotification notification, NotificareAction action) {
		super(activity, notification, action);
	}
	
	@Override
	public Boolean handleAction(final NotificareCallback<NotificarePendingResult> callback) {
		if (getAction().getTarget() != null && getAction().getTarget().length() > 0) {
			// The explicit class and fixed action string address only that receiver and let it
			// tell this action apart by its action.
			Intent intent = new Intent()
					.setAction("re.notifica.intent.action.CustomAction")
					.setClass(Notificare.shared().getApplicationContext(), Notificare.shared().getIntentReceiver())
					.setData(Uri.parse(getAction().getTarget()));
			// Sent through the application context, so it also works without an activity.
			Notificare.shared().getApplicationContext().sendBroadcast(intent);
			
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("target", getAction().getTarget());
			Notificare.shared().createReply(getNotification().getNotificationId(), getAction().getLabel(), data, new NotificareCallback<Boolean>() {
				
				@Override
				public void onSuccess(Boolean result) {
					Log.d(TAG, "Reply logged");
					// Called only after the reply succeeds, with result code 0 and this
					// notification and action.
					callback.onSuccess(new NotificarePendingResult(getNotification(), 0, getAction()));
				}
				
				@Override
				public void onError(NotificareError error) {
					Log.e(TAG, "Error logging reply", error);
					callback.onError(new NotificareError(R.string.notificare_action_failed));
				}
			});
			// True once the broadcast is sent, before the reply finishes; a null or empty target
			// gives false and the generic error.
			return true;
		} else {
			callback.onError(new NotificareError(R.string.notificare_action_failed));
			return false;
		}
	}
	
}
