// Stand-in for Play services' place picker (not served): no screen; the picked place is the centre of the bounds the caller gave.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class PlacePicker {
    public static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";
    /** Extras of the picker intent: the bounds' corners; and of its result: the picked place's address line. */
    public static final String EXTRA_BOUNDS = "latlng_bounds";
    public static final String EXTRA_ADDRESS = "place_address";

    /** Reads the place from the picker's result: the centre of its bounds, with the address line it carries. */
    public static Place getPlace(Context context, Intent data) {
        double[] corners = data.getDoubleArrayExtra(EXTRA_BOUNDS);
        final LatLng center = new LatLngBounds(new LatLng(corners[0], corners[1]), new LatLng(corners[2], corners[3])).getCenter();
        final String address = data.hasExtra(EXTRA_ADDRESS) ? data.getStringExtra(EXTRA_ADDRESS) : "";
        return new Place() {
            @Override
            public LatLng getLatLng() {
                return center;
            }

            @Override
            public CharSequence getAddress() {
                return address;
            }
        };
    }

    public static class IntentBuilder {
        private LatLngBounds bounds;

        public IntentBuilder setLatLngBounds(LatLngBounds bounds) {
            this.bounds = bounds;
            return this;
        }

        public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(ACTION_PICK_PLACE).putExtra(EXTRA_BOUNDS, new double[]{
                    bounds.southwest.latitude, bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude});
        }
    }
}
