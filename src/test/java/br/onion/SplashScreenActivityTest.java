/*
 * Starts the splash screen, waits for the activity it opens and checks that the backend's settings
 * were saved to default preferences before BeginActivity opened.
 */
package br.onion;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest extends AppTestSupport {

    @Test
    public void fetchesSettingsIntoPreferencesAndOpensBegin() throws Exception {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();

        Intent next = waitForStarted();

        assertEquals(BeginActivity.class.getName(), next.getComponent().getClassName());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals("suporte@foodapp.example", prefs.getString("support_email", null));
        // messages is kept as a JSON array string; six entries are expected, and the "[]" default
        // would give zero if the key were missing.
        assertEquals(6, new org.json.JSONArray(prefs.getString("messages", "[]")).length());
    }
}
