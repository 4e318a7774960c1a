/*
 * Holds one circular geofence as final fields: centre, radius, expiry, transition mask and
 * loitering delay. toGeofence passes those values to a Play services Geofence.Builder. Because
 * nothing can be changed after construction, a changed fence needs a new instance.
 */
package br.onion.geofence;

import com.google.android.gms.location.Geofence;

/**
 * A flat geofence: the values kept in SimpleGeofenceStore and turned into a Play services Geofence.
 */
public class SimpleGeofence {

    private final String id;
    private final double latitude;
    private final double longitude;
    private final float radius;
    /**
     * Milliseconds, as Geofence.Builder.setExpirationDuration takes them; Geofence.NEVER_EXPIRE
     * keeps the fence until it is removed.
     */
    private final long expirationDuration;
    /**
     * A bitmask of Geofence.GEOFENCE_TRANSITION_* values, which can be combined.
     */
    private final int transitionType;
    /**
     * Milliseconds that Play services waits inside the fence before a DWELL transition fires.
     */
    private final int loiteringDelay;

    public SimpleGeofence(String geofenceId, double latitude, double longitude, float radius,
                          long expiration, int transition, int loiteringDelay) {
        this.id = geofenceId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expirationDuration = expiration;
        this.transitionType = transition;
        this.loiteringDelay = loiteringDelay;
    }

    public String getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public long getExpirationDuration() {
        return expirationDuration;
    }

    public int getTransitionType() {
        return transitionType;
    }

    public int getLoiteringDelay() {
        return loiteringDelay;
    }

    public Geofence toGeofence() {
        // build() throws if the id is null or no transition type is set, so both must be valid at
        // construction.
        return new Geofence.Builder()
                .setRequestId(id)
                .setTransitionTypes(transitionType)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(expirationDuration)
                .setLoiteringDelay(loiteringDelay)
                .build();
    }
}
