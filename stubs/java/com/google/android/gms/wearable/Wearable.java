// Stand-in for Play services' Wearable (not served): only the API a GoogleApiClient is built with.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public class Wearable {
    public static final Api API = new Api();
}
