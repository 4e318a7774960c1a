/*
 * Shows the signed-in user's profile and four toggles. The three notification toggles start from
 * default SharedPreferences, where a missing key counts as true. Each change is saved locally at
 * once, then sent as a PUT to user_preference/notification/{userId} with the registration id, the
 * user id and a "1"/"0" flag under a key that depends on the toggle. A failed request only shows a
 * toast, and the local value stays changed. The help toggle is stored through UserLogin. The
 * activity also sets up the navigation drawer, opens password change and logs out.
 */
package br.onion;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import br.onion.manager.UserLogin;
import br.onion.model.User;
import br.onion.network.INetworkResult;
import br.onion.util.FlurryUtils;
import br.onion.util.NavigationDrawer;
import br.onion.util.OnionUtil;

import com.android.volley.VolleyError;

import io.intercom.android.sdk.Intercom;

import java.util.HashMap;
import java.util.Map;

public class SettingsActivity extends AppCompatActivity {

    NavigationDrawer navigationDrawer;
    TextView nameTextView;
    TextView emailTextView;
    TextView phoneTextView;
    CheckBox salesCheckBox;
    CheckBox ordersStatusCheckBox;
    CheckBox emailCheckBox;
    CheckBox showHelpCheckBox;
    TextView changePasswordTextView;
    TextView logOutTextView;

    SharedPreferences sp;
    /**
     * A single Editor from onCreate is shared by all listeners. Each apply() writes its one key
     * without blocking the UI thread.
     */
    SharedPreferences.Editor edit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FlurryUtils.myInfo();

        setContentView(R.layout.activity_settings);

        navigationDrawer = new NavigationDrawer(this, R.id.drawer_layout);

        nameTextView = (TextView) findViewById(R.id.user_info_name);
        emailTextView = (TextView) findViewById(R.id.user_info_email);
        phoneTextView = (TextView) findViewById(R.id.user_info_phone);
        salesCheckBox = (CheckBox) findViewById(R.id.sales_checkbox);
        ordersStatusCheckBox = (CheckBox) findViewById(R.id.orders_status_checkbox);
        emailCheckBox = (CheckBox) findViewById(R.id.email_checkbox);
        showHelpCheckBox = (CheckBox) findViewById(R.id.show_help_checkbox);
        changePasswordTextView = (TextView) findViewById(R.id.change_password_text_view);
        logOutTextView = (TextView) findViewById(R.id.logout_text_view);

        //Seta as informações do usuario
        if (User.getInstance(this) != null) {
            nameTextView.setText(User.getInstance(this).getName());
            emailTextView.setText(User.getInstance(this).getEmail());
            phoneTextView.setText(OnionUtil.formatPhone(User.getInstance(this).getPhone(), User.getInstance(this).getCountry_code()));
        }

        //Se o usuário não tiver logado manualmente esconde a opção "change your password"
        if (!UserLogin.getInstance().isManualLogged(this)) {
            changePasswordTextView.setVisibility(View.GONE);
        }

        //SharedPreferences
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        edit = sp.edit();

        //Settando
        salesCheckBox.setChecked(sp.getBoolean("notification_special_offers", true));
        ordersStatusCheckBox.setChecked(sp.getBoolean("notification_orders", true));
        emailCheckBox.setChecked(sp.getBoolean("notification_email", true));
        showHelpCheckBox.setChecked(UserLogin.getInstance().getMostrarAjuda(this));

        //Listeners dos checkbox

        //Novidades e ofertas especiais
        salesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The local save happens before the request and is kept whatever the server
                // answers.
                edit.putBoolean("notification_special_offers", isChecked).apply();

                INetworkResult httpPutResult = new INetworkResult() {
                    @Override
                    public void notifySuccess(final String result) { }

                    @Override
                    public void notifyError(final VolleyError error) {
                        Toast.makeText(SettingsActivity.this, R.string.msg_oops_problem_try_later, Toast.LENGTH_SHORT).show();
                    }
                };
                // The flag is sent under "isOn" for offers, "calls_and_orders" for order updates
                // and "email" for e-mail.
                String isOn = (isChecked) ? "1" : "0";

                Map<String, String> params = new HashMap<>();
                params.put("registrationID", UserLogin.getInstance().getRegistrationId(SettingsActivity.this));
                params.put("user_id", String.valueOf(UserLogin.getInstance().getUserID(SettingsActivity.this)));
                params.put("isOn", isOn);
                // The user id goes both in the path and in the user_id parameter.
                String url = OnionUtil.BASE_LARAVEL_URL + "user_preference/notification/" + String.valueOf(UserLogin.getInstance().getUserID(SettingsActivity.this));
                UserLogin.getInstance().getHttpServer().putHttpLaravel(SettingsActivity.this, url, params, httpPutResult);
            }
        });

        //Atualizações sobre o pedido
        ordersStatusCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same flow as the offers toggle, with the flag under "calls_and_orders".
                edit.putBoolean("notification_orders", isChecked).apply();

                INetworkResult httpPutResult = new INetworkResult() {
                    @Override
                    public void notifySuccess(final String result) { }

                    @Override
                    public void notifyError(final VolleyError error) {
                        Toast.makeText(SettingsActivity.this, R.string.msg_oops_problem_try_later, Toast.LENGTH_SHORT).show();
                    }
                };
                String isOn = (isChecked) ? "1" : "0";

                Map<String, String> params = new HashMap<>();
                params.put("registrationID", UserLogin.getInstance().getRegistrationId(SettingsActivity.this));
                params.put("user_id", String.valueOf(UserLogin.getInstance().getUserID(SettingsActivity.this)));
                params.put("calls_and_orders", isOn);
                String url = OnionUtil.BASE_LARAVEL_URL + "user_preference/notification/" + String.valueOf(UserLogin.getInstance().getUserID(SettingsActivity.this));
                UserLogin.getInstance().getHttpServer().putHttpLaravel(SettingsActivity.this, url, params, httpPutResult);
            }
        });

        //Receber por e-mail
        emailCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same flow again, with the flag under "email" and the local key
                // notification_email.
                edit.putBoolean("notification_email", isChecked).apply();

                INetworkResult httpPutResult = new INetworkResult() {
                    @Override
                    public void notifySuccess(final String result) { }

                    @Override
                    public void notifyError(final VolleyError error) {
                        Toast.makeText(SettingsActivity.this, R.string.msg_oops_problem_try_later, Toast.LENGTH_SHORT).show();
                    }
                };
                String isOn = (isChecked) ? "1" : "0";

                Map<String, String> params = new HashMap<>();
                params.put("registrationID", UserLogin.getInstance().getRegistrationId(SettingsActivity.this));
                params.put("user_id", String.valueOf(UserLogin.getInstance().getUserID(SettingsActivity.this)));
                params.put("email", isOn);
                String url = OnionUtil.BASE_LARAVEL_URL + "user_preference/notification/" + String.valueOf(UserLogin.getInstance().getUserID(SettingsActivity.this));
                UserLogin.getInstance().getHttpServer().putHttpLaravel(SettingsActivity.this, url, params, httpPutResult);
            }
        });

        //Botão ajuda
        showHelpCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored only through UserLogin. This toggle sends no network request.
                UserLogin.getInstance().setMostrarAjuda(isChecked, SettingsActivity.this);
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // syncState runs after onCreate so the drawer icon matches the drawer's restored open or
        // closed state.
        navigationDrawer.getDrawerToggle().syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both branches return true, so every menu item is reported as handled whether or not the
        // drawer toggle used it.
        if (navigationDrawer.getDrawerToggle().onOptionsItemSelected(item))
            return true;
        return true;
    }

    public void onClickChangePassword(View view) {
        // Opens ChangePasswordActivity on top of this one.
        Intent intent = new Intent(this, ChangePasswordActivity.class);
        startActivity(intent);
    }

    public void onClickLogOut(View view) {
        // Intercom's user session is reset before UserLogin.logout runs.
        Intercom.client().reset();
        UserLogin.logout(this);
    }
}
