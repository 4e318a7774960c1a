package br.onion;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Device location from the platform LocationManager. Build it on the main thread once the
 * location permission is granted; getLocation may then be polled from any thread, and latitude
 * and longitude stay 0.0 until a fix is known.
 */
public class GPSOnion implements LocationListener {
    private final LocationManager locationManager;
    private volatile Location location;

    public GPSOnion(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : locationManager.getProviders(true)) {
            locationManager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
        }
    }

    /**
     * The newest of the last fix received and the providers' last known locations, or null. Once
     * a location is known the updates stop.
     */
    public Location getLocation() {
        Location best = location;
        for (String provider : locationManager.getProviders(true)) {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null && (best == null || last.getTime() > best.getTime())) {
                best = last;
            }
        }
        if (best != null) {
            location = best;
            locationManager.removeUpdates(this);
        }
        return best;
    }

    public double getLatitude() {
        Location known = location;
        return known != null ? known.getLatitude() : 0.0;
    }

    public double getLongitude() {
        Location known = location;
        return known != null ? known.getLongitude() : 0.0;
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
