// Stand-in for the Intercom SDK's Registration (not served): the user id is dropped.
package io.intercom.android.sdk.identity;

public class Registration {

    public static Registration create() {
        return new Registration();
    }

    public Registration withUserId(String userId) {
        return this;
    }
}
