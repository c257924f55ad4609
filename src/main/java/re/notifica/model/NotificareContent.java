/*
 * Holds one typed piece of content whose payload is either a JSON object or a string, and converts
 * it to and from JSON and an Android Parcel. Both constructors keep data as a JSONObject when it
 * can be read as one and as a String otherwise. toJSONObject writes data out as it is held, while
 * the parcel path always passes it through its text form.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is a holder of a NotificareContent to be used in a message or notification
 * You can save instances of {@link NotificareContent} as state "instance state".
 */
public class NotificareContent implements Parcelable {

    private static String TYPE_KEY = "type";
    private static String DATA_KEY = "data";

    /**
     * Type names the type field may hold; the constructors store whatever type string they receive
     * without checking it against these.
     */
    public static String CONTENT_TYPE_TEXT = "re.notifica.content.Text";
    public static String CONTENT_TYPE_HTML = "re.notifica.content.HTML";
    public static String CONTENT_TYPE_URL = "re.notifica.content.URL";
    public static String CONTENT_TYPE_JPEG = "re.notifica.content.JPEG";
    public static String CONTENT_TYPE_PNG = "re.notifica.content.PNG";
    public static String CONTENT_TYPE_GIF = "re.notifica.content.GIF";
    public static String CONTENT_TYPE_MP4 = "re.notifica.content.MP4";

    public static String CONTENT_TYPE_TEXT_FIELD = "re.notifica.content.TextField";
    public static String CONTENT_TYPE_TEXT_VIEW= "re.notifica.content.TextView";
    public static String CONTENT_TYPE_DATE_PICKER = "re.notifica.content.DatePicker";
    public static String CONTENT_TYPE_PICKER = "re.notifica.content.Picker";
    public static String CONTENT_TYPE_SLIDER = "re.notifica.content.Slider";
    public static String CONTENT_TYPE_STEPPER = "re.notifica.content.Stepper";
    public static String CONTENT_TYPE_SWITCH = "re.notifica.content.Switch";

    public static String CONTENT_TYPE_MARKER = "re.notifica.content.Marker";

    private String type;
    private Object data;

    public NotificareContent(JSONObject contentObject) throws JSONException {
        if (contentObject.isNull("type")) {
            throw new JSONException("invalid content json value");
        }
        this.type = contentObject.getString("type");
        // A data object is kept as a JSONObject; any other value is kept as its string text, and a
        // missing or null data becomes an empty string, so data is never null after this
        // constructor.
        if ((this.data = contentObject.optJSONObject("data")) == null) {
            this.data = contentObject.optString("data");
        }
    }

    public NotificareContent(Parcel in) {
        Bundle bundle = in.readBundle(NotificareContent.class.getClassLoader());

        this.type = bundle.getString(TYPE_KEY);
        try {
            // The text is parsed back into a JSONObject when possible, so a string payload that is
            // itself valid JSON object text comes back as a JSONObject; other text, including an
            // empty string, stays a String.
            this.data = new JSONObject(bundle.getString(DATA_KEY));
        } catch (JSONException e) {
            this.data = bundle.getString(DATA_KEY);
        }
    }

    public String getType() {
        return this.type;
    }

    public Object getData() {
        return this.data;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject object = new JSONObject();

        object.put("type", this.getType());
        // Data goes in as it is held, either a nested object or a plain string.
        object.put("data", this.getData());

        return object;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();

        bundle.putString(TYPE_KEY, this.getType());
        // Both payload kinds travel as text, a JSONObject as its serialised form, which the Parcel
        // constructor parses again.
        bundle.putString(DATA_KEY, this.getData().toString());

        dest.writeBundle(bundle);
    }

    public static Parcelable.Creator<NotificareContent> CREATOR = new Parcelable.Creator<NotificareContent>() {
        public NotificareContent[] newArray(int size) {
            return new NotificareContent[size];
        }

        public NotificareContent createFromParcel(Parcel in) {
            return new NotificareContent(in);
        }
    };
}
