/*
 * Keeps one latitude and longitude pair, read from and written back to GeoJSON, and carried as a
 * Parcelable through a bundle under the two private keys.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A GeoJSON point, as the API gives a region's geometry and a beacon's location: coordinates are
 * longitude first, then latitude.
 */
public class NotificarePoint implements Parcelable {

    private static String LATITUDE_KEY = "latitude";
    private static String LONGITUDE_KEY = "longitude";

    private double latitude;
    private double longitude;

    public NotificarePoint(JSONObject pointJson) throws JSONException {
        // For coordinates [-9.14, 38.72] this gives longitude -9.14 and latitude 38.72. An array
        // with fewer than two entries makes getDouble throw.
        JSONArray coordinates = pointJson.getJSONArray("coordinates");
        this.longitude = coordinates.getDouble(0);
        this.latitude = coordinates.getDouble(1);
    }

    public NotificarePoint(Parcel stateData) {
        Bundle stateBundle = stateData.readBundle(NotificarePoint.class.getClassLoader());
        // A key missing from the bundle reads as 0.0.
        this.latitude = stateBundle.getDouble(NotificarePoint.LATITUDE_KEY);
        this.longitude = stateBundle.getDouble(NotificarePoint.LONGITUDE_KEY);
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("type", "Point");
        // The pair is written in the same longitude-then-latitude order the constructor reads, so
        // the output parses back to the same point.
        data.put("coordinates", new JSONArray().put(this.longitude).put(this.latitude));
        return data;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Both values are put under their keys, so the Parcel constructor finds them regardless of
     * order.
     */
    public void writeToParcel(Parcel outputData, int unused) {
        Bundle stateBundle = new Bundle();
        stateBundle.putDouble(NotificarePoint.LATITUDE_KEY, this.latitude);
        stateBundle.putDouble(NotificarePoint.LONGITUDE_KEY, this.longitude);
        outputData.writeBundle(stateBundle);
    }

    public static Parcelable.Creator<NotificarePoint> CREATOR =
        new Parcelable.Creator<NotificarePoint>() {
            public NotificarePoint[] newArray(int size) {
                return new NotificarePoint[size];
            }

            public NotificarePoint createFromParcel(Parcel parcel) {
                return new NotificarePoint(parcel);
            }
        };
}
