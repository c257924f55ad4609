/*
 * Opens the action's target as a URI in whatever app handles ACTION_VIEW. It then records a reply
 * carrying that target and reports a pending result to the caller once the reply call returns.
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

public class App extends NotificationAction {
	
	protected static final String TAG = App.class.getSimpleName();
	
	public App(Activity activity, NotificareNotification notification, NotificareAction action) {
		super(activity, notification, action);
	}
	
	@Override
	public Boolean handleAction(final NotificareCallback<NotificarePendingResult> callback) {
		if (getAction().getTarget() != null && getAction().getTarget().length() > 0) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getAction().getTarget()));
			// With no activity the intent starts from the application context, which needs
			// FLAG_ACTIVITY_NEW_TASK; the other flags keep the opened screen out of recents and
			// clear activities above it.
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
					// The pending result reaches the caller only after the reply succeeds; a reply
					// failure becomes the generic action-failed error.
					callback.onSuccess(new NotificarePendingResult(getNotification(), 0, getAction()));
				}
				
				@Override
				public void onError(NotificareError error) {
					Log.e(TAG, "Error logging reply", error);
					callback.onError(new NotificareError(R.string.notificare_action_failed));
				}
			});
			// True means the intent was started, even while the reply is still in flight.
			return true;
		} else {
			callback.onError(new NotificareError(R.string.notificare_action_failed));
			return false;
		}
	}
	
}
