/*
 * Holds one region parsed from an API JSON object and converts it back to JSON or passes it
 * between Android components as a Parcel. The JSON constructor checks and fills the fields, and
 * toJSONObject writes them out under the same JSON keys. writeToParcel packs all six fields into a
 * Bundle under the private *_KEY names, and the Parcel constructor, reached through CREATOR, reads
 * them back by those names, so the two methods must change together. Equality and hashing use only
 * the region id.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificareRegion implements Parcelable {

    private String regionId;

    private String name;

    private NotificarePoint geometry;

    /**
     * Boxed, but both constructors always assign a number, so the unboxing by putDouble in
     * writeToParcel gets a value.
     */
    private Double distance;

    /**
     * Stays 0 when the JSON has no usable positive "major"; see the check in the JSON constructor.
     */
    private int major;

    private String timezone;

    /**
     * Bundle keys for the Parcel form only; they differ from the JSON keys, for example
     * "region_id" here versus "_id" in JSON.
     */
    private static String REGION_ID_KEY = "region_id";
    private static String NAME_KEY = "name";
    private static String GEOMETRY_KEY = "geometry";
    private static String DISTANCE_KEY = "distance";
    private static String MAJOR_KEY = "major";
    private static String TIMEZONE_KEY = "timezone";

    /**
     * Android calls this to rebuild regions, or arrays of them, from a Parcel; each instance goes
     * through the Parcel constructor.
     */
    public static Parcelable.Creator<NotificareRegion> CREATOR =
        new Parcelable.Creator<NotificareRegion>() {
            public NotificareRegion[] newArray(int size) {
                return new NotificareRegion[size];
            }

            public NotificareRegion createFromParcel(Parcel parcel) {
                return new NotificareRegion(parcel);
            }
        };

    /*
     * The data model object is initialized
     * with a JSON object as defined in the
     * Notificare API
     *
     * @param regionJson The Notificare API JSON object fragment that
     *                   describes a Region object
     */
    public NotificareRegion(JSONObject regionJson) throws JSONException {
        // isNull rejects both a missing key and a JSON null. Geometry and distance are not checked
        // here, but getJSONObject and getDouble throw JSONException when they are absent or of the
        // wrong type, so they are required as well.
        if (regionJson.isNull("_id") || regionJson.isNull("name")) {
            throw new JSONException("invalid region json values");
        }

        // required region id
        this.regionId = regionJson.getString("_id");

        // required name
        this.name = regionJson.getString("name");

        // required geometry
        JSONObject regionGeometry = regionJson.getJSONObject(NotificareRegion.GEOMETRY_KEY);
        this.geometry = new NotificarePoint(regionGeometry);

        // required distance
        this.distance = regionJson.getDouble("distance");

        // optional major
        int majorJson = regionJson.optInt("major");
        // optInt gives 0 for a missing or non-numeric value. For example, "major": 5 stores 5,
        // while 0, -3 or no key leaves the default 0.
        if (majorJson > 0) {
            this.major = majorJson;
        }

        // optional timezone
        this.timezone = regionJson.optString("timezone", "UTC");
    }

    public NotificareRegion(Parcel stateData) {
        // The class's own class loader is passed so the Bundle can unmarshal the nested Parcelable
        // geometry.
        Bundle stateBundle = stateData.readBundle(NotificareRegion.class.getClassLoader());
        this.regionId = stateBundle.getString(NotificareRegion.REGION_ID_KEY);
        this.name = stateBundle.getString(NotificareRegion.NAME_KEY);
        this.geometry = stateBundle.getParcelable(NotificareRegion.GEOMETRY_KEY);
        // Bundle.getDouble and getInt return 0 when the key is absent.
        this.distance = stateBundle.getDouble(NotificareRegion.DISTANCE_KEY);
        this.major = stateBundle.getInt(NotificareRegion.MAJOR_KEY);
        this.timezone = stateBundle.getString(NotificareRegion.TIMEZONE_KEY);
    }

    public String getRegionId() {
        return this.regionId;
    }

    public String getName() {
        return this.name;
    }

    public NotificarePoint getGeometry() {
        return this.geometry;
    }

    public Double getDistance() {
        return this.distance;
    }

    public int getMajor() {
        return this.major;
    }

    public String getTimezone() {
        return this.timezone;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes the keys the JSON constructor reads. getGeometry() must be non-null here or
     * toJSONObject() is called on null.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject data = new JSONObject();

        data.put("_id", this.getRegionId());
        data.put("name", this.getName());
        data.put("geometry", this.getGeometry().toJSONObject());
        data.put("distance", this.getDistance());
        data.put("major", this.getMajor());
        data.put("timezone", this.getTimezone());

        return data;
    }

    /**
     * The flags argument is ignored. The whole state travels as one Bundle, which the Parcel
     * constructor reads back with readBundle.
     */
    public void writeToParcel(Parcel outputData, int unused) {

        Bundle stateBundle = new Bundle();
        stateBundle.putString(NotificareRegion.REGION_ID_KEY, this.getRegionId());
        stateBundle.putString(NotificareRegion.NAME_KEY, this.getName());
        stateBundle.putParcelable(NotificareRegion.GEOMETRY_KEY, this.getGeometry());
        stateBundle.putDouble(NotificareRegion.DISTANCE_KEY, this.getDistance());
        stateBundle.putInt(NotificareRegion.MAJOR_KEY, this.getMajor());
        stateBundle.putString(NotificareRegion.TIMEZONE_KEY, this.getTimezone());

        outputData.writeBundle(stateBundle);

    }

    /**
     * Two regions are equal when their ids match, whatever their other fields hold; hashCode uses
     * the same id so the two stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NotificareRegion)) return false;

        NotificareRegion other = (NotificareRegion) o;
        return (this.regionId.equals(other.regionId));
    }

    @Override
    public int hashCode() {
        return this.regionId.hashCode();
    }

}
