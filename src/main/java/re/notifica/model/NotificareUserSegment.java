/*
 * Describes a user segment from the API by id, name and description. The JSON constructor requires
 * id and name and turns a missing description into an empty string. toJSONObject writes the same
 * three JSON keys, while the Parcel form uses a Bundle under the private *_KEY names. Equality and
 * hashing use only the id, the value NotificareUserPreference.containsUserSegment looks up among
 * its options.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificareUserSegment implements Parcelable {

    /**
     * Matched against the "userSegment" value of preference options.
     */
    private String id;

    private String name;

    private String description;

    /**
     * Bundle keys for the Parcel form. writeToParcel and the Parcel constructor must use the same
     * ones.
     */
    private static String ID_KEY = "id";
    private static String NAME_KEY = "name";
    private static String DESCRIPTION_KEY = "description";

    /**
     * Android rebuilds segments, or arrays of them, from a Parcel through this, using the Parcel
     * constructor.
     */
    public static Parcelable.Creator<NotificareUserSegment> CREATOR =
        new Parcelable.Creator<NotificareUserSegment>() {
            public NotificareUserSegment[] newArray(int size) {
                return new NotificareUserSegment[size];
            }

            public NotificareUserSegment createFromParcel(Parcel parcel) {
                return new NotificareUserSegment(parcel);
            }
        };

    /**
     * The data model object is initialized
     * with a JSON object as defined in the
     * Notificare API
     *
     * @param segmentJson The Notificare API JSON object fragment that
     *                    describes a Segment object
     */
    public NotificareUserSegment(JSONObject segmentJson) throws JSONException {

        // Required values
        if (segmentJson.isNull("_id") || segmentJson.isNull("name")) {
            // "_id" and "name" must be present and non-null. "description" is optional and becomes
            // "" when missing or null.
            throw new JSONException("invalid user segment json value");
        }

        // ID
        this.id = segmentJson.getString("_id");

        // Name
        this.name = segmentJson.getString("name");

        // Description
        this.description = segmentJson.isNull("description") ? "" : segmentJson.getString("description");
    }

    /**
     * Bundle.getString returns null for any absent key, so, unlike the JSON path, description is
     * not forced to "" here.
     */
    public NotificareUserSegment(Parcel stateData) {
        Bundle stateBundle = stateData.readBundle(NotificareUserSegment.class.getClassLoader());
        this.id = stateBundle.getString(NotificareUserSegment.ID_KEY);
        this.name = stateBundle.getString(NotificareUserSegment.NAME_KEY);
        this.description = stateBundle.getString(NotificareUserSegment.DESCRIPTION_KEY);
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject data = new JSONObject();

        data.put("_id", this.getId());
        data.put("name", this.getName());
        // A segment parsed without a description writes "description": "" instead of leaving the
        // key out.
        data.put("description", this.getDescription());

        return data;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel outputData, int unused) {

        Bundle stateBundle = new Bundle();
        stateBundle.putString(NotificareUserSegment.ID_KEY, this.getId());
        stateBundle.putString(NotificareUserSegment.NAME_KEY, this.getName());
        stateBundle.putString(NotificareUserSegment.DESCRIPTION_KEY, this.getDescription());

        outputData.writeBundle(stateBundle);

    }

    /**
     * Two segments are equal when their ids match; name and description are ignored, and hashCode
     * uses the same id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NotificareUserSegment)) return false;

        NotificareUserSegment other = (NotificareUserSegment) o;
        return (this.id.equals(other.id));
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }
}
