/*
 * Holds one action of a notification, read from the notification's JSON. It moves between
 * components as a Parcelable by packing every field into one Bundle under the KEY names, and
 * toJSONObject writes the same fields back out.
 */
package re.notifica.model;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An action of a notification. Its type names the handler class in re.notifica.action; a
 * Callback action may ask for a photo (camera) and a typed reply (keyboard).
 */
public class NotificareAction implements Parcelable {

    /**
     * Bundle keys that writeToParcel and the Parcel constructor share; changing only one side
     * breaks reading actions back.
     */
    private static String TYPE_KEY = "type";
    private static String LABEL_KEY = "label";
    private static String TARGET_KEY = "target";
    private static String CAMERA_KEY = "camera";
    private static String KEYBOARD_KEY = "keyboard";

    private String type;
    private String label;
    private String target;
    private Boolean camera;
    private Boolean keyboard;

    public NotificareAction(JSONObject actionObject) throws JSONException {
        // isNull is true both for a missing key and for JSON null, so either one rejects the whole
        // action.
        if (actionObject.isNull("type") || actionObject.isNull("label")) {
            throw new JSONException("invalid action json value");
        }
        this.type = actionObject.getString("type");
        this.label = actionObject.getString("label");
        // The target is optional and stays null when absent; the handlers then fail the action.
        this.target = actionObject.optString("target", null);
        // A missing value gives false; optBoolean also accepts the strings true and false.
        this.camera = actionObject.optBoolean("camera", false);
        this.keyboard = actionObject.optBoolean("keyboard", false);
    }

    public NotificareAction(Parcel in) {
        // Reads the single Bundle that writeToParcel wrote, using this class's loader for its
        // contents.
        Bundle bundle = in.readBundle(NotificareAction.class.getClassLoader());
        this.type = bundle.getString(TYPE_KEY);
        this.label = bundle.getString(LABEL_KEY);
        this.target = bundle.getString(TARGET_KEY);
        // getBoolean yields false for a key the Bundle does not hold.
        this.camera = bundle.getBoolean(CAMERA_KEY);
        this.keyboard = bundle.getBoolean(KEYBOARD_KEY);
    }

    public String getType() {
        return this.type;
    }

    public String getLabel() {
        return this.label;
    }

    public String getTarget() {
        return this.target;
    }

    public Boolean getCamera() {
        return this.camera;
    }

    public Boolean getKeyboard() {
        return this.keyboard;
    }

    /**
     * The app's string resource named after the label, where it has one, else the label itself.
     */
    public String getLocalizedLabel(Context context) {
        // Looks up a string resource whose name equals the label: a label Thanks finds
        // R.string.Thanks if the app defines one, and getIdentifier returns 0 otherwise.
        int resource = context.getResources().getIdentifier(this.label, "string", context.getPackageName());
        return (resource != 0) ? context.getString(resource) : this.label;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", this.getType());
        jsonObject.put("label", this.getLabel());
        // JSONObject.put with a null value removes the key, so an action without a target has no
        // target field.
        jsonObject.put("target", this.getTarget());
        jsonObject.put("camera", this.getCamera());
        jsonObject.put("keyboard", this.getKeyboard());
        return jsonObject;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        bundle.putString(TYPE_KEY, this.getType());
        bundle.putString(LABEL_KEY, this.getLabel());
        bundle.putString(TARGET_KEY, this.getTarget());
        bundle.putBoolean(CAMERA_KEY, this.getCamera());
        bundle.putBoolean(KEYBOARD_KEY, this.getKeyboard());
        dest.writeBundle(bundle);
    }

    /**
     * Android finds this field by its name to rebuild actions from a Parcel.
     */
    public static Parcelable.Creator<NotificareAction> CREATOR = new Parcelable.Creator<NotificareAction>() {
        public NotificareAction[] newArray(int size) {
            return new NotificareAction[size];
        }

        public NotificareAction createFromParcel(Parcel in) {
            return new NotificareAction(in);
        }
    };
}
