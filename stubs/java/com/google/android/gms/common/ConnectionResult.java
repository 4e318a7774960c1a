// Stand-in for Play services' ConnectionResult (not served): the result of a connection attempt.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;

    public ConnectionResult(int statusCode) {
    }
}
