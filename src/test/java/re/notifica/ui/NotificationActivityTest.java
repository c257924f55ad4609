/*
 * Drives NotificationActivity under Robolectric with notifications built from JSON and checks each
 * action type end to end: which intent starts, which reply the test API records, whether its
 * webhook is called and which receiver callback fires. Buttons are found by their label in the
 * notificare_actions container and clicked. Network effects are read from the API's replies,
 * uploads and webhook calls and are awaited because they finish later. Taking a photo is simulated
 * by writing a JPEG to the requested output file and returning RESULT_OK, with a stub media
 * provider answering the scan call.
 */
package re.notifica.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import re.notifica.LaunchedTestCase;
import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.R;
import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareNotification;
import re.notifica.model.NotificarePendingResult;

public class NotificationActivityTest extends LaunchedTestCase {

    /**
     * Holds the notification last shown, so tests can pass the same instance to
     * NotificationAction.handle.
     */
    private NotificareNotification notification;

    /** Opens the activity on a notification with one action of each given JSON. */
    private Activity open(JSONObject... actions) throws Exception {
        // Actions are appended in argument order, which sets the order of the buttons.
        JSONObject json = new JSONObject().put("_id", "n1").put("type", NotificareNotification.TYPE_ALERT).put("message", "Hello");
        for (JSONObject action : actions) {
            json.append("actions", action);
        }
        return show(json);
    }

    private Activity show(JSONObject json) throws Exception {
        notification = new NotificareNotification(json);
        Intent intent = new Intent(application, NotificationActivity.class).putExtra("re.notifica.intent.extra.Notification", notification);
        // setup() takes the activity through creation, start and resume, so its buttons and web
        // view exist when this returns.
        return Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
    }

    private static JSONObject action(String type, String label, String target) throws Exception {
        // org.json drops a null target, so such an action has no target key at all.
        return new JSONObject().put("type", "re.notifica.action." + type).put("label", label).put("target", target);
    }

    private static void tap(Activity activity, String label) {
        ViewGroup buttons = activity.findViewById(R.id.notificare_actions);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (((Button) buttons.getChildAt(i)).getText().toString().equals(label)) {
                buttons.getChildAt(i).performClick();
                return;
            }
        }
        // Fails the test when no button has exactly that label, instead of passing without a
        // click.
        throw new AssertionError("no button " + label);
    }

    private void awaitReplies(int count) {
        // Replies are sent in the background, so the count is polled until it reaches the expected
        // total.
        await(() -> api.getReplies().size() == count);
    }

    private static Intent chosen(Intent chooser) {
        // Asserts that the started intent is a chooser, then returns the intent it offers.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void viewingActionsOpenTheirTargetAndReply() throws Exception {
        Activity activity = open(action("App", "App", "myapp://home"), action("Browser", "Web", "https://example.org"),
                action("Telephone", "Call", "tel:123"));
        ShadowActivity shadow = shadowOf(activity);
        tap(activity, "App");
        // App and Browser actions start their target directly, while the Telephone action goes
        // through a chooser.
        assertEquals(Uri.parse("myapp://home"), shadow.getNextStartedActivity().getData());
        tap(activity, "Web");
        assertEquals(Uri.parse("https://example.org"), shadow.getNextStartedActivity().getData());
        tap(activity, "Call");
        assertEquals(Uri.parse("tel:123"), chosen(shadow.getNextStartedActivity()).getData());
        // Each of the three taps sends one reply, and the third carries the telephone target in
        // its data.
        awaitReplies(3);
        assertEquals("tel:123", api.getReplies().get(2).getJSONObject("data").getString("target"));
    }

    @Test
    public void aSystemNotificationButtonRunsWithoutAnActivity() throws Exception {
        // Opens a plain notification only to set the notification field.
        open();
        NotificareAction browser = new NotificareAction(action("Browser", "Web", "https://example.org"));
        // A one-slot array, because the anonymous callback cannot assign a local variable.
        final Object[] result = new Object[1];
        NotificareCallback<NotificarePendingResult> callback = new NotificareCallback<NotificarePendingResult>() {
            @Override
            public void onSuccess(NotificarePendingResult pending) {
                result[0] = pending;
            }

            @Override
            public void onError(NotificareError error) {
                result[0] = error;
            }
        };
        // A null activity stands for a tap on a system notification button: the browser starts
        // from the application context, which Android allows only with FLAG_ACTIVITY_NEW_TASK.
        NotificationAction.handle(null, notification, browser, callback);
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(Uri.parse("https://example.org"), started.getData());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        await(() -> result[0] != null);
        assertEquals(browser, ((NotificarePendingResult) result[0]).getAction());

        NotificareAction custom = new NotificareAction(action("Custom", "Custom", "myapp://custom/1"));
        // A custom action handled without an activity must still reach the receiver, and the
        // callback's result must switch to the custom action once it succeeds.
        NotificationAction.handle(null, notification, custom, callback);
        await(() -> receiver.last("onActionReceived") != null);
        await(() -> ((NotificarePendingResult) result[0]).getAction() == custom);
    }

    @Test
    public void mailAndSmsOpenAChooserOrReportThatNoAppHandlesThem() throws Exception {
        Activity activity = open(action("Mail", "Mail", "info@example.org"), action("SMS", "Text", "123"));
        tap(activity, "Mail");
        // The mail address is passed in EXTRA_EMAIL, and the SMS number becomes an sms: URI.
        assertEquals("info@example.org", chosen(shadowOf(activity).getNextStartedActivity()).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        tap(activity, "Text");
        assertEquals(Uri.parse("sms:123"), chosen(shadowOf(activity).getNextStartedActivity()).getData());
        awaitReplies(2);

        // With checkActivities(true), Robolectric throws ActivityNotFoundException when no
        // activity matches, so each of these taps must show its toast instead.
        shadowOf(application).checkActivities(true);
        tap(activity, "Mail");
        assertEquals("There is no email app to send this with", ShadowToast.getTextOfLatestToast());
        tap(activity, "Text");
        assertEquals("There is no SMS app to send this with", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCustomActionReachesTheReceiverWithItsTarget() throws Exception {
        // The Custom target must reach the receiver as a Uri once the reply has been sent.
        tap(open(action("Custom", "Custom", "myapp://custom/1")), "Custom");
        awaitReplies(1);
        await(() -> receiver.last("onActionReceived") != null);
        assertEquals(Uri.parse("myapp://custom/1"), receiver.last("onActionReceived")[1]);
    }

    @Test
    public void aCallbackCallsItsWebhookThenRepliesOrJustReplies() throws Exception {
        // Hook's target is the test API's webhook path, while Plain has no target, so Plain only
        // replies and the webhook count stays at one.
        Activity activity = open(action("Callback", "Hook", api.getUrl() + "/webhook/yes"), action("Callback", "Plain", null));
        tap(activity, "Hook");
        awaitReplies(1);
        assertEquals("Hook", api.getWebhookCalls().get(0).getString("label"));
        tap(activity, "Plain");
        awaitReplies(2);
        assertEquals("Plain", api.getReplies().get(1).getString("label"));
        assertEquals(1, api.getWebhookCalls().size());
    }

    /**
     * The device's media provider, which Android asks to scan the camera's output file (for apps
     * that target below 30); it answers with the file's own URI.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Whatever the method, answers with the given path as a file Uri under EXTRA_STREAM.
         */
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] arguments) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
            return 0;
        }
    }

    /** Takes the photo that the camera was asked for, then returns to the activity. */
    private void takePhoto(Activity activity, int requestCode) throws Exception {
        // Takes the next intent started for a result and checks that it is an image capture with
        // the expected request code. Writes a 64×48 JPEG at quality 90 to the EXTRA_OUTPUT path,
        // then returns RESULT_OK with no data, leaving the output file as the only place the photo
        // can be found.
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(requestCode, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream file = new FileOutputStream(output.getPath())) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, file);
        }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    private static void type(Activity activity, String text) {
        EditText reply = activity.findViewById(R.id.notificare_reply);
        // The reply field must already be visible, as a keyboard action makes it; the send button
        // then submits the text.
        assertEquals(View.VISIBLE, reply.getVisibility());
        reply.setText(text);
        activity.findViewById(R.id.notificare_reply_send).performClick();
    }

    @Test
    public void aCallbackRepliesWithAPhotoTypedTextOrBoth() throws Exception {
        JSONObject photo = action("Callback", "Photo", null).put("camera", true);
        JSONObject both = action("Callback", "Both", null).put("camera", true).put("keyboard", true);
        JSONObject text = action("Callback", "Text", null).put("keyboard", true);
        Activity activity = open(photo, both, text);
        // The stub provider is registered under the media store authority before any photo is
        // taken, so the scan call that follows a capture gets an answer.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);

        tap(activity, "Photo");
        // Request codes 100 and 200 are expected for the photo-only action and the photo-and-text
        // action.
        takePhoto(activity, 100);
        awaitReplies(1);
        String media = api.getReplies().get(0).getJSONObject("data").getString("media");
        // The reply's media value must be a key among the uploads, and a photo-only reply has a
        // null message.
        assertTrue(api.getUploads().containsKey(media));
        assertTrue(api.getReplies().get(0).getJSONObject("data").isNull("message"));

        tap(activity, "Both");
        takePhoto(activity, 200);
        // With both camera and keyboard, the text field is expected to appear only after the photo
        // returns, so the test waits for it.
        await(() -> activity.findViewById(R.id.notificare_reply).getVisibility() == View.VISIBLE);
        type(activity, "Nice view");
        awaitReplies(2);
        JSONObject data = api.getReplies().get(1).getJSONObject("data");
        assertEquals("Nice view", data.getString("message"));
        assertTrue(api.getUploads().containsKey(data.getString("media")));
        // Each of the two photo actions adds one upload, and no upload repeats.
        assertEquals(2, api.getUploads().size());

        // A fresh activity is opened for the text-only action, whose field must be visible right
        // after the tap.
        Activity typing = open(text);
        tap(typing, "Text");
        type(typing, "Hello back");
        awaitReplies(3);
        assertEquals("Hello back", api.getReplies().get(2).getJSONObject("data").getString("message"));
        assertEquals("Text", api.getReplies().get(2).getString("label"));
    }

    @Test
    public void registeredSchemesInTheWebViewGoToTheReceiverAndOthersLoad() throws Exception {
        // The schemes are separated by a comma and a space, and myapp must still match despite the
        // space.
        Notificare.shared().getProperties().setProperty("urlSchemes", "other, myapp");
        Activity activity = show(new JSONObject().put("_id", "n1").put("type", NotificareNotification.TYPE_ALERT)
                .append("content", new JSONObject().put("type", "re.notifica.content.HTML").put("data", "<a href='myapp://offer/1'>Offer</a>")));
        WebView webView = activity.findViewById(R.id.notificare_web_view);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Returning true means the web view does not load a myapp link and passes it to the
        // receiver, while an https link returns false and loads as usual.
        assertTrue(client.shouldOverrideUrlLoading(webView, "myapp://offer/1"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.org"));
        await(() -> receiver.last("onUrlClicked") != null);
        assertEquals(Uri.parse("myapp://offer/1"), receiver.last("onUrlClicked")[1]);
        // The callback's extras carry the notification being shown, the one whose id is n1.
        Bundle extras = (Bundle) receiver.last("onUrlClicked")[2];
        assertEquals("n1", ((NotificareNotification) extras.getParcelable("re.notifica.intent.extra.Notification")).getNotificationId());
    }

    @Test
    public void anActionWithoutATargetFails() throws Exception {
        // An App action without a target must show a failure toast and send no reply.
        tap(open(action("App", "App", null)), "App");
        assertEquals("The action could not be completed", ShadowToast.getTextOfLatestToast());
        assertFalse(api.getRequests().contains("POST /reply"));
    }
}
