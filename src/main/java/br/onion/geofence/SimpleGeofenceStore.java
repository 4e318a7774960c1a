/*
 * Saves a SimpleGeofence as six typed preference entries whose keys are built from its id.
 * clearGeofence removes the same six keys. Each method makes its changes in one editor and commits
 * them with apply(), which writes to disk in the background.
 */
package br.onion.geofence;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps each SimpleGeofence flat in its own SharedPreferences file, one set of keys per id.
 */
public class SimpleGeofenceStore {

    private static final String SHARED_PREFERENCES = "SharedPreferences";
    /**
     * Keys look like prefix_id_FIELD; for example, id "42" and RADIUS give
     * "br.onion.geofence.KEY_42_RADIUS".
     */
    private static final String KEY_PREFIX = "br.onion.geofence.KEY";

    private final SharedPreferences mPrefs;

    public SimpleGeofenceStore(Context context) {
        mPrefs = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    public void setGeofence(String id, SimpleGeofence geofence) {
        // Latitude and longitude are narrowed to float. Near 23 degrees a float resolves about
        // 0.000002 degrees, roughly 0.2 m.
        mPrefs.edit()
                .putFloat(getKey(id, "LATITUDE"), (float) geofence.getLatitude())
                .putFloat(getKey(id, "LONGITUDE"), (float) geofence.getLongitude())
                .putFloat(getKey(id, "RADIUS"), geofence.getRadius())
                .putLong(getKey(id, "EXPIRATION_DURATION"), geofence.getExpirationDuration())
                .putInt(getKey(id, "TRANSITION_TYPE"), geofence.getTransitionType())
                .putInt(getKey(id, "LOITERING_DELAY"), geofence.getLoiteringDelay())
                .apply();
    }

    public void clearGeofence(String id) {
        // Removing keys that were never set does nothing, so clearing an unknown id is harmless.
        mPrefs.edit()
                .remove(getKey(id, "LATITUDE"))
                .remove(getKey(id, "LONGITUDE"))
                .remove(getKey(id, "RADIUS"))
                .remove(getKey(id, "EXPIRATION_DURATION"))
                .remove(getKey(id, "TRANSITION_TYPE"))
                .remove(getKey(id, "LOITERING_DELAY"))
                .apply();
    }

    private String getKey(String id, String fieldName) {
        return KEY_PREFIX + "_" + id + "_" + fieldName;
    }
}
