/*
 * Opens a chooser of email apps with the action's target as the recipient, then logs a reply with
 * the target and reports a pending result. A missing email app gives a specific error and a null
 * or empty target gives the generic failure; both cases return false.
 */
package re.notifica.action;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;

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

public class Mail extends NotificationAction {
	
	protected static final String TAG = Mail.class.getSimpleName();
	
	public Mail(Activity activity, NotificareNotification notification, NotificareAction action) {
		super(activity, notification, action);
	}
	
	@SuppressLint("InlinedApi")
	@Override
	public Boolean handleAction(final NotificareCallback<NotificarePendingResult> callback) {
		if (getAction().getTarget() != null && getAction().getTarget().length() > 0) {
			Intent mail = new Intent(Intent.ACTION_SEND);
			// The message/rfc822 type narrows the chooser to apps that handle email messages.
			mail.setType("message/rfc822");
			// EXTRA_EMAIL takes an array of addresses; here it holds just the target.
			mail.putExtra(Intent.EXTRA_EMAIL, new String[] { getAction().getTarget() });
			
			// The flag set depends on SDK level; FLAG_ACTIVITY_CLEAR_TASK exists from level 11 on.
			if (Build.VERSION.SDK_INT >= 11) {
				mail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			} else {
				mail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			
			try {
				if (getActivity() == null) {
					// Without an activity the chooser has no title and starts from the application
					// context, so it needs NEW_TASK.
					Intent intent = Intent.createChooser(mail, null);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					Notificare.shared().getApplicationContext().startActivity(intent);
				} else {
					// With an activity the chooser gets a localized title from resources.
					getActivity().startActivity(Intent.createChooser(mail, getActivity().getResources().getText(R.string.notificare_action_title_intent_email)));
				}
				
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("target", getAction().getTarget());
				// The reply is sent only if starting the chooser did not throw.
				Notificare.shared().createReply(getNotification().getNotificationId(), getAction().getLabel(), data, new NotificareCallback<Boolean>() {
					
					@Override
					public void onSuccess(Boolean result) {
						Log.d(TAG, "Reply logged");
						callback.onSuccess(new NotificarePendingResult(getNotification(), 0, getAction()));
					}
					
					@Override
					public void onError(NotificareError error) {
						Log.e(TAG, "Error logging reply", error);
						callback.onError(new NotificareError(R.string.notificare_action_failed));
					}
				});
				return true;
			} catch (ActivityNotFoundException e) {
				callback.onError(new NotificareError(R.string.notificare_action_error_no_email_clients));
			}
		} else {
			callback.onError(new NotificareError(R.string.notificare_action_failed));
		}
		
		return false;
	}
	
}
