/*
 * Builds a static table from the JSON array stored under "messages" in the default shared
 * preferences, mapping each record's target to a map from language code to message, once per
 * process through the singleton. getString then picks the entry for the device's default language.
 * Records for one target must sit next to each other in the array, because a group is closed as
 * soon as a different target appears.
 */
package br.onion.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StringValues {

    private static StringValues instance;
    static private HashMap<String, HashMap<String, String>> strings;


    public static StringValues getInstance(Context context) {
        if (instance == null) {
            instance = new StringValues(context);
        }
        return instance;
    }

    private StringValues(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // An empty or malformed value makes the JSONArray constructor throw; the catch below then
        // leaves strings empty and every lookup returns null.
        String messagesJson = preferences.getString("messages", "");
        strings = new HashMap<>();
        try {
            JSONArray array = new JSONArray(messagesJson);
            String previous = "";
            HashMap<String, String> values = new HashMap<>();
            for(int i = 0; i < array.length(); i++) {
                JSONObject object = new JSONObject(array.get(i).toString());
                // A target that reappears after another one starts a fresh group that replaces its
                // earlier one, e.g. targets A, B, A keep only the last A's languages.
                if(!object.get("target").toString().equals(previous)) {
                    if(previous.equals("")) {
                        previous = object.get("target").toString();
                        values = new HashMap<>();
                    } else {
                        strings.put(previous, values);
                        previous = object.get("target").toString();
                        values = new HashMap<>();
                    }
                }
                values.put(object.get("lang").toString(), object.get("message").toString());
            }
            if(!previous.equals("")) {
                strings.put(previous, values);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null both for an unknown target and for a target with no message in the current
     * language code, such as "pt".
     */
    public String getString(String expectedTarget) {
        return strings.get(expectedTarget) != null ? strings.get(expectedTarget).get(java.util.Locale.getDefault().getLanguage()) : null;
    }

}
