// Stand-in for Play services' LocationServices (not served): the location API and its geofencing entry point.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api API = new Api();

    public static final GeofencingApi GeofencingApi = new GeofencingApi();
}
