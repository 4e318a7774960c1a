/*
 * Lets a user who arrived through Facebook finish signing up. The screen shows the name and email
 * from the launching intent, asks for a phone number and a country, and posts these with the
 * Facebook id and access token to the server's user endpoint. onCreate builds the country spinner,
 * whose selection listener swaps the phone mask, and preselects a country from the network
 * operator. The send button calls send, which validates the fields and hands an INetworkResult
 * callback to the shared HTTP server. On success the returned user is stored and UserLogin.login
 * is called with the returned id, while a 400 response becomes a dialog of localized messages.
 */
package br.onion;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.onion.manager.UserLogin;
import br.onion.model.User;
import br.onion.network.INetworkResult;
import br.onion.util.MaskEditTextChangedListener;
import br.onion.util.OnionUtil;

import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The only state kept in fields is the spinner; the intent's id and token live in the click
 * listener, and send looks the text fields up again.
 */
public class CadastroFacebookActivity extends AppCompatActivity {

    private static final int RESULT_SETTINGS = 1;
    static final String TAG = "CadastroFacebook";

    /**
     * Kept as a field because send reads its selected position to choose the dialing prefix:
     * position 0 gives "+55" and any other position gives "+595".
     */
    private Spinner spinnerCountryCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OnionUtil.actionBarSetTitle(this, getString(R.string.signup), null);

        setContentView(R.layout.activity_cadastro_facebook);

        final EditText editTextNome = (EditText) findViewById(R.id.editTextCadastroNome);
        final EditText editTextEmail = (EditText) findViewById(R.id.editTextCadastroEmail);
        final EditText editTextPhone = (EditText) findViewById(R.id.editTextCadastroPhone);
        spinnerCountryCode = (Spinner) findViewById(R.id.spinnerCountryCode);
        final Button btnSend = (Button) findViewById(R.id.btn_enviar_cadastro_facebook);

        // Both masks work on the same phone field, and the spinner listener keeps exactly one of
        // them attached at a time.
        final MaskEditTextChangedListener maskTELbr = new MaskEditTextChangedListener("(##) #########", editTextPhone);
        final MaskEditTextChangedListener maskTELpy = new MaskEditTextChangedListener("### ### ###", editTextPhone);

        // Entry order matters: send maps position 0 to "+55" and position 1 to "+595", and the
        // operator check below selects index 1 for code 744, so these entries must stay in this
        // order.
        List<String> spinnerArray = new ArrayList<>();
        spinnerArray.add("🇧🇷 " + getString(R.string.country_name_brazil));
        spinnerArray.add("🇵🇾 " + getString(R.string.country_name_paraguay));

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, spinnerArray);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCountryCode.setAdapter(adapter);

        spinnerCountryCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The cast works because simple_spinner_item is a single TextView; its text still
                // holds the country name, and that name decides which mask to attach.
                TextView tv = (TextView) view;
                if (tv.getText().toString().contains(getString(R.string.country_name_brazil))) {
                    // Clearing first keeps digits typed for one country from being reformatted by
                    // the other country's mask; the old mask is removed before the new one is
                    // added, so the two never format the same text.
                    editTextPhone.setText("");
                    editTextPhone.removeTextChangedListener(maskTELpy);
                    editTextPhone.addTextChangedListener(maskTELbr);
                    // Overwrites the shown row's text with a fixed escaped string, so the
                    // collapsed spinner no longer shows the country name.
                    tv.setText("\uD83C\uDDE7\uD83C\uDDF7");
                } else if (tv.getText().toString().contains(getString(R.string.country_name_paraguay))) {
                    editTextPhone.setText("");
                    editTextPhone.removeTextChangedListener(maskTELbr);
                    editTextPhone.addTextChangedListener(maskTELpy);
                    tv.setText("\uD83C\uDDF5\uD83C\uDDFE");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The first three digits of getNetworkOperator's numeric code are the mobile country code;
        // an empty result skips this block and leaves the spinner on its default first entry.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        String networkOperator = telephonyManager.getNetworkOperator();

        if (!TextUtils.isEmpty(networkOperator)) {
            // For an operator string such as "74401" this takes "744" and parses 744, which
            // selects the second entry; any other code selects the first.
            int mcc = Integer.parseInt(networkOperator.substring(0, 3));
            if (mcc == 744) {
                spinnerCountryCode.setSelection(1);
            } else {
                spinnerCountryCode.setSelection(0);
            }
        }

        Intent intent = getIntent();

        // Extras from the launching screen: name and email only prefill fields the user can still
        // edit, while facebook_id and access_token are passed unchanged to send.
        String name = intent.getStringExtra("name");
        String email = intent.getStringExtra("email");
        String facebook_id = intent.getStringExtra("facebook_id");
        String access_token = intent.getStringExtra("access_token");

        editTextNome.setText(name);
        editTextEmail.setText(email);

        // The listener captures the intent's id and token, so they reach send without being stored
        // in fields.
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send(facebook_id, access_token);
            }
        });
    }

    /**
     * Validates and submits the signup. An empty name, email or phone, or an email that OnionUtil
     * rejects, only shows a toast. Without network nothing happens. Otherwise a progress dialog is
     * shown and the request is posted, and the callback built below handles the result
     * asynchronously.
     */
    public void send(final String fb_id, final String access_token) {
        final EditText editTextNome = (EditText) findViewById(R.id.editTextCadastroNome);
        final EditText editTextEmail = (EditText) findViewById(R.id.editTextCadastroEmail);
        final EditText editTextPhone = (EditText) findViewById(R.id.editTextCadastroPhone);

        if (editTextNome.getText().toString().isEmpty() || editTextEmail.getText().toString().isEmpty() || editTextPhone.getText().toString().isEmpty()) {
            Toast.makeText(this, getString(R.string.fields_not_filled), Toast.LENGTH_LONG).show();
        } else {
            String name = editTextNome.getText().toString();
            String email = editTextEmail.getText().toString();
            // Strips every run of non-digits, so a masked "(11) 987654321" is sent as
            // "11987654321".
            final String phone = editTextPhone.getText().toString().replaceAll("\\D+", "");

            String countryCode = spinnerCountryCode.getSelectedItemPosition() == 0 ? "+55" : "+595";

            if (!OnionUtil.isValidEmail(email)) {
                Toast.makeText(this, getString(R.string.invalid_email), Toast.LENGTH_LONG).show();
            } else if (OnionUtil.isNetworkAvailable(this)) {
                // Both callback branches dismiss this dialog, including the error branch that
                // returns early when there is no network response.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setIndeterminate(true);
                progressDialog.show();

                INetworkResult resultCadastroFB = new INetworkResult() {
                    @Override
                    public void notifySuccess(String response) {
                        progressDialog.dismiss();

                        // The response is parsed untyped only to read the id. Gson turns JSON
                        // numbers in an untyped map into Double, so an id of 42 arrives as 42.0
                        // and intValue gives 42.
                        Map<String, Object> map = new Gson().fromJson(response, HashMap.class);
                        int id = ((Double) map.get("id")).intValue();

                        // The user and its code are saved before login. If parsing or saving
                        // throws, the exception goes to Crashlytics and a toast is shown, but
                        // login still runs with the id read above.
                        try {
                            User user = new Gson().fromJson(response, User.class);
                            User.saveCurrentUser(user, getApplicationContext());
                            UserLogin.getInstance().setUserCode(getApplicationContext(), user.getUser_code());
                        } catch (Exception e) {
                            Crashlytics.logException(e);

                            Toast.makeText(CadastroFacebookActivity.this, "Ops, encontramos um erro! :(", Toast.LENGTH_LONG).show();
                        }

                        UserLogin.login(CadastroFacebookActivity.this, true, id);
                    }

                    @Override
                    public void notifyError(VolleyError error) {
                        progressDialog.dismiss();

                        // No response at all (e.g. timeout or no connection)
                        if (error.networkResponse == null)
                            return;

                        // The status is compared as a string, so only an exact "400" reaches the
                        // message dialog; any other status ends after being logged.
                        String statusCode = String.valueOf(error.networkResponse.statusCode);
                        Log.e("STATUSCODE", "" + statusCode);
                        String responseBody = null;
                        // responseBody stays null when there is no body or decoding fails, and
                        // then no dialog is shown.
                        if (error.networkResponse.data != null) {
                            try {
                                responseBody = new String(error.networkResponse.data, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                        }

                        if (statusCode.equals("400")) {
                            if (responseBody != null) {
                                // The body is expected to map each field to an array of error code
                                // strings, for example
                                // {"email":["email_already_exists"],"phone":["phone_invalid"]}.
                                // Each value is cast to ArrayList, so a body of any other shape
                                // throws here.
                                Map<String, Object> map = new Gson().fromJson(responseBody, HashMap.class);

                                String msg = "";

                                for (Map.Entry<String, Object> entry : map.entrySet()) {
                                    for (int i = 0; i < ((ArrayList) entry.getValue()).size(); i++) {
                                        // Each known code adds its localized text and a newline,
                                        // so the example above gives two lines. Each unknown code
                                        // appends the fixed generic sentence with no newline.
                                        switch ((String) ((ArrayList) entry.getValue()).get(i)) {
                                            case "name_required":
                                                msg += getString(R.string.name_required) + "\n";
                                                break;
                                            case "email_required":
                                                msg += getString(R.string.email_required) + "\n";
                                                break;
                                            case "email_invalid":
                                                msg += getString(R.string.email_invalid) + "\n";
                                                break;
                                            case "email_already_exists":
                                                msg += getString(R.string.email_already_exists) + "\n";
                                                break;
                                            case "birthday_bad_format":
                                                msg += getString(R.string.birthday_bad_format) + "\n";
                                                break;
                                            case "password_must_be_at_least_6":
                                                msg += getString(R.string.password_must_be_at_least_6) + "\n";
                                                break;
                                            case "phone_required":
                                                msg += getString(R.string.phone_required) + "\n";
                                                break;
                                            case "phone_already_exists":
                                                msg += getString(R.string.phone_already_exists) + "\n";
                                                break;
                                            case "phone_invalid":
                                                msg += getString(R.string.phone_invalid) + "\n";
                                                break;
                                            default:
                                                msg += "Ops! Ocorreu um erro inesperado. Tente novamente mais tarde.";
                                                break;
                                        }
                                    }
                                }

                                // The dialog's only button is an OK that simply closes it, and the
                                // form keeps what was typed, so the user can correct it and press
                                // send again.
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(CadastroFacebookActivity.this);
                                alertDialog.setMessage(msg);
                                alertDialog.setPositiveButton("OK", null);

                                alertDialog.create().show();
                            }
                        }
                    }
                };

                // Request body: facebook_id and access_token are sent where the manual signup
                // screen sends a password.
                String url = OnionUtil.BASE_LARAVEL_URL + "user";
                Map<String, Object> map = new HashMap<>();
                map.put("name", name);
                map.put("email", email);
                map.put("phone", phone);
                map.put("facebook_id", fb_id);
                map.put("access_token", access_token);
                map.put("country_code", countryCode);

                // Posted through the HTTP server held by the UserLogin singleton; the callback
                // above receives either the success body or the Volley error.
                UserLogin.getInstance().getHttpServer().postHttpLaravelWithStatusCode(getApplicationContext(), resultCadastroFB, url, map);
            }
        }
    }

    /**
     * Leaves the screen the same way the back key does.
     */
    public void cancel(View v) {
        onBackPressed();
    }

    /**
     * Fills the action bar from the home menu resource; returning true lets the menu be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }
}
