package re.notifica.model;

import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.util.Log;

/**
 * This class collects all the location data
 * detected by Notificare for a "visit" to
 * the region.
 */
public class NotificareRegionSession {

    private final static String TAG = "RegionSession";

    private String regionId;

    private Date start;

    private Date end;

    private List<Location> locations;

    /**
     * One formatter is shared by all sessions. The pattern keeps milliseconds and a numeric zone
     * offset such as +0100.
     */
    private static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

    public NotificareRegionSession(NotificareRegion region) {
        this(region.getRegionId());
    }

    public NotificareRegionSession(String region) {

        this.regionId = region;
        // The session starts when it is constructed, not when the first location arrives.
        this.start = new Date();
        this.locations = new ArrayList<Location>();
    }

    /**
     * Ends the session, recording the end time
     */
    public void end() {
        this.end = new Date();
    }

    /**
     * Add user location detected by Notificare
     * @param location The user's location
     */
    public void addLocation(Location location) {
        // Null locations are dropped, so toJSON never has to check for them.
        if (location != null) {
            this.locations.add(location);
        }
    }

    /**
     * Converts the region session and all
     * location data associated to JSON;
     * ends the session if it has not ended yet
     */
    public JSONObject toJSON() {

        // Serializing closes an open session. A later end() call overwrites this end time.
        if (this.end == null) {
            end = new Date();
        }

        JSONObject data = new JSONObject();
        JSONArray locationData = new JSONArray();

        try {

            for (Location location : this.locations) {
                locationData.put(locationToJSON(location));
            }

            data.put("region", this.regionId);
            data.put("start", NotificareRegionSession.dateFormatter.format(this.start));
            data.put("end", NotificareRegionSession.dateFormatter.format(this.end));
            // The length is in seconds with a fraction, e.g. 2500 ms gives 2.5.
            data.put("length", ((double) (end.getTime() - start.getTime()) / 1000));
            data.put("locations", locationData);

        } catch (JSONException e) {
            // On failure the partly filled object is still returned rather than an exception.
            Log.e(NotificareRegionSession.TAG, "unable to convert location to JSON");
        }

        return data;
    }

    /**
     * This converts the Location object to relative
     * JSON representation that match the data structure
     * required by Notificare
     * The timestamp is formatted as set in SimpleDateFormat
     *
     * @param location The user location
     */
    private JSONObject locationToJSON(Location location) throws JSONException {

        JSONObject data = new JSONObject();

        data.put("latitude", location.getLatitude());
        data.put("longitude", location.getLongitude());
        data.put("altitude", location.getAltitude());
        // The JSON names differ from the Location getters: bearing goes to "course" and accuracy
        // to "horizontalAccuracy".
        data.put("course", location.getBearing());
        data.put("horizontalAccuracy", location.getAccuracy());
        data.put("speed", location.getSpeed());
        data.put("timestamp", NotificareRegionSession.dateFormatter.format(new Date(location.getTime())));

        return data;
    }
}
