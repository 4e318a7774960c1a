// Stand-in for Play services' GeofencingApi (not served): keeps the registered geofences in memory, where tests can read them.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingApi {
    private static final Map<String, Geofence> registered = new LinkedHashMap<>();

    public void addGeofences(GoogleApiClient client, List<Geofence> geofences, PendingIntent pendingIntent) {
        for (Geofence geofence : geofences) {
            registered.put(geofence.getRequestId(), geofence);
        }
    }

    public void removeGeofences(GoogleApiClient client, List<String> requestIds) {
        for (String requestId : requestIds) {
            registered.remove(requestId);
        }
    }

    /** The geofences registered now, by request id. */
    public static Map<String, Geofence> getRegisteredGeofences() {
        return registered;
    }
}
