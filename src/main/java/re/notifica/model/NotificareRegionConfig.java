/*
 * Carries the optional proximity UUID from an API region-config object through its JSON and Parcel
 * forms. The JSON constructor and toJSONObject both use the "proximityUUID" key. writeToParcel and
 * the Parcel constructor, reached through CREATOR, use the Bundle key PROXIMITY_UUID_KEY instead.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificareRegionConfig implements Parcelable {

    private String proximityUUID;

    private static String PROXIMITY_UUID_KEY = "proximity_uuid";

    public static Parcelable.Creator<NotificareRegionConfig> CREATOR =
        new Parcelable.Creator<NotificareRegionConfig>() {
            public NotificareRegionConfig[] newArray(int size) {
                return new NotificareRegionConfig[size];
            }

            public NotificareRegionConfig createFromParcel(Parcel parcel) {
                return new NotificareRegionConfig(parcel);
            }
        };

    /*
     * The data model object is initialized
     * with a JSON object as defined in the
     * Notificare API
     *
     * @param regionConfigJson The Notificare API JSON object fragment that
     *                         describes a RegionConfig object
     */
    public NotificareRegionConfig(JSONObject regionConfigJson) throws JSONException {

        // optional proximity UUID
        if (regionConfigJson.isNull("proximityUUID")) {
            // A missing key and a JSON null both end here, leaving the UUID null.
            this.proximityUUID = null;
        } else {
            this.proximityUUID = regionConfigJson.getString("proximityUUID");
        }
    }

    /**
     * Bundle.getString returns null when the key is absent, matching the null a JSON config may
     * already carry.
     */
    public NotificareRegionConfig(Parcel stateData) {
        Bundle stateBundle = stateData.readBundle(NotificareRegionConfig.class.getClassLoader());
        this.proximityUUID = stateBundle.getString(NotificareRegionConfig.PROXIMITY_UUID_KEY);
    }

    public String getProximityUUID() {
        return this.proximityUUID;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject data = new JSONObject();

        // When the UUID is null, JSONObject.put removes the mapping, so the output has no
        // "proximityUUID" key; the JSON constructor reads that back as null.
        data.put("proximityUUID", this.getProximityUUID());

        return data;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel outputData, int unused) {

        Bundle stateBundle = new Bundle();
        stateBundle.putString(NotificareRegionConfig.PROXIMITY_UUID_KEY, this.getProximityUUID());
        outputData.writeBundle(stateBundle);

    }

}
