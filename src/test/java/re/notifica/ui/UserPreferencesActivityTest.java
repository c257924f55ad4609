/*
 * Tests device registration and the user preferences screen through Robolectric, using the api and
 * receiver fields and the await helper that LaunchedTestCase provides. Each test first registers
 * "device-1" and waits for onRegistrationFinished, since both the tag calls and the screen act on
 * that device. Tag changes made on the screen are checked twice: against Notificare's local tags
 * and against the tags the api holds for the device.
 */
package re.notifica.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import re.notifica.LaunchedTestCase;
import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;

public class UserPreferencesActivityTest extends LaunchedTestCase {

    /**
     * Reads the tags stored for device-1 on the api side, not the library's copy; if device-1 was
     * never registered, get returns null and this throws.
     */
    private JSONArray tagsAtTheApi() throws Exception {
        return api.getDevices().get("device-1").getJSONArray("tags");
    }

    /**
     * Counts every onServicesError entry rather than looking up the latest one, so a test can wait
     * for the count to grow by exactly one; call[0] holds the callback name.
     */
    private int servicesErrors() {
        return (int) receiver.calls.stream().filter(call -> call[0].equals("onServicesError")).count();
    }

    @Test
    public void aRegistrationFinishesWithTheDeviceIdOrFailsWithTheApiError() {
        Notificare.shared().registerDevice("device-1");
        await(() -> receiver.last("onRegistrationFinished") != null);
        assertEquals("device-1", receiver.last("onRegistrationFinished")[1]);
        assertTrue(api.getDevices().containsKey("device-1"));

        // A wrong developmentApplicationSecret is expected to end the next registration in
        // onRegistrationError, with no device-2 stored at the api.
        Notificare.shared().getProperties().setProperty("developmentApplicationSecret", "wrong");
        Notificare.shared().registerDevice("device-2");
        await(() -> receiver.last("onRegistrationError") != null);
        assertNotNull(receiver.last("onRegistrationError")[1]);
        assertFalse(api.getDevices().containsKey("device-2"));
    }

    @Test
    public void theScreenShowsAndChangesTheDeviceTagsAndLocationUpdates() throws Exception {
        Notificare.shared().registerDevice("device-1");
        await(() -> receiver.last("onRegistrationFinished") != null);
        // A one-element array, because the anonymous callback can only capture effectively final
        // locals; onSuccess writes into it and await polls it.
        final boolean[] added = new boolean[1];
        Notificare.shared().addDeviceTags(List.of("news"), new NotificareCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                added[0] = result;
            }

            @Override
            public void onError(NotificareError error) {
                throw new AssertionError(error);
            }
        });
        await(() -> added[0]);
        // The tag, location updates and userPreferencesResource are all set before the activity is
        // built, because the checks right after setup expect the checkboxes to already show them.
        Notificare.shared().enableLocationUpdates();
        Notificare.shared().getProperties().setProperty("userPreferencesResource", "app_preferences");

        UserPreferencesActivity screen = Robolectric.buildActivity(UserPreferencesActivity.class).setup().get();
        CheckBoxPreference news = (CheckBoxPreference) screen.findPreference("pref_key_news");
        CheckBoxPreference sports = (CheckBoxPreference) screen.findPreference("pref_key_sports");
        CheckBoxPreference location = (CheckBoxPreference) screen.findPreference("pref_key_location_updates");
        assertTrue(news.isChecked());
        assertFalse(sports.isChecked());
        assertTrue(location.isChecked());

        // The test waits for the local tags to empty before checking sports, so the removal
        // finishes before the addition starts; the api must then hold exactly ["sports"].
        news.setChecked(false);
        await(() -> Notificare.shared().getDeviceTags().isEmpty());
        sports.setChecked(true);
        await(() -> Notificare.shared().getDeviceTags().contains("sports"));
        assertEquals("[\"sports\"]", tagsAtTheApi().toString());

        location.setChecked(false);
        await(() -> !Notificare.shared().isLocationUpdatesEnabled());
        // The baseline is taken after disabling, so only an error from re-enabling counts; the
        // test expects exactly one more onServicesError while location updates still end enabled.
        int errors = servicesErrors();
        location.setChecked(true);
        await(() -> servicesErrors() == errors + 1);
        assertTrue(Notificare.shared().isLocationUpdatesEnabled());
    }
}
