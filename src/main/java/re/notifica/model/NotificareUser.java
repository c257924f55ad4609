/*
 * Holds a user's id, name, optional access token and list of segment ids parsed from an API user
 * object, and converts it back to JSON or to a Parcel. addSegment and removeSegment change the
 * same list that getSegments hands out. toJSONObject and writeToParcel emit whatever that list
 * holds when they are called. The Parcel form uses the private *_KEY Bundle names, which the
 * Parcel constructor must read back unchanged.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificareUser implements Parcelable {

    private String userId;

    private String userName;

    private String accessToken;

    private ArrayList<String> segments;

    private static String USER_ID_KEY = "user_id";
    private static String USER_NAME_KEY = "user_name";
    private static String ACCESS_TOKEN_KEY = "access_token";
    private static String SEGMENTS_KEY = "segments";

    public static Parcelable.Creator<NotificareUser> CREATOR =
        new Parcelable.Creator<NotificareUser>() {
            public NotificareUser[] newArray(int size) {
                return new NotificareUser[size];
            }

            public NotificareUser createFromParcel(Parcel parcel) {
                return new NotificareUser(parcel);
            }
        };

    /*
     * The data model object is initialized
     * with a JSON object as defined in the
     * Notificare API
     *
     * @param userJson The Notificare API JSON object fragment that
     *                 describes an user object
     */
    public NotificareUser(JSONObject userJson) throws JSONException {

        // Only "userID" is checked here. A missing "userName" still throws from getString, while
        // "accessToken" and "segments" may be absent.
        if (userJson.isNull("userID")) {
            throw new JSONException("invalid user json value");
        }

        this.userId = userJson.getString("userID");
        this.userName = userJson.getString("userName");
        // Null when the key is missing.
        this.accessToken = userJson.optString("accessToken", null);

        // Add segments subscription
        this.segments = new ArrayList<String>();

        // optJSONArray returns null when "segments" is missing or is not an array, which leaves
        // the list empty rather than failing.
        JSONArray userSegmentsJSON = userJson.optJSONArray("segments");

        if (userSegmentsJSON != null) {
            for (int i = 0; i < userSegmentsJSON.length(); i++) {
                this.segments.add(userSegmentsJSON.optString(i));
            }
        }
    }

    public NotificareUser(Parcel stateData) {
        Bundle stateBundle = stateData.readBundle(NotificareUser.class.getClassLoader());

        this.userId = stateBundle.getString(NotificareUser.USER_ID_KEY);
        this.userName = stateBundle.getString(NotificareUser.USER_NAME_KEY);
        this.accessToken = stateBundle.getString(NotificareUser.ACCESS_TOKEN_KEY);
        // getStringArrayList returns null when the key is absent. writeToParcel always writes it,
        // so a list written by this class comes back.
        this.segments = stateBundle.getStringArrayList(NotificareUser.SEGMENTS_KEY);
    }

    public String getUserId() {
        return this.userId;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    /**
     * Returns the list itself, not a copy, so callers' changes alter this user.
     */
    public ArrayList<String> getSegments() {
        return this.segments;
    }

    /**
     * Skips ids already present. For example, with ["a"], addSegment("a") leaves ["a"] and
     * addSegment("b") gives ["a", "b"]. Duplicates that came in from JSON are kept.
     */
    public void addSegment(String segment) {
        if (this.segments.indexOf(segment) == -1) {
            this.segments.add(segment);
        }
    }

    public void removeSegment(String segment) {
        // List.remove(Object) drops only the first equal entry and does nothing when the id is
        // absent.
        this.segments.remove(segment);
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject data = new JSONObject();

        data.put("userID", this.getUserId());
        data.put("userName", this.getUserName());
        data.put("accessToken", this.getAccessToken());
        // The JSONArray is built from the list contents at this moment.
        data.put("segments", new JSONArray(getSegments()));

        return data;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel outputData, int unused) {

        Bundle stateBundle = new Bundle();
        stateBundle.putString(NotificareUser.USER_ID_KEY, this.getUserId());
        stateBundle.putString(NotificareUser.USER_NAME_KEY, this.getUserName());
        stateBundle.putString(NotificareUser.ACCESS_TOKEN_KEY, this.getAccessToken());
        stateBundle.putStringArrayList(NotificareUser.SEGMENTS_KEY, this.getSegments());

        outputData.writeBundle(stateBundle);

    }
}
