/*
 * Collects a name, email, phone, country and password for a signup without Facebook and posts them
 * to the server's user endpoint. onCreate records a new-user event through FlurryUtils, binds the
 * views into fields and sets up the same country spinner and phone masks as the Facebook screen.
 * send takes a View; it runs the field checks, shows the shared progressDialog and posts the
 * request with an INetworkResult callback. A success response logs the user in with the returned
 * id and then stores the user, and an error response that has a body is shown as a dialog of
 * localized messages.
 */
package br.onion;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.onion.manager.UserLogin;
import br.onion.model.User;
import br.onion.network.INetworkResult;
import br.onion.util.FlurryUtils;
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
 * The views are bound once in onCreate and kept in fields, so send and the spinner listener read
 * them without looking them up again.
 */
public class CadastroManualActivity extends FragmentActivity {

    static final String TAG = "CadastroManualActivity";

    private EditText editTextNome;
    private EditText editTextEmail;
    private EditText editTextPhone;
    private EditText editTextPass1;
    private Spinner spinnerCountryCode;

    /**
     * One field is shared by send and both callbacks; each send that passes the empty-field check
     * replaces it with a new dialog.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The event is recorded as soon as the screen is created, before anything is entered or
        // sent.
        FlurryUtils.newUser();

        this.setContentView(R.layout.dialog_cadastro);

        editTextNome = (EditText) findViewById(R.id.editTextCadastroNome);
        editTextEmail = (EditText) findViewById(R.id.editTextCadastroEmail);
        spinnerCountryCode = (Spinner) findViewById(R.id.spinnerCountryCode);
        editTextPhone = (EditText) findViewById(R.id.editTextPhone);
        editTextPass1 = (EditText) findViewById(R.id.editTextCadastroPassword1);

        // Only one of these two masks is attached to the phone field at a time; the spinner
        // listener below swaps them.
        final MaskEditTextChangedListener maskTELbr = new MaskEditTextChangedListener("(##) #########", editTextPhone);
        final MaskEditTextChangedListener maskTELpy = new MaskEditTextChangedListener("### ### ###", editTextPhone);

        // The order must match send, which maps position 0 to "+55" and any other position to
        // "+595", and the operator check, which selects index 1 for code 744.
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

                TextView tv = (TextView) view;
                // The field is cleared before the swap so digits formatted for one country are not
                // run through the other mask; removing first keeps both masks from being attached
                // together.
                if (tv.getText().toString().contains(getString(R.string.country_name_brazil))) {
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

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        String networkOperator = telephonyManager.getNetworkOperator();

        // Any exception from reading or parsing the operator code is swallowed and the spinner
        // stays on its first entry; for example, a string shorter than three characters fails in
        // substring.
        try {
            if (!TextUtils.isEmpty(networkOperator)) {
                int mcc = Integer.parseInt(networkOperator.substring(0, 3));
                // An operator string such as "74401" yields 744 and selects the second entry;
                // every other parsed code selects the first.
                if (mcc == 744) {
                    spinnerCountryCode.setSelection(1);
                } else {
                    spinnerCountryCode.setSelection(0);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The checks run in order: every field non-empty, then a valid email, then available network.
     * A failed check shows a toast, except a missing network, which returns silently. Only when
     * every check passes is the request posted.
     */
    public void send(View v) {
        if (editTextNome.getText().toString().isEmpty() || editTextEmail.getText().toString().isEmpty() || editTextPhone.getText().toString().isEmpty() || editTextPass1.getText().toString().isEmpty()) {
            Toast.makeText(this, getString(R.string.fields_not_filled), Toast.LENGTH_LONG).show();
        } else {

            // The dialog is created as soon as the fields are non-empty, even if a later check
            // stops the send; it is shown only when the request is about to go out.
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);

            final String name = editTextNome.getText().toString();
            final String email = editTextEmail.getText().toString();
            final String phone = editTextPhone.getText().toString();
            final String countryCode = spinnerCountryCode.getSelectedItemPosition() == 0 ? "+55" : "+595";

            String password = editTextPass1.getText().toString();

            // Keeps the digits only: "981 123 456" becomes "981123456". The masked text in phone
            // is never sent.
            final String phoneSave = phone.replaceAll("\\D+", "");

            if (!OnionUtil.isValidEmail(email)) {
                Toast.makeText(this, getString(R.string.invalid_email), Toast.LENGTH_LONG).show();

            } else if (password.length() < 1) {
                Toast.makeText(this, getString(R.string.password_must_be_at_least_6), Toast.LENGTH_LONG).show();
            } else if (OnionUtil.isNetworkAvailable(CadastroManualActivity.this)) {
                // The isShowing check keeps the dialog from being shown a second time.
                if (!progressDialog.isShowing())
                    progressDialog.show();
                // The request carries only what OnionUtil.encode returns for the typed password,
                // never the raw text.
                String encodedPassword = OnionUtil.encode(editTextPass1.getText().toString(), this);

                INetworkResult resultCadastro = new INetworkResult() {

                    @Override
                    public void notifySuccess(String response) {
                        // Logs the whole response body at error level.
                        Log.e("RESPONSE NETWORK", "" + response);
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();

                        Map<String, Object> map = new HashMap<>();
                        // map.getClass() is HashMap, so this is the same as parsing into
                        // HashMap.class. The id comes back as a Double, so 42.0 becomes 42.
                        map = new Gson().fromJson(response, map.getClass());
                        final int id = ((Double) map.get("id")).intValue();

                        // Here login runs before the user is stored, the reverse of the Facebook
                        // screen; if storing fails, the user is still logged in.
                        UserLogin.login(CadastroManualActivity.this, true, id);

                        try {
                            User user = new Gson().fromJson(response, User.class);
                            User.saveCurrentUser(user, getApplicationContext());
                            UserLogin.getInstance().setUserCode(getApplicationContext(), user.getUser_code());
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                            Toast.makeText(CadastroManualActivity.this, "Ops, encontramos um erro! :(", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void notifyError(VolleyError error) {
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();

                        // No response at all (e.g. timeout or no connection)
                        if (error.networkResponse == null)
                            return;

                        String statusCode = String.valueOf(error.networkResponse.statusCode);
                        String responseBody = null;
                        // Unlike the Facebook screen, any status with a body shows the dialog, not
                        // only 400. A body that is not a map of error-code arrays shows nothing.
                        if (error.networkResponse.data != null) {
                            try {
                                responseBody = new String(error.networkResponse.data, "UTF-8");

                                Map<String, Object> map = new HashMap<>();
                                // The body is expected to map each field to an array of error code
                                // strings, for example
                                // {"name":["name_required"],"email":["email_invalid"]}.
                                map = new Gson().fromJson(responseBody, map.getClass());

                                String msg = "";

                                for (Map.Entry<String, Object> entry : map.entrySet()) {
                                    for (int i = 0; i < ((ArrayList) entry.getValue()).size(); i++) {
                                        // Each recognized code adds its localized line and a
                                        // newline, so the example above gives two lines; an
                                        // unrecognized code adds a generic sentence without a
                                        // newline.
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
                                                msg += "Ops! Encontramos algum erro. Por favor, tente novamente mais tarde.";
                                                break;
                                        }
                                    }
                                }

                                // The dialog has only an OK button that closes it, and the form
                                // keeps what was typed, so the user can correct the fields and
                                // send again.
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(CadastroManualActivity.this);
                                alertDialog.setMessage(msg);
                                alertDialog.setPositiveButton("OK", null);

                                alertDialog.create().show();
                            } catch (UnsupportedEncodingException | RuntimeException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                };

                // Request body: an encoded password and a fixed lang_code of "pt" are sent in
                // place of the Facebook screen's id and token.
                String url = OnionUtil.BASE_LARAVEL_URL + "user";
                Map<String, Object> map = new HashMap<>();
                map.put("name", name);
                map.put("email", email);
                map.put("phone", phoneSave);
                map.put("password", encodedPassword);
                map.put("lang_code", "pt");
                map.put("country_code", countryCode);

                // Posted through the HTTP server held by the UserLogin singleton, which reports
                // back to resultCadastro.
                UserLogin.getInstance().getHttpServer().postHttpLaravelWithStatusCode(getApplicationContext(), resultCadastro, url, map);
            }
        }
    }


}
