/*
 * Handles an action according to its input kind: photo capture, keyboard, both, a webhook call, or
 * a bare reply. The camera and keyboard cases only start the UI on the hosting
 * NotificationActivity and report a pending result at once with a request code, leaving the reply
 * for later. The webhook case calls the target first and records the reply only if that call
 * succeeds. Photos go to a timestamped file in the app's external pictures directory, and its URI
 * is also handed to the activity.
 */
package re.notifica.action;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.R;
import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareNotification;
import re.notifica.model.NotificarePendingResult;
import re.notifica.ui.NotificationAction;
import re.notifica.ui.NotificationActivity;
import re.notifica.util.Log;

public class Callback extends NotificationAction {
	
	protected static final String TAG = Callback.class.getSimpleName();
	
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	
	/**
	 * Last capture file URI, overwritten on every camera action.
	 */
	private Uri imageUri;
	
	public Callback(Activity activity, NotificareNotification notification, NotificareAction action) {
		super(activity, notification, action);
	}
	
	@Override
	public Boolean handleAction(final NotificareCallback<NotificarePendingResult> callback) {
		// Sent empty to both the webhook and the bare reply; the webhook's follow-up reply builds
		// its own map holding the target.
		final HashMap<String, Object> data = new HashMap<String, Object>();
		
		if (getAction().getCamera() && getAction().getKeyboard()) {
			// open camera, then keyboard
			imageUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
			if (imageUri != null) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				((NotificationActivity)getActivity()).setImageUri(imageUri);
				// Request code 200 is repeated in the pending result below.
				getActivity().startActivityForResult(intent, 200);
			} else {
				Toast.makeText(getActivity(), R.string.notificare_action_camera_failed, Toast.LENGTH_LONG).show();
			}
			// The pending result is reported whether or not the camera started.
			callback.onSuccess(new NotificarePendingResult(getNotification(), 200, getAction()));
		} else if (getAction().getCamera() && !getAction().getKeyboard()) {
			// open camera
			imageUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
			if (imageUri != null) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				((NotificationActivity)getActivity()).setImageUri(imageUri);
				// Code 100 marks camera without keyboard, both here and in the pending result.
				getActivity().startActivityForResult(intent, 100);
			} else {
				Toast.makeText(getActivity(), R.string.notificare_action_camera_failed, Toast.LENGTH_LONG).show();
			}
			callback.onSuccess(new NotificarePendingResult(getNotification(), 100, getAction()));
		} else if (!getAction().getCamera() && getAction().getKeyboard()) {
			// just open keyboard
			((NotificationActivity)getActivity()).openKeyboard();
			// Code 300 marks a keyboard-only action; no activity is started for it.
			callback.onSuccess(new NotificarePendingResult(getNotification(), 300, getAction()));
		} else if (getAction().getTarget() != null && getAction().getTarget().length() > 0) {
			// Only a non-empty target leads to the webhook; a null or empty one falls through to
			// the bare reply.
			Notificare.shared().callWebhook(getAction().getTarget(), getNotification().getNotificationId(), getAction().getLabel(), data, new NotificareCallback<Boolean>() {
				
				@Override
				public void onSuccess(Boolean result) {
					Log.d(TAG, "Webhook called");
					
					HashMap<String, Object> data = new HashMap<String, Object>();
					data.put("target", getAction().getTarget());
					Notificare.shared().createReply(getNotification().getNotificationId(), getAction().getLabel(), data, new NotificareCallback<Boolean>() {
						
						@Override
						public void onSuccess(Boolean result) {
							Log.d(TAG, "Webhook called successfully");
							callback.onSuccess(new NotificarePendingResult(getNotification(), 0, getAction()));
						}
						
						@Override
						public void onError(NotificareError error) {
							Log.e(TAG, "Error calling webhook", error);
							callback.onError(new NotificareError(R.string.notificare_action_failed));
						}
					});
				}
				
				@Override
				public void onError(NotificareError error) {
					Log.e(TAG, "Error calling webhook", error);
					callback.onError(new NotificareError(R.string.notificare_action_failed));
				}
			});
		} else {
			// With no camera, no keyboard and no target, only the reply is recorded, with empty
			// data.
			Notificare.shared().createReply(getNotification().getNotificationId(), getAction().getLabel(), data, new NotificareCallback<Boolean>() {
				
				@Override
				public void onSuccess(Boolean result) {
					Log.d(TAG, "Webhook called successfully");
					callback.onSuccess(new NotificarePendingResult(getNotification(), 0, getAction()));
				}
				
				@Override
				public void onError(NotificareError error) {
					Log.e(TAG, "Error calling webhook", error);
					callback.onError(new NotificareError(R.string.notificare_action_failed));
				}
			});
		}
		
		// Every branch returns true, including those whose outcome arrives later through the
		// callback.
		return true;
	}
	
	private static Uri getOutputMediaFileUri(int type){
		File file = getOutputMediaFile(type);
		return file != null ? Uri.fromFile(file) : null;
	}

	@SuppressLint("SimpleDateFormat")
	private static File getOutputMediaFile(int type) {
		// Each failure step returns null, which getOutputMediaFileUri turns into a null URI and
		// handleAction turns into a toast.
		if (Environment.getExternalStorageState() == null) {
			Log.w(TAG, "failed to get external storage");
			return null;
		}

		File mediaStorageDir = Notificare.shared().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (mediaStorageDir == null) {
			Log.w(TAG, "failed to get external storage");
			return null;
		}
		if (!mediaStorageDir.exists()) {
			Log.i(TAG, "media storage directory doesn't exist, create");
			if (!mediaStorageDir.mkdirs()) {
				Log.w(TAG, "failed to create media storage directory");
				return null;
			}
		}

		// Names follow IMG_yyyyMMdd_HHmmss.jpg or VID_yyyyMMdd_HHmmss.mp4, formatted in the US
		// locale so the digits stay ASCII; any other type gives null.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		File mediaFile = null;
		if (type == MEDIA_TYPE_IMAGE){
			String path = mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg";
			Log.d(TAG, "saving image to " + path);
			mediaFile = new File(path);
		} else if (type == MEDIA_TYPE_VIDEO) {
			String path = mediaStorageDir.getPath() + File.separator + "VID_"+ timeStamp + ".mp4";
			Log.d(TAG, "saving video to " + path);
			mediaFile = new File(path);
		}

		return mediaFile;
	}
	
}
