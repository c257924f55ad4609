/*
 * Holds one notification parsed from the API's JSON and carries it between components as a
 * Parcelable. The JSON constructor and toJSONObject use the API's field names (_id,
 * actionCategory), while the Parcel constructor and writeToParcel use the private bundle keys, so
 * each pair must stay in step with the other. Action and content items are parsed, written and
 * parcelled by their own classes, NotificareAction and NotificareContent.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is a holder of a notification: its message, its actions, the action category that
 * picks the system notification's buttons, and its content. You can save instances of
 * {@link NotificareNotification} as state "instance state".
 */
public class NotificareNotification implements Parcelable {

    /**
     * A value the JSON "type" field can hold, kept as given in getType().
     */
    public static String TYPE_ALERT = "re.notifica.notification.Alert";

    /**
     * These keys are used only for parcelling, so the Parcel constructor must read with exactly
     * the keys writeToParcel writes.
     */
    private static String NOTIFICATION_ID_KEY = "notification_id";
    private static String TYPE_KEY = "type";
    private static String MESSAGE_KEY = "message";
    private static String ACTION_CATEGORY_KEY = "action_category";
    private static String ACTIONS_KEY = "actions";
    private static String CONTENT_KEY = "content";

    private String notificationId;
    private String type;
    private String message;
    private String actionCategory;
    private ArrayList<NotificareAction> actions;
    private ArrayList<NotificareContent> content;

    public NotificareNotification(JSONObject notificationObject) throws JSONException {
        // isNull is true for a missing key as well as for an explicit JSON null, so either field
        // being absent rejects the whole notification before any other field is read.
        if (notificationObject.isNull("_id") || notificationObject.isNull("type")) {
            throw new JSONException("invalid notification json value");
        }
        this.notificationId = notificationObject.getString("_id");
        this.type = notificationObject.getString("type");
        // optString without a fallback gives an empty string when the message is missing.
        this.message = notificationObject.optString("message");
        // Without a category the actions' own buttons apply.
        this.actionCategory = notificationObject.optString("actionCategory", null);
        // Missing arrays give empty lists, never null.
        this.actions = new ArrayList<NotificareAction>();
        // Each array element must be an object, because getJSONObject throws on any other element
        // and that fails the whole constructor.
        JSONArray json = notificationObject.optJSONArray("actions");
        for (int i = 0; json != null && i < json.length(); i++) {
            this.actions.add(new NotificareAction(json.getJSONObject(i)));
        }
        this.content = new ArrayList<NotificareContent>();
        json = notificationObject.optJSONArray("content");
        for (int i = 0; json != null && i < json.length(); i++) {
            this.content.add(new NotificareContent(json.getJSONObject(i)));
        }
    }

    public NotificareNotification(Parcel in) {
        // The class loader lets the bundle rebuild the NotificareAction and NotificareContent
        // lists it holds, and reading by key makes the read order independent of the write order.
        Bundle bundle = in.readBundle(NotificareNotification.class.getClassLoader());
        this.notificationId = bundle.getString(NOTIFICATION_ID_KEY);
        this.type = bundle.getString(TYPE_KEY);
        this.message = bundle.getString(MESSAGE_KEY);
        this.actionCategory = bundle.getString(ACTION_CATEGORY_KEY);
        this.actions = bundle.getParcelableArrayList(ACTIONS_KEY);
        this.content = bundle.getParcelableArrayList(CONTENT_KEY);
    }

    public String getNotificationId() {
        return this.notificationId;
    }

    public String getType() {
        return this.type;
    }

    public String getMessage() {
        return this.message;
    }

    public String getActionCategory() {
        return this.actionCategory;
    }

    public ArrayList<NotificareAction> getActions() {
        return this.actions;
    }

    public ArrayList<NotificareContent> getContent() {
        return this.content;
    }

    /**
     * Writes under the same names the JSON constructor reads. org.json's put with a null value
     * removes the key, so a null action category is left out rather than written as null.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("_id", this.getNotificationId());
        jsonObject.put("type", this.getType());
        jsonObject.put("message", this.getMessage());
        jsonObject.put("actionCategory", this.getActionCategory());
        JSONArray actions = new JSONArray();
        for (NotificareAction action : this.getActions()) {
            actions.put(action.toJSONObject());
        }
        jsonObject.put("actions", actions);
        JSONArray content = new JSONArray();
        for (NotificareContent item : this.getContent()) {
            content.put(item.toJSONObject());
        }
        jsonObject.put("content", content);
        return jsonObject;
    }

    /**
     * No file descriptors are written, so this returns 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every field goes into one bundle written as a single unit, and that bundle is all the
        // Parcel constructor reads back.
        Bundle bundle = new Bundle();
        bundle.putString(NOTIFICATION_ID_KEY, this.getNotificationId());
        bundle.putString(TYPE_KEY, this.getType());
        bundle.putString(MESSAGE_KEY, this.getMessage());
        bundle.putString(ACTION_CATEGORY_KEY, this.getActionCategory());
        bundle.putParcelableArrayList(ACTIONS_KEY, this.getActions());
        bundle.putParcelableArrayList(CONTENT_KEY, this.getContent());
        dest.writeBundle(bundle);
    }

    /**
     * The platform uses this to rebuild instances from a Parcel, for example when the notification
     * is read back as an Intent extra.
     */
    public static Parcelable.Creator<NotificareNotification> CREATOR = new Parcelable.Creator<NotificareNotification>() {
        public NotificareNotification[] newArray(int size) {
            return new NotificareNotification[size];
        }

        public NotificareNotification createFromParcel(Parcel in) {
            return new NotificareNotification(in);
        }
    };
}
