// Stand-in for the Facebook SDK's FacebookException (not served); never thrown here.
package com.facebook;

public class FacebookException extends RuntimeException {
}
