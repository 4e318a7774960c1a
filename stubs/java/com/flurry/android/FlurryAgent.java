// Stand-in for the Flurry SDK's FlurryAgent (not served): keeps the session flag; events are dropped.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public class FlurryAgent {
    private static boolean sessionActive;

    public static boolean isSessionActive() {
        return sessionActive;
    }

    public static void onStartSession(Context context) {
        sessionActive = true;
    }

    public static void onEndSession(Context context) {
        sessionActive = false;
    }

    public static void setUserId(String userId) {
    }

    public static void logEvent(String eventId) {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
    }
}
