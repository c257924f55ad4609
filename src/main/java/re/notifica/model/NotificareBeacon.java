package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.altbeacon.beacon.Beacon;
import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.NotificareError;

/**
 * This class is a holder of a Beacon to be used in Notificare. You can save instances of
 * {@link NotificareBeacon} as state "instance state".
 */
public class NotificareBeacon implements Parcelable {

    private static String BEACON_ID_KEY = "beacon_id";
    private static String NAME_KEY = "name";
    private static String NOTIFICATION_KEY = "notification";
    private static String REGION_KEY = "region_id";
    private static String MAJOR_KEY = "major";
    private static String MINOR_KEY = "minor";
    private static String PROXIMITY_KEY = "proximity";
    private static String TIMEZONE_KEY = "timezone";
    private static String TRIGGERS_KEY = "triggers";
    private static String BATTERY_LEVEL_KEY = "battery_level";
    private static String PURPOSE_KEY = "purpose";
    private static String LOCATION_KEY = "location";
    private static String BEACON_DATA_KEY = "beacon_data";

    /**
     * Proximity constant for unknown beacon proximity. Returned by the {@link #getCurrentProximity()}
     * method.
     */
    public static int PROXIMITY_UNKNOWN = 0;

    /**
     * Proximity constant for beacons nearby. Returned by the {@link #getCurrentProximity()}
     * method.
     */
    public static int PROXIMITY_IMMEDIATE = 1;

    /**
     * Proximity constant for beacons near, but farther away than {@link #PROXIMITY_IMMEDIATE}.
     * Returned by the {@link #getCurrentProximity()}
     * method.
     */
    public static int PROXIMITY_NEAR = 2;

    /**
     * Proximity constant for beacons far from the actual device position. Returned by the {@link #getCurrentProximity()}
     * method.
     */
    public static int PROXIMITY_FAR = 3;

    /**
     * Distance cut-offs used by getCurrentProximity, in the same unit as Beacon.getDistance().
     */
    private static double PROXIMITY_NEAR_DISTANCE = 0.2;
    private static double PROXIMITY_FAR_DISTANCE = 2;

    private String beaconId;

    private String name;

    /**
     * Contains the ID of the notification associated with this beacon.
     */
    private String notificationId;

    private NotificareNotification notification;

    /**
     * Contains the {@link NotificareRegion} region ID
     */
    private String regionId;

    private NotificareRegion region;

    /**
     * Contains the beacon major number.
     */
    private int major;

    /**
     * Contains the beacon minor number.
     */
    private int minor;

    /**
     * Contains the type of the beacon proximity.
     */
    private String proximity;

    /**
     * Contains the timezone of the beacon (in TimeZone ID format)
     *
     * @see java.util.TimeZone
     */
    private String timezone;

    /**
     * Indicates if this beacon has triggers
     */
    private Boolean triggers;

    /**
     * Contains the battery level of this beacon
     */
    private double batteryLevel;

    /**
     * Contains a description of the beacon.
     */
    private String purpose;

    /**
     * Holds the location of the beacon.
     */
    private NotificarePoint location;

    /**
     * The android-beacon-library Beacon instance. So you can query the current Distance, Rssi and
     * Proximity and display it.
     */
    private Beacon beaconData;


    /**
     * Initializes the NotificareBeacon class with the specifed JSON.
     *
     * @param beaconObject the input JSON used to initialize the instance fields of this class.
     */
    public NotificareBeacon(JSONObject beaconObject) throws JSONException {
        // Only _id and name are checked up front. isNull is true for both a missing key and JSON
        // null, so either case rejects the whole beacon.
        if (beaconObject.isNull("_id") || beaconObject.isNull("name")) {
            throw new JSONException("invalid beacon json value");
        }
        this.beaconId = beaconObject.getString("_id");
        this.name = beaconObject.getString("name");
        // "notification" may be an embedded object or a bare ID string. When it is an object, the
        // ID is read from it so notificationId and notification always agree. When the key is
        // absent, optString yields "".
        JSONObject json = beaconObject.optJSONObject("notification");
        if (json != null) {
            this.notification = new NotificareNotification(json);
            this.notificationId = this.notification.getNotificationId();
        } else {
            this.notificationId = beaconObject.optString("notification");
        }
        // "region" follows the same object-or-ID rule as "notification".
        json = beaconObject.optJSONObject("region");
        if (json != null) {
            this.region = new NotificareRegion(json);
            this.regionId = this.region.getRegionId();
        } else {
            this.regionId = beaconObject.optString("region");
        }
        // major and minor are also required. getInt throws JSONException when a key is missing or
        // not numeric.
        this.major = beaconObject.getInt("major");
        this.minor = beaconObject.getInt("minor");
        // Absent keys fall back to these values: proximity "immediate", timezone "UTC" and
        // triggers false. batteryLevel becomes NaN and purpose becomes "".
        this.proximity = beaconObject.optString("proximity", "immediate");
        this.timezone = beaconObject.optString("timezone", "UTC");
        this.triggers = beaconObject.optBoolean("triggers", false);
        this.batteryLevel = beaconObject.optDouble("batteryLevel");
        this.purpose = beaconObject.optString("purpose");
        // A location that fails to parse is dropped instead of rejecting the beacon, so location
        // stays null. beaconData is never filled from JSON; only setBeaconData or a parcel sets
        // it.
        json = beaconObject.optJSONObject("location");
        if (json != null) {
            try {
                this.location = new NotificarePoint(json);
            } catch (JSONException e) {
                this.location = null;
            }
        }
    }

    /**
     * Initializes the NotificareBeacon class with the specifed android Parcel. Used to
     * save NotificareBeacon instance on "instance state"
     *
     * @param in the android parcel
     * @see NotificareBeacon
     */
    public NotificareBeacon(Parcel in) {
        // Reads the single Bundle written by writeToParcel, so fields are looked up by key and
        // their order does not matter. The class loader lets the nested Parcelables be
        // unmarshalled.
        Bundle bundle = in.readBundle(NotificareBeacon.class.getClassLoader());

        this.beaconId = bundle.getString(BEACON_ID_KEY);
        this.name = bundle.getString(NAME_KEY);
        // The same key holds either a Parcelable or an ID string, depending on what writeToParcel
        // stored. Bundle returns null for a key of another type, so null here means the ID string
        // was stored.
        this.notification = bundle.getParcelable(NOTIFICATION_KEY);
        if (this.notification == null) {
            this.notificationId = bundle.getString(NOTIFICATION_KEY);
        } else {
            this.notificationId = this.notification.getNotificationId();
        }
        this.region = bundle.getParcelable(REGION_KEY);
        if (this.region == null) {
            this.regionId = bundle.getString(REGION_KEY);
        } else {
            this.regionId = this.region.getRegionId();
        }
        this.major = bundle.getInt(MAJOR_KEY);
        this.minor = bundle.getInt(MINOR_KEY);
        this.proximity = bundle.getString(PROXIMITY_KEY);
        this.timezone = bundle.getString(TIMEZONE_KEY);
        // A missing key yields false, matching the JSON default.
        this.triggers = bundle.getBoolean(TRIGGERS_KEY);
        this.batteryLevel = bundle.getDouble(BATTERY_LEVEL_KEY);
        this.purpose = bundle.getString(PURPOSE_KEY);
        this.location = bundle.getParcelable(LOCATION_KEY);
        this.beaconData = bundle.getParcelable(BEACON_DATA_KEY);
    }

    /**
     * Gets the beacon's id.
     *
     * @return a string containing the beacon's id.
     */
    public String getBeaconId() {
        return this.beaconId;
    }

    /**
     * Gets the beacon's name.
     *
     * @return a string containing the beacon's name.
     */
    public String getName() {
        return this.name;
    }

    /**
     * Gets the beacon's associated Notification ID.
     *
     * @return a string containing the beacon's associated Notification ID.
     */
    public String getNotificationId() {
        return this.notificationId;
    }

    /**
     * Gets the beacon's associated Notification. Returns null if the notification has not been set.
     *
     * @return a {@link NotificareNotification} or null if it is not set.
     */
    public NotificareNotification getNotification() {
        return this.notification;
    }

    /**
     * Gets the beacon's associated Region ID.
     *
     * @return a string containing the beacon's associated Region ID.
     */
    public String getRegionId() {
        return this.regionId;
    }

    /**
     * Gets the beacon's associated Region. Returns null if the region has not been set.
     *
     * @return a {@link NotificareRegion} or null if the region is not set
     */
    public NotificareRegion getRegion() {
        return this.region;
    }

    /**
     * Gets the major number associated with the beacon.
     *
     * @return an integer containing the major number associated with the device.
     */
    public int getMajor() {
        return this.major;
    }

    /**
     * Gets the minor number associated with the beacon.
     *
     * @return an integer containing the minor number associated with the device.
     */
    public int getMinor() {
        return this.minor;
    }

    /**
     * Gets the proximity associated with the current beacon.
     *
     * @return a string containing the proximity associated with the beacon.
     */
    public String getProximity() {
        return this.proximity;
    }

    /**
     * Gets the timezone associated with the beacon. The timezone is in the TimeZone ID format.
     *
     * @return a string containing the timezone ID (see {@link java.util.TimeZone}) associated with the beacon.
     */
    public String getTimezone() {
        return this.timezone;
    }

    /**
     * Indicates if this beacon has triggers.
     *
     * @return true if this beacon has triggers.
     */
    public Boolean getTriggers() {
        return this.triggers;
    }

    /**
     * Gets the battery level of this beacon.
     *
     * @return the battery level.
     */
    public double getBatteryLevel() {
        return this.batteryLevel;
    }

    /**
     * Gets the purpose of this beacon.
     *
     * @return a string describing the beacon.
     */
    public String getPurpose() {
        return this.purpose;
    }

    /**
     * Gets the location of the beacon. Can return null if the location is not set.
     *
     * @return a {@link NotificarePoint} object that holds the beacon location coordinate.
     */
    public NotificarePoint getLocation() {
        return this.location;
    }

    /**
     * Sets the beacon notification. Can throw a {@link NotificareError} if the supplied notification
     * has a different id than the one associated with this beacon.
     *
     * @param notification the notification to be associated with this beacon.
     * @throws NotificareError if the notification id does not match
     */
    public void populateNotification(NotificareNotification notification) throws NotificareError {
        // Only a notification whose ID equals the stored notificationId is accepted. On a mismatch
        // the current notification is left unchanged.
        if (!notification.getNotificationId().equals(this.notificationId)) {
            throw new NotificareError("incorrect notificationId");
        }
        this.notification = notification;
    }

    /**
     * Sets the beacon region. Can throw a {@link NotificareError} if the supplied region
     * has a different id than the one associated with this beacon.
     *
     * @param region the region to be associated with this beacon.
     * @throws NotificareError if the region id does not match
     */
    public void populateRegion(NotificareRegion region) throws NotificareError {
        // Only a region whose ID equals the stored regionId is accepted. On a mismatch the current
        // region is left unchanged.
        if (!region.getRegionId().equals(this.regionId)) {
            throw new NotificareError("incorrect regionId");
        }
        this.region = region;
    }

    /**
     * Get the android-beacon-library Beacon instance. So you can query the current Distance, Rssi and
     * Proximity and display it.
     *
     * @return the android-beacon-library Beacon instance.
     */
    public Beacon getBeaconData() {
        return this.beaconData;
    }

    /**
     * Sets the android-beacon-library Beacon instance.
     *
     * @param beaconData the beacon instance.
     */
    public void setBeaconData(Beacon beaconData) {
        this.beaconData = beaconData;
    }

    /**
     * Gets the beacon actual distance
     *
     * @return a double containing the actual beacon distance or -1 if the data is null.
     */
    public double getCurrentDistance() {
        // Returns -1 when there is no ranging data. getCurrentProximity maps any non-positive
        // distance to PROXIMITY_UNKNOWN.
        return (this.getBeaconData() != null) ? this.getBeaconData().getDistance() : -1;
    }

    /**
     * Gets the beacon actual accuracy.
     *
     * @return a double containing the actual beacon accuracy, or -1 if the data is null.
     */
    public double getCurrentAccuracy() {
        return (this.getBeaconData() != null) ? this.getBeaconData().getDistance() : -1;
    }

    /**
     * Gets the beacon actual rssi value.
     *
     * @return a integer that holds the actual beacon rssi value. Or 0 if the data is null.
     */
    public int getCurrentRssi() {
        return (this.getBeaconData() != null) ? this.getBeaconData().getRssi() : 0;
    }

    /**
     * Gets the current beacon proximity. See the constants
     * {@link #PROXIMITY_FAR}, {@link #PROXIMITY_UNKNOWN}, {@link #PROXIMITY_NEAR}, {@link #PROXIMITY_IMMEDIATE}
     *
     * @return a integer containing the current beacon proximity.
     */
    public int getCurrentProximity() {
        // Buckets by distance: 0 or less is UNKNOWN, below 0.2 is IMMEDIATE, from 0.2 up to 2 is
        // NEAR, and 2 or more is FAR. For example, 1.5 gives NEAR and 2.0 gives FAR.
        return (getCurrentDistance() > 0) ?
                ((getCurrentDistance() < PROXIMITY_NEAR_DISTANCE) ? PROXIMITY_IMMEDIATE
                        : ((getCurrentDistance() < PROXIMITY_FAR_DISTANCE) ? PROXIMITY_NEAR
                        : PROXIMITY_FAR))
                : PROXIMITY_UNKNOWN;
    }

    /**
     * Converts the beacon into a JSON object
     *
     * @return the beacon as a JSON object
     * @throws JSONException
     */
    public JSONObject toJSONObject() throws JSONException {
        // Uses the same keys the JSON constructor reads. Notification and region are written as
        // full objects when loaded, otherwise as their ID strings. beaconData is never written,
        // location is omitted when null and batteryLevel when NaN.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("_id", this.getBeaconId());
        jsonObject.put("name", this.getName());
        if (this.getNotification() != null) {
            jsonObject.put("notification", this.getNotification().toJSONObject());
        } else {
            jsonObject.put("notification", this.getNotificationId());
        }
        if (this.getRegion() != null) {
            jsonObject.put("region", this.getRegion().toJSONObject());
        } else {
            jsonObject.put("region", this.getRegionId());
        }
        jsonObject.put("major", this.getMajor());
        jsonObject.put("minor", this.getMinor());
        jsonObject.put("proximity", this.getProximity());

        jsonObject.put("timezone", this.getTimezone());
        jsonObject.put("triggers", this.getTriggers());
        if (Double.compare(Double.NaN, this.getBatteryLevel()) != 0) {
            jsonObject.put("batteryLevel", this.getBatteryLevel());
        }
        jsonObject.put("purpose", this.getPurpose());

        if (this.getLocation() != null) {
            jsonObject.put("location", this.getLocation().toJSONObject());
        }

        return jsonObject;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Everything goes into one Bundle. Notification and region share a key that holds a
        // Parcelable when the object is loaded and the ID string otherwise; the Parcel constructor
        // tells them apart.
        Bundle bundle = new Bundle();

        bundle.putString(BEACON_ID_KEY, this.getBeaconId());
        bundle.putString(NAME_KEY, this.getName());
        if (this.getNotification() != null) {
            bundle.putParcelable(NOTIFICATION_KEY, this.getNotification());
        } else {
            bundle.putString(NOTIFICATION_KEY, this.getNotificationId());
        }
        if (this.getRegion() != null) {
            bundle.putParcelable(REGION_KEY, this.getRegion());
        } else {
            bundle.putString(REGION_KEY, this.getRegionId());
        }
        bundle.putInt(MAJOR_KEY, this.getMajor());
        bundle.putInt(MINOR_KEY, this.getMinor());
        bundle.putString(PROXIMITY_KEY, this.getProximity());
        bundle.putString(TIMEZONE_KEY, this.getTimezone());
        bundle.putBoolean(TRIGGERS_KEY, this.getTriggers());
        bundle.putDouble(BATTERY_LEVEL_KEY, this.getBatteryLevel());
        bundle.putString(PURPOSE_KEY, this.getPurpose());
        bundle.putParcelable(LOCATION_KEY, this.getLocation());
        bundle.putParcelable(BEACON_DATA_KEY, this.beaconData);

        dest.writeBundle(bundle);
    }

    /**
     * Android uses CREATOR to rebuild instances from a Parcel.
     */
    public static Parcelable.Creator<NotificareBeacon> CREATOR = new Parcelable.Creator<NotificareBeacon>() {
        public NotificareBeacon[] newArray(int size) {
            return new NotificareBeacon[size];
        }

        public NotificareBeacon createFromParcel(Parcel in) {
            return new NotificareBeacon(in);
        }
    };

    @Override
    public String toString() {
        return this.getName();
    }

    /**
     * Identity is beaconId alone, so ranging data, region and notification play no part. hashCode
     * uses the same field to stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NotificareBeacon)) return false;

        // We use the beacon ID to compare
        NotificareBeacon beacon = (NotificareBeacon) o;
        return this.beaconId.equals(beacon.beaconId);
    }

    @Override
    public int hashCode() {
        return this.beaconId.hashCode();
    }


}
