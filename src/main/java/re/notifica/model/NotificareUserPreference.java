/*
 * Models one user preference from the API: its id, label, type, index position and options, each
 * option tied to a user segment id. The options are held twice. The preferenceOptions list keeps
 * their order for JSON and Parcel output. The preferenceOptionsBySegmentId map looks them up by
 * segment id. Both hold the same option objects, so selectSegment and deselectSegment change what
 * toJSONObject and writeToParcel emit. Each constructor builds the map from the list, and any new
 * way of filling the options must do the same.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificareUserPreference implements Parcelable {

    private String id;

    private String label;

    private String preferenceType;

    /**
     * Order follows the "preferenceOptions" array in the JSON, or the restored Parcel list.
     */
    private ArrayList<NotificareUserPreferenceOption> preferenceOptions;

    /**
     * Keyed by each option's userSegmentId. If two options share a segment id, the later one wins
     * in the map while both stay in the list.
     */
    private Map<String, NotificareUserPreferenceOption> preferenceOptionsBySegmentId;

    /**
     * Read with getInt from "indexPosition", which throws when the key is missing, so the JSON
     * form must always carry it.
     */
    private int indexPosition;

    private static String ID_KEY = "id";
    private static String LABEL_KEY = "label";
    private static String PREFERENCE_TYPE_KEY = "preference_type";
    private static String PREFERENCE_OPTIONS_KEY = "preference_options";
    private static String INDEX_POSITION_KEY = "index_position";

    /**
     * Known values for preferenceType; neither constructor checks the received string against
     * them.
     */
    public static String PREFERENCE_TYPE_SINGLE = "single";
    public static String PREFERENCE_TYPE_CHOICE = "choice";
    public static String PREFERENCE_TYPE_SELECT = "select";

    public static Parcelable.Creator<NotificareUserPreference> CREATOR =
        new Parcelable.Creator<NotificareUserPreference>() {
            public NotificareUserPreference[] newArray(int size) {
                return new NotificareUserPreference[size];
            }

            public NotificareUserPreference createFromParcel(Parcel parcel) {
                return new NotificareUserPreference(parcel);
            }
        };

    /**
     * The data model object is initialized
     * with a JSON object as defined in the
     * Notificare API
     *
     * @param notificareJson The Notificare API JSON object fragment that
     *                       describes a user preference object
     */
    public NotificareUserPreference(JSONObject notificareJson) throws JSONException {
        // Required values
        if (notificareJson.isNull("_id")
            || notificareJson.isNull("label")
            || notificareJson.isNull("preferenceType")) {
            // Only these three keys are checked with isNull. The options array and the index
            // position are enforced by the throwing getters further down.
            throw new JSONException("invalid user preference json value");
        }

        // id
        this.id = notificareJson.getString("_id");

        // label
        this.label = notificareJson.getString("label");

        // preference type
        this.preferenceType = notificareJson.getString("preferenceType");

        // Preference options
        this.preferenceOptions = new ArrayList<NotificareUserPreferenceOption>();
        this.preferenceOptionsBySegmentId = new HashMap<String, NotificareUserPreferenceOption>();

        // getJSONArray throws when "preferenceOptions" is absent or not an array. An empty array
        // gives a preference with no options, and any option that fails its own check aborts this
        // whole constructor.
        JSONArray notificarePreferenceOptionsJson = notificareJson.getJSONArray("preferenceOptions");
        for (int i = 0; i < notificarePreferenceOptionsJson.length(); i++) {
            NotificareUserPreferenceOption notificarePreferenceOption =
                new NotificareUserPreferenceOption(notificarePreferenceOptionsJson.getJSONObject(i));
            this.preferenceOptions.add(notificarePreferenceOption);
            // The same object goes into the list and the map, so a later change through the map
            // shows up in the list as well.
            this.preferenceOptionsBySegmentId.put(
                notificarePreferenceOption.getUserSegmentId(), notificarePreferenceOption
            );
        }

        // index position
        this.indexPosition = notificareJson.getInt("indexPosition");
    }

    public NotificareUserPreference(Parcel stateData) {
        Bundle stateBundle = stateData.readBundle(NotificareUserPreference.class.getClassLoader());
        this.id = stateBundle.getString(NotificareUserPreference.ID_KEY);
        this.label = stateBundle.getString(NotificareUserPreference.LABEL_KEY);
        this.preferenceType = stateBundle.getString(NotificareUserPreference.PREFERENCE_TYPE_KEY);
        this.preferenceOptions = stateBundle.getParcelableArrayList(
            NotificareUserPreference.PREFERENCE_OPTIONS_KEY
        );
        // rebuild the lookup by segment id from the restored options
        this.preferenceOptionsBySegmentId = new HashMap<String, NotificareUserPreferenceOption>();
        // getParcelableArrayList returns null when the key is absent; the map then stays empty and
        // getPreferenceOptions returns null.
        if (this.preferenceOptions != null) {
            for (NotificareUserPreferenceOption notificarePreferenceOption : this.preferenceOptions) {
                this.preferenceOptionsBySegmentId.put(
                    notificarePreferenceOption.getUserSegmentId(), notificarePreferenceOption
                );
            }
        }
        this.indexPosition = stateBundle.getInt(NotificareUserPreference.INDEX_POSITION_KEY);
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getPreferenceType() {
        return this.preferenceType;
    }

    public ArrayList<NotificareUserPreferenceOption> getPreferenceOptions() {
        return this.preferenceOptions;
    }

    public int getIndexPosition() {
        return this.indexPosition;
    }

    /**
     * Matches by segment id only, through the overload below.
     */
    public Boolean containsUserSegment(NotificareUserSegment userSegment) {
        return containsUserSegment(userSegment.getId());
    }

    /**
     * True only when some option is tied to exactly this segment id.
     */
    public Boolean containsUserSegment(String userSegmentId) {
        return this.preferenceOptionsBySegmentId.containsKey(userSegmentId);
    }

    /**
     * Unknown ids are ignored. Only the matching option changes; for example, on a "single" or
     * "choice" preference the other options keep their state.
     */
    public void selectSegment(String segmentId) {
        if (this.preferenceOptionsBySegmentId.containsKey(segmentId)) {
            this.preferenceOptionsBySegmentId.get(segmentId).setSelected(true);
        }
    }

    public void deselectSegment(String segmentId) {
        if (this.preferenceOptionsBySegmentId.containsKey(segmentId)) {
            this.preferenceOptionsBySegmentId.get(segmentId).setSelected(false);
        }
    }

    /**
     * Options are written in list order, each through its own toJSONObject, so the output order
     * matches the input order.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject data = new JSONObject();

        data.put("_id", this.getId());
        data.put("label", this.getLabel());
        data.put("preferenceType", this.getPreferenceType());
        JSONArray preferenceOptions = new JSONArray();
        for (NotificareUserPreferenceOption preferenceOption : this.getPreferenceOptions()) {
            preferenceOptions.put(preferenceOption.toJSONObject());
        }
        data.put("preferenceOptions", preferenceOptions);
        data.put("indexPosition", this.getIndexPosition());

        return data;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel outputData, int unused) {

        Bundle stateBundle = new Bundle();
        stateBundle.putString(NotificareUserPreference.ID_KEY, this.getId());
        stateBundle.putString(NotificareUserPreference.LABEL_KEY, this.getLabel());
        stateBundle.putString(NotificareUserPreference.PREFERENCE_TYPE_KEY, this.getPreferenceType());
        // The option list goes in as a Parcelable list, and the Parcel constructor rebuilds the
        // map from it.
        stateBundle.putParcelableArrayList(NotificareUserPreference.PREFERENCE_OPTIONS_KEY, this.getPreferenceOptions());
        stateBundle.putInt(NotificareUserPreference.INDEX_POSITION_KEY, this.getIndexPosition());

        outputData.writeBundle(stateBundle);

    }

    /**
     * Equality and hashCode use only the preference id, so two copies with different selections
     * compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NotificareUserPreference)) return false;

        NotificareUserPreference other = (NotificareUserPreference) o;
        return (this.id.equals(other.id));
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

}
