/*
 * Hands the action's target to whichever app can view it, typically a dialer, and then records a
 * reply for the notification that carries the target. handleAction checks the target, starts a
 * chooser from the attached activity or from the application context, and then calls createReply.
 * The caller's callback gets the pending result only once that reply succeeds. Missing targets,
 * missing handler apps and reply failures all arrive as errors on the same callback, and the
 * return value reports only whether the chooser was started.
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

public class Telephone extends NotificationAction {

    protected static final String TAG = Telephone.class.getSimpleName();

    public Telephone(Activity activity, NotificareNotification notification, NotificareAction action){
        super(activity, notification, action);
    }

    @Override
    public Boolean handleAction(final NotificareCallback<NotificarePendingResult> callback){

        // A null or empty target reports the generic failure and returns false before any intent
        // is built.
        if(getAction().getTarget() != null && getAction().getTarget().length() > 0) {

            // Unlike the SMS action, the target is parsed as a complete URI, so it must already
            // include its scheme, such as tel:; a bare number yields a URI with no scheme.
            Uri phoneNumber = Uri.parse(getAction().getTarget());
            final Intent intent = new Intent(Intent.ACTION_VIEW, phoneNumber);

            try{
                // With no activity, the application context is used, and Android requires
                // FLAG_ACTIVITY_NEW_TASK for a start from a non-activity context; the chooser is
                // left untitled.
                if(getActivity() == null){
                    Intent chooser = Intent.createChooser(intent, null);
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    Notificare.shared().getApplicationContext().startActivity(chooser);
                } else {
                    getActivity().startActivity(Intent.createChooser(intent, getActivity().getResources().getText(R.string.notificare_action_title_intent_telephone)));
                }

                Map<String,Object> response = new HashMap<String, Object>();
                response.put("target", getAction().getTarget());

                // The reply is logged only after the chooser starts; its result reaches the
                // callback later, while this method has already returned true, and a logging
                // failure becomes the generic action failure.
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

                // No app resolved the intent, so no reply is logged and false is returned below.
                callback.onError(new NotificareError(R.string.notificare_action_error_no_dialer));

            }

        }else{

            callback.onError(new NotificareError(R.string.notificare_action_failed));

        }

        return false;

    }

}
