/*
 * Sends the action's target to a browser or other viewer through an ACTION_VIEW intent. It then
 * logs a reply with the target as data and passes either a pending result or a generic failure to
 * the callback.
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

public class Browser extends NotificationAction {
	
	protected static final String TAG = Browser.class.getSimpleName();
	
	public Browser(Activity activity, NotificareNotification notification, NotificareAction action) {
		super(activity, notification, action);
	}
	
	@Override
	public Boolean handleAction(final NotificareCallback<NotificarePendingResult> callback) {
		if (getAction().getTarget() != null && getAction().getTarget().length() > 0) {
			Uri page = Uri.parse(getAction().getTarget());
			Intent intent = new Intent(Intent.ACTION_VIEW, page);
			
			// Without an activity the start must go through the application context, and a
			// non-activity context requires FLAG_ACTIVITY_NEW_TASK.
			if (getActivity() == null) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				Notificare.shared().getApplicationContext().startActivity(intent);
			} else {
				getActivity().startActivity(intent);
			}
			
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("target", getAction().getTarget());
			Notificare.shared().createReply(getNotification().getNotificationId(), getAction().getLabel(), data, new NotificareCallback<Boolean>() {
				
				@Override
				public void onSuccess(Boolean result) {
					Log.d(TAG, "Reply logged");
					// Reported only once the reply succeeds, with result code 0 and the same
					// notification and action.
					callback.onSuccess(new NotificarePendingResult(getNotification(), 0, getAction()));
				}
				
				@Override
				public void onError(NotificareError error) {
					Log.e(TAG, "Error logging reply", error);
					callback.onError(new NotificareError(R.string.notificare_action_failed));
				}
			});
			// Returned before the reply completes, so the callback may fire later.
			return true;
		} else {
			// A null or empty target fails at once, without starting anything or sending a reply.
			callback.onError(new NotificareError(R.string.notificare_action_failed));
			return false;
		}
	}
	
}
