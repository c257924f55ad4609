/*
 * Round-trips the model classes through JSON and through an Android Parcel under Robolectric,
 * comparing the serialised JSON string before and after each trip. The fixtures use single-quoted
 * JSON, which org.json accepts, and nest the region inside the beacon to cover nested objects,
 * notification actions and content, and geometry. Further tests pin the UTC date handling of a
 * device, segment selection on user preferences, the mapping from distance to proximity on beacons
 * and the de-duplication rule of a beacon session.
 */
package re.notifica.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import org.altbeacon.beacon.Beacon;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    /**
     * Besides id and name, the region carries a Point geometry and the distance, major and
     * timezone fields, each of which must be written back for the string comparisons to hold.
     */
    private static final String REGION = "{'_id':'r1','name':'Office','geometry':{'type':'Point','coordinates':[4.9,52.3]},"
            + "'distance':150.5,'major':7,'timezone':'Europe/Amsterdam'}";

    /**
     * Embeds the whole REGION string as the beacon's region, plus a notification with one action
     * and one content item and the beacon's own location.
     */
    private static final String BEACON = "{'_id':'b1','name':'Door','region':" + REGION + ","
            + "'notification':{'_id':'n1','type':'re.notifica.notification.Alert','message':'Welcome',"
            + "'actions':[{'type':'re.notifica.action.Browser','label':'Open','target':'https://example.org'}],"
            + "'content':[{'type':'re.notifica.content.HTML','data':'<p>Hi</p>'}]},"
            + "'major':7,'minor':3,'proximity':'near','batteryLevel':0.8,'purpose':'entrance',"
            + "'location':{'type':'Point','coordinates':[4.91,52.31]}}";

    private static final String PREFERENCE = "{'_id':'p1','label':'Topics','preferenceType':'choice','indexPosition':2,"
            + "'preferenceOptions':[{'label':'News','userSegment':'s1','selected':true},{'label':'Sports','userSegment':'s2'}]}";

    /**
     * Writes the value, then rewinds to position 0 before reading; without the rewind the creator
     * would start reading at the end of the written data.
     */
    private static <T extends Parcelable> T parcelled(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void aRegionSurvivesJsonAndParcel() throws Exception {
        NotificareRegion region = new NotificareRegion(new JSONObject(REGION));
        String json = region.toJSONObject().toString();

        // The region's JSON must equal the input re-serialised, so parsing and writing neither
        // drop nor add fields.
        assertEquals(new JSONObject(REGION).toString(), json);
        assertEquals(json, new NotificareRegion(region.toJSONObject()).toJSONObject().toString());
        assertEquals(json, parcelled(region, NotificareRegion.CREATOR).toJSONObject().toString());
    }

    @Test
    public void aBeaconWithItsRegionNotificationAndLocationSurvivesJsonAndParcel() throws Exception {
        NotificareBeacon beacon = new NotificareBeacon(new JSONObject(BEACON));
        // Ranging data (distance 1.5, RSSI -70) is attached after parsing; the parcel is expected
        // to carry it too, as the RSSI check below shows.
        beacon.setBeaconData(new Beacon(1.5, -70));
        String json = beacon.toJSONObject().toString();

        NotificareBeacon read = new NotificareBeacon(beacon.toJSONObject());
        assertEquals(json, read.toJSONObject().toString());
        assertEquals("Office", read.getRegion().getName());
        assertEquals("[4.91,52.31]", read.getLocation().toJSONObject().getJSONArray("coordinates").toString());
        NotificareBeacon parcelled = parcelled(beacon, NotificareBeacon.CREATOR);
        assertEquals(json, parcelled.toJSONObject().toString());
        assertEquals(-70, parcelled.getCurrentRssi());
        assertEquals("https://example.org", parcelled.getNotification().getActions().get(0).getTarget());
        // A beacon built with no batteryLevel and no ranging data is expected to read back NaN as
        // its battery level, not 0.
        assertTrue(Double.isNaN(new NotificareBeacon(beacon(1, null).toJSONObject()).getBatteryLevel()));
    }

    @Test
    public void aDevicesLastActiveIsReadAndWrittenInUtc() throws Exception {
        NotificareDevice device = new NotificareDevice(new JSONObject("{'deviceID':'d1','osVersion':'15','appVersion':'1',"
                + "'sdkVersion':'1','deviceString':'x','lastActive':'2026-01-01T00:00:00.000Z'}"));
        // The epoch value must match the string's instant read as UTC, so the default time zone of
        // the test machine must not shift it.
        assertEquals(1767225600000L, device.getLastActive().getTime());
        // Writing back must reproduce the same Z-suffixed, millisecond-precision string.
        assertEquals("2026-01-01T00:00:00.000Z", device.toJSONObject().getString("lastActive"));
    }

    @Test
    public void aUserPreferenceSurvivesJsonAndParcelAndSelectsItsSegments() throws Exception {
        NotificareUserPreference preference = new NotificareUserPreference(new JSONObject(PREFERENCE));
        String json = preference.toJSONObject().toString();

        assertEquals(json, new NotificareUserPreference(preference.toJSONObject()).toJSONObject().toString());
        NotificareUserPreference parcelled = parcelled(preference, NotificareUserPreference.CREATOR);
        assertEquals(json, parcelled.toJSONObject().toString());
        // The first option has selected:true and the second has no selected key, so an absent key
        // is expected to read as unselected.
        assertTrue(parcelled.getPreferenceOptions().get(0).isSelected());
        assertFalse(parcelled.getPreferenceOptions().get(1).isSelected());

        // Selecting s2 and deselecting s1 act on the options through their userSegment values,
        // reversing how the two options were parsed.
        preference.selectSegment("s2");
        preference.deselectSegment("s1");
        assertFalse(preference.getPreferenceOptions().get(0).isSelected());
        assertTrue(preference.getPreferenceOptions().get(1).isSelected());
    }

    /**
     * Builds a minimal beacon with major 1; a null distance leaves it without ranging data, while
     * any other distance is attached with RSSI -60.
     */
    private static NotificareBeacon beacon(int minor, Double distance) throws Exception {
        NotificareBeacon beacon = new NotificareBeacon(new JSONObject().put("_id", "b" + minor).put("name", "B").put("major", 1).put("minor", minor));
        if (distance != null) {
            beacon.setBeaconData(new Beacon(distance, -60));
        }
        return beacon;
    }

    @Test
    public void aBeaconsProximityFollowsItsDistance() throws Exception {
        // No ranging data gives unknown, 0.1 gives immediate, 1.5 gives near and 2.0 gives far.
        assertEquals(NotificareBeacon.PROXIMITY_UNKNOWN, beacon(1, null).getCurrentProximity());
        assertEquals(NotificareBeacon.PROXIMITY_IMMEDIATE, beacon(1, 0.1).getCurrentProximity());
        assertEquals(NotificareBeacon.PROXIMITY_NEAR, beacon(1, 1.5).getCurrentProximity());
        assertEquals(NotificareBeacon.PROXIMITY_FAR, beacon(1, 2.0).getCurrentProximity());
    }

    @Test
    public void aBeaconSessionKeepsOneEntryPerMajorMinorAndProximity() throws Exception {
        // Adds minor 1 at 1.5, minor 2 at 1.5, minor 1 at 1.0, minor 1 at 3.0 and minor 1 at 1.5
        // again. For one entry per major, minor and proximity to give the expected 3, 1.0 must
        // fall in the near band with 1.5, 3.0 puts minor 1 in far, and the repeated 1.5 adds
        // nothing.
        NotificareBeaconSession session = new NotificareBeaconSession("r1", false);
        session.addBeacon(beacon(1, 1.5), null);
        session.addBeacon(beacon(2, 1.5), null);
        session.addBeacon(beacon(1, 1.0), null);
        session.addBeacon(beacon(1, 3.0), null);
        session.addBeacon(beacon(1, 1.5), null);

        assertEquals(3, session.toJSON().getJSONArray("beacons").length());
        // The session's region id is written out under the key fence.
        assertEquals("r1", session.toJSON().getString("fence"));
    }
}
