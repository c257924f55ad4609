/*
 * Carries a device record, mostly strings plus a time zone offset, coordinates, a country and a
 * last-active time, and converts it to and from JSON and Android Parcels. Coordinates use NaN to
 * mean unknown and lastActive uses null. The JSON writer and the parcel writer both leave those
 * fields out, and the parcel reader restores the same markers when they are absent. All dates go
 * through one shared UTC formatter, so lastActive text written by either path can be parsed by the
 * other.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is a holder of a NotificareDevice.
 * You can save instances of {@link NotificareDevice} as state "instance state".
 */
public class NotificareDevice implements Parcelable {

    /**
     * 'Z' is quoted as a literal, so no offset is parsed or written. Times are read and written in
     * the formatter's time zone, set to UTC below to match that 'Z'.
     */
    private static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    static {
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Bundle keys for the parcel form. They differ from the JSON keys, so a new field needs a key
     * in each form.
     */
    private static String DEVICE_ID_KEY = "device_id";
    private static String USER_ID_KEY = "user_id";
    private static String USER_NAME_KEY = "user_name";
    private static String OS_VERSION_KEY = "os_version";
    private static String APP_VERSION_KEY = "app_version";
    private static String SDK_VERSION_KEY = "sdk_version";
    private static String DEVICE_STRING_KEY = "device_string";
    private static String TIME_ZONE_OFFSET_KEY = "time_zone_offset";
    private static String LATITUDE_KEY = "latitude";
    private static String LONGITUDE_KEY = "longitude";
    private static String COUNTRY_KEY = "country";
    private static String LAST_ACTIVE_KEY = "last_active";

    private String deviceId;
    private String userId;
    private String userName;
    private String osVersion;
    private String appVersion;
    private String sdkVersion;
    private String deviceString;
    /**
     * Defaults to 0 in both readers when absent, so a missing offset reads the same as an offset
     * of 0.
     */
    private double timeZoneOffset;
    /**
     * NaN when unknown, here and in longitude; both writers skip NaN values.
     */
    private double latitude;
    private double longitude;
    private String country;
    /**
     * Null when unknown or when the source text could not be parsed.
     */
    private Date lastActive;

    public NotificareDevice(JSONObject deviceObject) throws JSONException {
        // isNull is true for a missing key as well as a JSON null, so each of these five keys must
        // be present and non-null; the optional fields below never throw.
        if (deviceObject.isNull("deviceID") || deviceObject.isNull("osVersion") || deviceObject.isNull("appVersion")
                || deviceObject.isNull("sdkVersion") || deviceObject.isNull("deviceString")) {
            throw new JSONException("invalid device json value");
        }
        this.deviceId = deviceObject.getString("deviceID");
        // optString with a null fallback leaves these fields null when missing instead of setting
        // an empty string.
        this.userId = deviceObject.optString("userID", null);
        this.userName = deviceObject.optString("userName", null);
        this.osVersion = deviceObject.getString("osVersion");
        this.appVersion = deviceObject.getString("appVersion");
        this.sdkVersion = deviceObject.getString("sdkVersion");
        this.deviceString = deviceObject.getString("deviceString");
        this.timeZoneOffset = deviceObject.optDouble("timeZoneOffset", 0);
        // optDouble returns NaN when the key is missing or not numeric, which marks the coordinate
        // as unknown.
        this.latitude = deviceObject.optDouble("latitude");
        this.longitude = deviceObject.optDouble("longitude");
        this.country = deviceObject.optString("country", null);

        try {
            // A missing lastActive gives an empty string, which parse rejects with a
            // ParseException, so absence and bad text both end as null.
            this.lastActive = dateFormatter.parse(deviceObject.optString("lastActive"));
        } catch (ParseException e) {
            this.lastActive = null;
        }
    }

    public NotificareDevice(Parcel in) {
        Bundle bundle = in.readBundle(NotificareDevice.class.getClassLoader());
        this.deviceId = bundle.getString(DEVICE_ID_KEY);
        this.userId = bundle.getString(USER_ID_KEY);
        this.userName = bundle.getString(USER_NAME_KEY);
        this.osVersion = bundle.getString(OS_VERSION_KEY);
        this.appVersion = bundle.getString(APP_VERSION_KEY);
        this.sdkVersion = bundle.getString(SDK_VERSION_KEY);
        this.deviceString = bundle.getString(DEVICE_STRING_KEY);
        // getDouble gives 0.0 when the key is absent, matching the JSON constructor's default.
        this.timeZoneOffset = bundle.getDouble(TIME_ZONE_OFFSET_KEY);
        // Coordinates are only written when known, so the NaN fallback restores the unknown
        // marker; without it getDouble would give 0.0, which is a real position.
        this.latitude = bundle.getDouble(LATITUDE_KEY, Double.NaN);
        this.longitude = bundle.getDouble(LONGITUDE_KEY, Double.NaN);
        this.country = bundle.getString(COUNTRY_KEY);
        // last active is only written when it is set
        String lastActiveString = bundle.getString(LAST_ACTIVE_KEY);
        try {
            // The null check is needed because parse takes text only; an absent value stays null
            // without an exception.
            this.lastActive = lastActiveString != null ? dateFormatter.parse(lastActiveString) : null;
        } catch (ParseException e) {
            this.lastActive = null;
        }
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getDeviceString() {
        return deviceString;
    }

    public void setDeviceString(String deviceString) {
        this.deviceString = deviceString;
    }

    public double getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public void setTimeZoneOffset(double timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    public double getLatitude() {
        return latitude;
    }

    /**
     * Setters store values as given with no checks; a NaN latitude or longitude set here is left
     * out of both serialised forms.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public Date getLastActive() {
        return lastActive;
    }

    public void setLastActive(Date lastActive) {
        this.lastActive = lastActive;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("deviceID", this.getDeviceId());
        // JSONObject.put with a null value removes the key, so a null userID, userName or country
        // is left out rather than written as JSON null.
        jsonObject.put("userID", this.getUserId());
        jsonObject.put("userName", this.getUserName());
        jsonObject.put("osVersion", this.getOsVersion());
        jsonObject.put("appVersion", this.getAppVersion());
        jsonObject.put("sdkVersion", this.getSdkVersion());
        jsonObject.put("deviceString", this.getDeviceString());
        jsonObject.put("timeZoneOffset", this.getTimeZoneOffset());
        // Double.compare treats NaN as equal to itself, unlike ==, so this skips unknown
        // coordinates; put would reject a NaN with a JSONException.
        if (Double.compare(Double.NaN, this.getLatitude()) != 0) {
            jsonObject.put("latitude", this.getLatitude());
        }
        if (Double.compare(Double.NaN, this.getLongitude()) != 0) {
            jsonObject.put("longitude", this.getLongitude());
        }
        jsonObject.put("country", this.getCountry());
        if (this.getLastActive() != null) {
            // Written in the same UTC format the JSON constructor parses, so the value keeps its
            // millisecond precision through a round trip.
            jsonObject.put("lastActive", dateFormatter.format(this.getLastActive()));
        }

        return jsonObject;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();

        bundle.putString(DEVICE_ID_KEY, this.getDeviceId());
        bundle.putString(USER_ID_KEY, this.getUserId());
        bundle.putString(USER_NAME_KEY, this.getUserName());
        bundle.putString(OS_VERSION_KEY, this.getOsVersion());
        bundle.putString(APP_VERSION_KEY, this.getAppVersion());
        bundle.putString(SDK_VERSION_KEY, this.getSdkVersion());
        bundle.putString(DEVICE_STRING_KEY, this.getDeviceString());
        // The offset is always written, so a parcelled device comes back with its offset even when
        // it is 0.
        bundle.putDouble(TIME_ZONE_OFFSET_KEY, this.getTimeZoneOffset());
        // Skipping NaN here pairs with the NaN fallback in the Parcel constructor, so an unknown
        // coordinate stays unknown.
        if (Double.compare(Double.NaN, this.getLatitude()) != 0) {
            bundle.putDouble(LATITUDE_KEY, this.getLatitude());
        }
        if (Double.compare(Double.NaN, this.getLongitude()) != 0) {
            bundle.putDouble(LONGITUDE_KEY, this.getLongitude());
        }
        bundle.putString(COUNTRY_KEY, this.getCountry());
        if (this.getLastActive() != null) {
            // Stored as formatted text rather than a number and read back through the same
            // formatter, so the key is absent exactly when lastActive is null.
            bundle.putString(LAST_ACTIVE_KEY, dateFormatter.format(this.getLastActive()));
        }

        dest.writeBundle(bundle);
    }

    public static Creator<NotificareDevice> CREATOR = new Creator<NotificareDevice>() {
        public NotificareDevice[] newArray(int size) {
            return new NotificareDevice[size];
        }

        public NotificareDevice createFromParcel(Parcel in) {
            return new NotificareDevice(in);
        }
    };

    @Override
    public String toString() {
        // Prints only the device ID, so two records with the same ID print alike.
        return this.getDeviceId();
    }
}
