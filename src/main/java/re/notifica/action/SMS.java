/*
 * Opens an SMS composer addressed to the action's target and, once the composer is launched,
 * records a reply for the notification that carries that target. handleAction picks a launch path
 * by whether an activity is attached, then passes its outcome to the caller's callback. The
 * callback gets success only after the reply is logged, and an error when the target is empty, no
 * app can take the intent, or the reply fails. The Boolean return says only whether the composer
 * was launched.
 */
package re.notifica.action;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.R;
import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareNotification;
import re.notifica.model.NotificarePendingResult;
import re.notifica.ui.NotificationAction;
import re.notifica.util.Log;

public class SMS extends NotificationAction {

    protected static final String TAG = SMS.class.getSimpleName();

    public SMS(Activity activity, NotificareNotification notification, NotificareAction action){
        super(activity, notification, action);
    }

    @Override
    public Boolean handleAction(final NotificareCallback<NotificarePendingResult> callback){

        // A null or empty target sends the generic failure to the callback and returns false
        // without launching anything.
        if(getAction().getTarget() != null && getAction().getTarget().length() > 0) {

            // fromParts builds an sms: URI with the raw target as its encoded scheme-specific
            // part, so the target is a bare number rather than a full URI.
            final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", getAction().getTarget(), null));

            try{
                // Without an activity, the chooser starts from the application context, which
                // Android only allows with FLAG_ACTIVITY_NEW_TASK; this chooser gets no title.
                if(getActivity() == null){
                    Intent chooser = Intent.createChooser(intent, null);
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    Notificare.shared().getApplicationContext().startActivity(chooser);
                } else {
                    getActivity().startActivity(Intent.createChooser(intent, getActivity().getResources().getText(R.string.notificare_action_title_intent_sms)));
                }

                Map<String,Object> response = new HashMap<String, Object>();
                response.put("target", getAction().getTarget());

                // The reply is sent after startActivity returns, so the callback fires
                // asynchronously after this method has returned true; a failed reply reaches the
                // caller as the generic action failure, not the server's error.
                Notificare.shared().createReply(getNotification().getNotificationId(), getAction().getLabel(), response, new NotificareCallback<Boolean>() {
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

            }catch (ActivityNotFoundException e){

                // Raised when no app can handle the intent; no reply is created and the method
                // falls through to return false.
                callback.onError(new NotificareError(R.string.notificare_action_error_no_sms_clients));

            }

        }else{

            callback.onError(new NotificareError(R.string.notificare_action_failed));

        }

        return false;

    }

}
