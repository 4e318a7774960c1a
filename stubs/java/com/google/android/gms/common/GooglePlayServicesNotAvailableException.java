// Stand-in for Play services' GooglePlayServicesNotAvailableException (not served); never thrown here.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
