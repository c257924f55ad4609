/*
 * Shows a preference screen that mirrors the device's Notificare state and pushes each user change
 * back to it. onCreate wipes the shared preferences and rewrites them from the current
 * location-updates flag and device tags. It then adds the app's optional preference XML and the
 * built-in one. While resumed, the activity opens an event-logger session and listens for
 * preference changes; onPause ends the session and drops the listener. A changed key either
 * toggles location updates or, for any other pref_key_ key, adds or removes the matching device
 * tag.
 */
package re.notifica.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import java.util.ArrayList;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.R;
import re.notifica.util.Log;

/**
 * Activity that displays a basic preferences page.
 */
public class UserPreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = UserPreferencesActivity.class.getSimpleName();
        
    
    /*
     * @see android.preference.PreferenceActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clear out upon creation.
        SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
        // Clearing first means no value from an earlier visit survives; only the current
        // Notificare state is written back.
        editor.clear();

        // Initialize values.
        editor.putBoolean("pref_key_location_updates", Notificare.shared().isLocationUpdatesEnabled());
        for (String tag : Notificare.shared().getDeviceTags()) {
            // Only tags the device has are written, each as true, so a tag missing here falls back
            // to its preference's default. For the tag "news" the key is pref_key_news.
            editor.putBoolean("pref_key_" + tag, Boolean.TRUE);
        }
        // Committed before the preference XML is added below, so its checkboxes read these values.
        editor.commit();
        
        // Zero means the app set no preference resource of its own, so only the built-in screen is
        // added.
        if (Notificare.shared().getUserPreferencesResource() != 0) {
            addPreferencesFromResource(Notificare.shared().getUserPreferencesResource());
        }
        addPreferencesFromResource(R.xml.notificare_preferences);
    }

    /*
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        Notificare.shared().getEventLogger().logStartSession();

        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
    
    /*
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();

        Notificare.shared().getEventLogger().logEndSession();
        
        // This matches the registration in onResume, so changes are acted on only while the
        // activity is in the foreground.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /*
     * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences, java.lang.String)
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
        Log.d(TAG, "preferences changed for " + key);
        
        // The location key is tested first because it also starts with pref_key_ and would
        // otherwise be handled as a tag.
        if (key.equals("pref_key_location_updates")) {
            if (sharedPreferences.getBoolean(key, false) == true) {
                Notificare.shared().enableLocationUpdates();
            } else {
                Notificare.shared().disableLocationUpdates();
            }
        } else if (key.startsWith("pref_key_")) {
            // 9 is the length of "pref_key_", so "pref_key_news" yields the tag "news".
            final String tag = key.substring(9);
            
            if (sharedPreferences.getBoolean(key, false) == true) {
                ArrayList<String> tags = new ArrayList<String>(1);
                tags.add(tag);
                
                // The result arrives through the callback and a failure is only logged, so the
                // checkbox keeps its new value even when the call fails.
                Notificare.shared().addDeviceTags(tags, new NotificareCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        Log.d(TAG, "tag " + tag + " added");
                    }
                    
                    @Override
                    public void onError(NotificareError error) {
                        Log.e(TAG, "error adding tag: " + error.getMessage(), error);
                    }
                });
            } else {
                Notificare.shared().removeDeviceTag(tag, new NotificareCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        Log.d(TAG, "tag " + tag + " removed");
                    }
                    
                    @Override
                    public void onError(NotificareError error) {
                        Log.e(TAG, "error removing tag: " + error.getMessage(), error);
                    }
                });
            }
        }
    }
}
