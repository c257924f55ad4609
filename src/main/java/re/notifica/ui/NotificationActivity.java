/*
 * Builds its screen in onCreate from the parcelled notification and lets each action button run
 * its handler through NotificationAction.handle. A handler's successful result is kept in
 * pendingResult, and later replies are sent under that result's action label. Photos come back
 * through onActivityResult, are uploaded, and their stored filename is kept in media until
 * sendReply sends it with the typed text, or with none. Each resume and pause opens and ends a
 * session in the event logger.
 */
package re.notifica.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.json.JSONObject;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.R;
import re.notifica.api.Upload;
import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareContent;
import re.notifica.model.NotificareNotification;
import re.notifica.model.NotificarePendingResult;
import re.notifica.util.Log;

/**
 * Shows the notification in the extra re.notifica.intent.extra.Notification: its message, its
 * HTML or URL content in a web view, and a button per action. A Callback action comes back here
 * for its photo (request 100, or 200 when a typed reply follows) and its typed reply.
 */
public class NotificationActivity extends Activity {

	private static final String TAG = NotificationActivity.class.getSimpleName();

	private NotificareNotification notification;
	private NotificarePendingResult pendingResult;
	private Uri imageUri;
	private String media;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notificare_notification);

		// The notification arrives parcelled and is rebuilt through NotificareNotification's
		// CREATOR.
		notification = getIntent().getParcelableExtra("re.notifica.intent.extra.Notification");
		((TextView) findViewById(R.id.notificare_message)).setText(notification.getMessage());

		// Every HTML or URL item loads into the same web view, so with several such items each
		// load replaces the one before and the last one stays shown.
		for (NotificareContent content : notification.getContent()) {
			if (content.getType().equals(NotificareContent.CONTENT_TYPE_HTML) || content.getType().equals(NotificareContent.CONTENT_TYPE_URL)) {
				WebView webView = findViewById(R.id.notificare_web_view);
				// Links whose scheme the app registered go to its intent receiver.
				webView.setWebViewClient(new NotificationWebViewClient(notification));
				webView.setVisibility(View.VISIBLE);
				if (content.getType().equals(NotificareContent.CONTENT_TYPE_HTML)) {
					// With a null base URL, the HTML has no page address to resolve relative links
					// against.
					webView.loadDataWithBaseURL(null, content.getData().toString(), "text/html", "UTF-8", null);
				} else {
					webView.loadUrl(content.getData().toString());
				}
			}
		}

		ViewGroup actions = findViewById(R.id.notificare_actions);
		// The final action is captured by its click listener, so each button handles its own
		// action.
		for (final NotificareAction action : notification.getActions()) {
			Button button = new Button(this);
			button.setText(action.getLocalizedLabel(this));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					NotificationAction.handle(NotificationActivity.this, notification, action, new NotificareCallback<NotificarePendingResult>() {
						@Override
						public void onSuccess(NotificarePendingResult result) {
							// Kept so that a later reply, typed or with a photo, is sent under
							// this action's label.
							pendingResult = result;
						}

						@Override
						public void onError(NotificareError error) {
							Toast.makeText(NotificationActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
						}
					});
				}
			});
			actions.addView(button);
		}

		// Sends whatever has been typed. The field only becomes visible after openKeyboard.
		findViewById(R.id.notificare_reply_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendReply(((EditText) findViewById(R.id.notificare_reply)).getText().toString());
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume starts a logger session, and the matching pause in onPause ends it.
		Notificare.shared().getEventLogger().logStartSession();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Notificare.shared().getEventLogger().logEndSession();
	}

	/**
	 * Where the camera writes the photo of the action being handled.
	 */
	public void setImageUri(Uri imageUri) {
		this.imageUri = imageUri;
	}

	/**
	 * Shows the field for a typed reply, and its send button.
	 */
	public void openKeyboard() {
		EditText reply = findViewById(R.id.notificare_reply);
		reply.setVisibility(View.VISIBLE);
		findViewById(R.id.notificare_reply_send).setVisibility(View.VISIBLE);
		// The field takes focus first, so the soft keyboard opens for this field.
		reply.requestFocus();
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(reply, InputMethodManager.SHOW_IMPLICIT);
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 300, a typed reply with no photo, never arrives here. A cancelled camera gives
		// no upload and no reply.
		if ((requestCode != 100 && requestCode != 200) || resultCode != RESULT_OK) {
			return;
		}

		// The photo is read downscaled, then sent to the API; the reply carries the stored file.
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode reads only the image's dimensions, which Upload.calculateSampleSize
		// uses to pick the downscaling factor for the real decode below.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageUri.getPath(), options);
		options.inSampleSize = Upload.calculateSampleSize(options);
		options.inJustDecodeBounds = false;
		ByteArrayOutputStream photo = new ByteArrayOutputStream();
		// The image is recompressed as JPEG at quality 90, matching the "image/jpeg" type sent
		// with the upload.
		BitmapFactory.decodeFile(imageUri.getPath(), options).compress(Bitmap.CompressFormat.JPEG, 90, photo);

		Notificare.shared().uploadReply(photo.toByteArray(), "image/jpeg", new NotificareCallback<JSONObject>() {
			@Override
			public void onSuccess(JSONObject result) {
				// The stored filename stays in media for sendReply. optString gives an empty
				// string if the response has no filename.
				media = result.optString("filename");
				// With 200 the reply waits for typed text to go with the photo; with 100 it goes
				// out at once with no message.
				if (requestCode == 200) {
					openKeyboard();
				} else {
					sendReply(null);
				}
			}

			@Override
			public void onError(NotificareError error) {
				Log.e(TAG, "Error uploading photo", error);
				Toast.makeText(NotificationActivity.this, R.string.notificare_action_failed, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void sendReply(String message) {
		// A null message or null media still goes into the map, as a null value.
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("message", message);
		data.put("media", media);
		// The reply's label is the label of the action from the last successfully handled result.
		Notificare.shared().createReply(notification.getNotificationId(), pendingResult.getAction().getLabel(), data, new NotificareCallback<Boolean>() {
			@Override
			public void onSuccess(Boolean result) {
				Log.d(TAG, "Reply logged");
			}

			@Override
			public void onError(NotificareError error) {
				Log.e(TAG, "Error logging reply", error);
				Toast.makeText(NotificationActivity.this, R.string.notificare_action_failed, Toast.LENGTH_LONG).show();
			}
		});
	}

}
