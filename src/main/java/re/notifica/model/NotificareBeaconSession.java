/*
 * Records which beacons were seen, and how close, while the device was inside one region or
 * geofence, then serialises the visit for reporting. Each addBeacon call takes a snapshot of the
 * beacon's current proximity, the given location and the time, and appends it unless it counts as
 * a repeat. The alwaysLogBeacons flag given at construction chooses the repeat rule. toJSON closes
 * the session if end was not called, then writes the fence id, start, end, length and the logged
 * entries.
 */
package re.notifica.model;

import android.location.Location;

import com.google.android.gms.location.Geofence;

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
 * Holds a beacon session for a region, with the beacons seen during it
 */
public class NotificareBeaconSession {
    private static final String TAG = "BeaconSession";

    /**
     * One logged sighting. Proximity is fixed when the sighting is built, from
     * getCurrentProximity, so it is PROXIMITY_UNKNOWN (0) when the beacon has no beaconData.
     */
    private class BeaconLocation {

        private NotificareBeacon beacon;
        private int proximity;
        private Location location;
        private Date timestamp;

        public BeaconLocation(NotificareBeacon beacon, Location location) {
            this.beacon = beacon;
            this.proximity = beacon.getCurrentProximity();
            this.location = location;
            this.timestamp = new Date();
        }

        /**
         * Two sightings are equal when major, minor and proximity match. Location and timestamp
         * are ignored, so the same beacon at the same proximity counts as a repeat in addBeacon
         * even from another place or time.
         */
        @Override
        public boolean equals(Object o) {
            if (o.getClass() != this.getClass()) {
                return false;
            }

            BeaconLocation other = (BeaconLocation) o;
            return other.beacon != null && this.beacon != null
                    && other.proximity == this.proximity
                    && other.beacon.getMajor() == this.beacon.getMajor()
                    && other.beacon.getMinor() == this.beacon.getMinor();
        }

        /**
         * Mixes the same three fields that equals compares, so equal entries hash alike; proximity
         * 2, major 1 and minor 5 give 37 * (37 * 2 + 1) + 5 = 2780.
         */
        @Override
        public int hashCode() {
            int result = this.proximity;

            if (this.beacon != null) {
                result = 37 * result + this.beacon.getMajor();
                result = 37 * result + this.beacon.getMinor();
            }

            return result;
        }

        public JSONObject toJSON() throws JSONException {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("major", this.beacon.getMajor());
            jsonObject.put("minor", this.beacon.getMinor());
            jsonObject.put("proximity", this.proximity);
            if (this.location != null) {
                JSONObject location = new JSONObject();

                location.put("latitude", this.location.getLatitude());
                location.put("longitude", this.location.getLongitude());
                jsonObject.put("location", location);
            }

            jsonObject.put("timestamp", dateFormatter.format(this.timestamp));

            return jsonObject;
        }
    }

    /**
     * Shared by all sessions; Z writes the numeric offset of the default time zone, such as +0100.
     */
    private static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

    private String regionId;
    private Date start;
    private Date end;
    private List<BeaconLocation> beaconLocations;
    private boolean alwaysLogBeacons = false;

    public NotificareBeaconSession(String geofenceId, boolean alwaysLogBeacons) {
        this.regionId = geofenceId;
        this.start = new Date();
        this.beaconLocations = new ArrayList<BeaconLocation>();
        this.alwaysLogBeacons = alwaysLogBeacons;
    }

    public NotificareBeaconSession(NotificareRegion region, boolean alwaysLogBeacons) {
        this(region.getRegionId(), alwaysLogBeacons);
    }

    public NotificareBeaconSession(Geofence geofence, boolean alwaysLogBeacons) {
        this(geofence.getRequestId(), alwaysLogBeacons);
    }

    public void end() {
        this.end = new Date();
    }

    public void addBeacon(NotificareBeacon beacon, Location location) {
        BeaconLocation beaconLocation = new BeaconLocation(beacon, location);
        // With alwaysLogBeacons only the last entry is compared, so a beacon going near, near,
        // far, near is logged as near, far, near; otherwise the whole list is searched and the
        // same run logs only near, far.
        if (this.alwaysLogBeacons) {
            // Only add it if it differs from the last logged element, to avoid consecutive duplicates.
            if (this.beaconLocations.isEmpty() ||
                    !this.beaconLocations.get(this.beaconLocations.size() - 1).equals(beaconLocation)) {
                this.beaconLocations.add(new BeaconLocation(beacon, location));
            }
        } else {
            if (!this.beaconLocations.contains(beaconLocation)) {
                this.beaconLocations.add(new BeaconLocation(beacon, location));
            }
        }
    }

    public JSONObject toJSON() {
        // The first serialisation closes the session if end() was not called; a later end() call
        // still replaces this time.
        if (this.end == null) {
            this.end = new Date();
        }

        JSONObject jsonObject = new JSONObject();
        JSONArray beacons = new JSONArray();

        try {
            for (BeaconLocation location : beaconLocations) {
                beacons.put(location.toJSON());
            }

            jsonObject.put("fence", this.regionId);
            jsonObject.put("start", dateFormatter.format(this.start));
            jsonObject.put("end", dateFormatter.format(this.end));
            // Session length in seconds with millisecond precision, so 90500 ms gives 90.5.
            jsonObject.put("length", (end.getTime() - start.getTime()) / 1000.0);
            jsonObject.put("beacons", beacons);
        } catch (JSONException e) {
            Log.e(TAG, "unable to convert location to JSON");
        }

        return jsonObject;
    }
}
