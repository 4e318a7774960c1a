// Stand-in for the Intercom SDK's Intercom (not served): users, events and pushes are dropped.
package io.intercom.android.sdk;

import io.intercom.android.sdk.identity.Registration;

import java.util.Map;

public class Intercom {
    private static final Intercom client = new Intercom();

    public static Intercom client() {
        return client;
    }

    public void registerUnidentifiedUser() {
    }

    public void registerIdentifiedUser(Registration registration) {
    }

    public void updateUser(UserAttributes attributes) {
    }

    public void logEvent(String name, Map<String, ?> metaData) {
    }

    public void handlePushMessage() {
    }

    public void reset() {
    }
}
