/*
 * Represents one option of a user preference: a label, the user segment id it stands for, and a
 * selected flag. It is parsed from API JSON and written back under the same JSON keys. It also
 * travels as a Bundle under the private *_KEY names for Parcel transport. NotificareUserPreference
 * indexes these options by getUserSegmentId and flips them through setSelected when a segment is
 * selected or deselected.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificareUserPreferenceOption implements Parcelable {

    private String label;
    private String userSegmentId;
    /**
     * Boxed. Both constructors assign a value, and writeToParcel unboxes it for putBoolean.
     */
    private Boolean selected;

    private static String LABEL_KEY = "label";
    private static String USER_SEGMENT_ID_KEY = "user_segment_id";
    private static String SELECTED_KEY = "selected";

    public static Parcelable.Creator<NotificareUserPreferenceOption> CREATOR =
        new Parcelable.Creator<NotificareUserPreferenceOption>() {
            public NotificareUserPreferenceOption[] newArray(int size) {
                return new NotificareUserPreferenceOption[size];
            }

            public NotificareUserPreferenceOption createFromParcel(Parcel parcel) {
                return new NotificareUserPreferenceOption(parcel);
            }
        };

    /**
     * The data model object is initialized
     * with a JSON object as defined in the
     * Notificare API
     *
     * @param notificarePreferenceOptionJson The Notificare API JSON object fragment that
     *                                       describes a NotificareUserPreferenceOption object
     */
    public NotificareUserPreferenceOption(JSONObject notificarePreferenceOptionJson) throws JSONException {

        // Required values
        if (notificarePreferenceOptionJson.isNull("label") || notificarePreferenceOptionJson.isNull("userSegment")) {
            // Both keys must be present and non-null; "selected" is optional.
            throw new JSONException("invalid user preference option json value");
        }

        // Label
        this.label = notificarePreferenceOptionJson.getString("label");

        // Segment
        this.userSegmentId = notificarePreferenceOptionJson.getString("userSegment");

        // Selected
        this.selected = notificarePreferenceOptionJson.optBoolean("selected", false);
    }

    public NotificareUserPreferenceOption(Parcel stateData) {
        Bundle stateBundle = stateData.readBundle(NotificareUserPreferenceOption.class.getClassLoader());
        this.label = stateBundle.getString(NotificareUserPreferenceOption.LABEL_KEY);
        this.userSegmentId = stateBundle.getString(NotificareUserPreferenceOption.USER_SEGMENT_ID_KEY);
        // Bundle.getBoolean returns false when the key is absent, the same default the JSON
        // constructor uses.
        this.selected = stateBundle.getBoolean(NotificareUserPreferenceOption.SELECTED_KEY);
    }

    public String getLabel() {
        return this.label;
    }

    /**
     * The key under which NotificareUserPreference stores this option in its lookup map.
     */
    public String getUserSegmentId() {
        return this.userSegmentId;
    }

    public Boolean isSelected() {
        return this.selected;
    }

    /**
     * Called by NotificareUserPreference.selectSegment and deselectSegment on the shared instance,
     * so the owning preference's JSON and Parcel output change with it.
     */
    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject data = new JSONObject();

        data.put("label", this.getLabel());
        data.put("userSegment", this.getUserSegmentId());
        // Written as a JSON boolean, which the JSON constructor's optBoolean reads back.
        data.put("selected", this.isSelected());

        return data;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel outputData, int unused) {

        Bundle stateBundle = new Bundle();
        stateBundle.putString(NotificareUserPreferenceOption.LABEL_KEY, this.getLabel());
        stateBundle.putString(NotificareUserPreferenceOption.USER_SEGMENT_ID_KEY, this.getUserSegmentId());
        stateBundle.putBoolean(NotificareUserPreferenceOption.SELECTED_KEY, this.isSelected());

        outputData.writeBundle(stateBundle);

    }
}
