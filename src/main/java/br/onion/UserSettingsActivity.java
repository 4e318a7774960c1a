/*
 * Shows a preferences screen loaded from the settings XML and wires each entry to an action.
 * Logout is handed to UserLogin. Each of the three notification checkboxes sends a PUT to the same
 * user_preference/notification/<userId> endpoint; they differ only in the parameter name that
 * carries the new 0/1 value, and each reports the outcome with a toast. The help checkbox saves
 * its value through UserLogin instead of the server, and its checked state is loaded from
 * UserLogin. The change-password entry is removed unless the user logged in manually; otherwise it
 * opens ChangePasswordActivity.
 */
package br.onion;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.util.Log;
import android.widget.Toast;

import br.onion.manager.UserLogin;
import br.onion.network.INetworkResult;
import br.onion.util.FlurryUtils;
import br.onion.util.OnionUtil;

import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

public class UserSettingsActivity extends PreferenceActivity {

    /**
     * This is the log tag used by the preference-change listeners.
     */
    static final String TAG = "UserSettingsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FlurryUtils.settings();
        OnionUtil.actionBarTitleSetup(this, getString(R.string.app_name), getString(R.string.title_activity_user_settings));

        // This must run before any findPreference call, because every entry below is looked up by
        // a key defined in this XML.
        addPreferencesFromResource(R.xml.settings);

        // The alias lets the anonymous listeners pass the activity to UserLogin and Intent without
        // qualifying this.
        final UserSettingsActivity context = this;

        Preference buttonLogout = findPreference("buttonLogout");
        if (buttonLogout != null) {
            buttonLogout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    UserLogin.logout(context);
                    return true;
                }
            });
        }

        // The casts assume each of these keys is defined as a CheckBoxPreference. Their listeners
        // are attached with no null check, so all four keys must exist in the XML.
        CheckBoxPreference notification_special_offers = (CheckBoxPreference) getPreferenceManager().findPreference("notification_special_offers");
        CheckBoxPreference notification_orders = (CheckBoxPreference) getPreferenceManager().findPreference("notification_orders");
        CheckBoxPreference notification_email = (CheckBoxPreference) getPreferenceManager().findPreference("notification_email");
        CheckBoxPreference mostrar_ajuda = (CheckBoxPreference) getPreferenceManager().findPreference("mostrar_ajuda");

        // The listener returns true at the end, which lets the preference save the new value at
        // once without waiting for the request; a failed request only shows a toast.
        notification_special_offers.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Log.e(TAG, "Pref " + preference.getKey() + " changed to " +
                      newValue.toString());

                INetworkResult networkResult = new INetworkResult() {
                    @Override
                    public void notifySuccess(String response) {
                        Toast.makeText(UserSettingsActivity.this, "Atualizado!", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void notifyError(VolleyError error) {
                        Toast.makeText(UserSettingsActivity.this, R.string.msg_oops_problem_try_later, Toast.LENGTH_SHORT).show();
                    }
                };

                // The checkbox value arrives as a Boolean. For example, ticking the box gives
                // "true" and is sent as "1", and unticking gives "false" and is sent as "0".
                String data = newValue.toString().equals("true") ? "1" : "0";

                Map<String, String> params = new HashMap<>();
                // The user id goes in the body and also in the URL path below, next to the
                // registration id.
                params.put("registrationID", UserLogin.getInstance().getRegistrationId(UserSettingsActivity.this));
                params.put("user_id", String.valueOf(UserLogin.getInstance().getUserID(UserSettingsActivity.this)));
                params.put("isOn", data);

                // For example, a user id of 42 produces BASE_LARAVEL_URL +
                // "user_preference/notification/42".
                String url = OnionUtil.BASE_LARAVEL_URL + "user_preference/notification/" + String.valueOf(UserLogin.getInstance().
                        getUserID(UserSettingsActivity.this));

                UserLogin.getInstance().getHttpServer().putHttpLaravel(UserSettingsActivity.this, url, params, networkResult);

                return true;
            }
        });

        // This is identical to the special-offers listener except that the 0/1 value is sent under
        // "calls_and_orders".
        notification_orders.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Log.e(TAG, "Pref " + preference.getKey() + " changed to " +
                      newValue.toString());

                INetworkResult networkResult = new INetworkResult() {
                    @Override
                    public void notifySuccess(String response) {
                        Toast.makeText(UserSettingsActivity.this, "Atualizado!", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void notifyError(VolleyError error) {
                        Toast.makeText(UserSettingsActivity.this, R.string.msg_oops_problem_try_later, Toast.LENGTH_SHORT).show();
                    }
                };

                String data = newValue.toString().equals("true") ? "1" : "0";

                Map<String, String> params = new HashMap<>();
                params.put("registrationID", UserLogin.getInstance().getRegistrationId(UserSettingsActivity.this));
                params.put("user_id", String.valueOf(UserLogin.getInstance().getUserID(UserSettingsActivity.this)));
                params.put("calls_and_orders", data);

                String url = OnionUtil.BASE_LARAVEL_URL + "user_preference/notification/" + String.valueOf(UserLogin.getInstance().
                        getUserID(UserSettingsActivity.this));

                UserLogin.getInstance().getHttpServer().putHttpLaravel(UserSettingsActivity.this, url, params, networkResult);

                return true;
            }
        });

        // This is identical again, except that the flag is sent under "email".
        notification_email.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Log.e(TAG, "Pref " + preference.getKey() + " changed to " +
                      newValue.toString());

                INetworkResult networkResult = new INetworkResult() {
                    @Override
                    public void notifySuccess(String response) {
                        Toast.makeText(UserSettingsActivity.this, "Atualizado!", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void notifyError(VolleyError error) {
                        Toast.makeText(UserSettingsActivity.this, R.string.msg_oops_problem_try_later, Toast.LENGTH_SHORT).show();
                    }
                };

                String data = newValue.toString().equals("true") ? "1" : "0";

                Map<String, String> params = new HashMap<>();
                params.put("registrationID", UserLogin.getInstance().getRegistrationId(UserSettingsActivity.this));
                params.put("user_id", String.valueOf(UserLogin.getInstance().getUserID(UserSettingsActivity.this)));
                params.put("email", data);

                String url = OnionUtil.BASE_LARAVEL_URL + "user_preference/notification/" + String.valueOf(UserLogin.getInstance().
                        getUserID(UserSettingsActivity.this));

                UserLogin.getInstance().getHttpServer().putHttpLaravel(UserSettingsActivity.this, url, params, networkResult);

                return true;
            }
        });

        mostrar_ajuda.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // parseBoolean returns true only for "true", ignoring case, and false for anything
                // else.
                Boolean ckb_checked = Boolean.parseBoolean(newValue.toString());

                // This flag is stored locally through UserLogin, with no server request.
                UserLogin.getInstance().setMostrarAjuda(ckb_checked, context);

                return true;
            }
        });

        // Setting the value in code does not call the change listener, so this only makes the box
        // show the value UserLogin holds, in place of whatever the preference file had.
        mostrar_ajuda.setChecked(UserLogin.getInstance().getMostrarAjuda(UserSettingsActivity.this));

        Preference buttonChangePassword = findPreference("buttonChangePassword");
        // For accounts that did not log in manually, the entry is removed from accountCategory, so
        // it never appears and no listener is needed.
        if (!UserLogin.getInstance().isManualLogged(this)) {
            PreferenceCategory accountCategory = (PreferenceCategory) findPreference("accountCategory");
            accountCategory.removePreference(buttonChangePassword);
        } else {
            if (buttonChangePassword != null) {
                buttonChangePassword.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        // The alias is needed because this inside the listener refers to the
                        // anonymous class.
                        Intent intent = new Intent(context, ChangePasswordActivity.class);
                        startActivity(intent);

                        return true;
                    }
                });
            }
        }
    }
}
