/*
 * Signs a user in with email and password, and sends password-recovery requests by email. Both go
 * as GET requests through the shared UserLogin HTTP server, with anonymous INetworkResult
 * callbacks that run when the request finishes. A successful login response is parsed twice: once
 * as a User and once for its "addresses" array. Each result is stored through User and UserLogin
 * before UserLogin.login is called. The manual-logged flag is set true as soon as a login reply
 * arrives, and set back to false when parsing fails or the server answers 400. Error callbacks
 * turn a 400 reply into localized messages and any other failure into a generic toast.
 */
package br.onion;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.onion.manager.OnionMenu;
import br.onion.manager.UserLogin;
import br.onion.model.Address;
import br.onion.model.User;
import br.onion.network.INetworkResult;
import br.onion.util.FlurryUtils;
import br.onion.util.OnionUtil;

import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen keeps no login state of its own; everything learned from the server is handed to User
 * and UserLogin.
 */
public class LoginActivity extends FragmentActivity {

    static final String TAG = "LoginActivity";
    EditText editTextEmail;
    EditText editTextPassword;

    /**
     * Holds the text last typed in the recovery dialog; it stays null until the dialog's positive
     * button is first pressed.
     */
    private String emailToRecovery = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login2);

        editTextEmail = (EditText) findViewById(R.id.editEmail);
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        Button buttonLogin = (Button) findViewById(R.id.btnEntrar);

        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String email = editTextEmail.getText().toString();
                // The emptiness check below applies to the value returned by OnionUtil.encode, not
                // to the raw field text.
                String password = OnionUtil.encode(editTextPassword.getText().toString(),
                        LoginActivity.this);


                if (email.isEmpty()) {
                    Toast.makeText(LoginActivity.this, getString(R.string.email_not_filled),
                            Toast.LENGTH_LONG).show();
                } else if (password.isEmpty()) {
                    Toast.makeText(LoginActivity.this, getString(R.string.password_not_filled),
                            Toast.LENGTH_LONG).show();
                }else if(OnionUtil.isNetworkAvailable(LoginActivity.this)){
                    // When no network is available, no request is sent and no message is shown.
                    String url = OnionUtil.BASE_LARAVEL_URL + "user/auth";

                    url = url + "?email=" + Uri.encode(email) + "&password=" + Uri.encode(password);

                    INetworkResult networkResult = new INetworkResult() {
                        @Override
                        public void notifySuccess(String result) {
                            Log.e("RESPONSE NETWORK", "" + result);

                            // Set before parsing, so the outer catch must reset it to false when
                            // anything below throws.
                            UserLogin.getInstance().setManualLogged(LoginActivity.this, true);

                            try {

                                Gson gson = new Gson();
                                User user = gson.fromJson(result, User.class);
                                User.saveCurrentUser(user, getApplicationContext());

                                // Uses the user just parsed; a response without a user code passes
                                // whatever Gson left in that field.
                                UserLogin.getInstance().setUserCode(getApplicationContext(), user.getUser_code());

                                // A JSONException here, for example a reply with no "addresses"
                                // key, is only logged. Login still proceeds at the call after this
                                // block, and the flags set just above stay set.
                                try {
                                    UserLogin.getInstance().setLogoutClicked(false);
                                    UserLogin.getInstance().setLogged(LoginActivity.this, true);

                                    //setando os endereços do json response para a classe UserLogin
                                    JSONObject jsonObj = new JSONObject(result);
                                    // The anonymous TypeToken subclass keeps the generic type
                                    // ArrayList<Address>, so Gson builds Address objects rather
                                    // than maps.
                                    final Type userAddressesType = new TypeToken<ArrayList<Address>>() {
                                    }.getType();
                                    // getString returns the JSON text of the array, which Gson
                                    // then parses again into the list.
                                    final ArrayList<Address> userAddresses = new Gson().fromJson(jsonObj.getString("addresses"), userAddressesType);
                                    UserLogin.getInstance().setUserAddresses(userAddresses, LoginActivity.this);
                                }catch (JSONException e){
                                    Crashlytics.logException(e);
                                    e.printStackTrace();
                                }
                                // Runs only after the user, user code and flags have been stored,
                                // so the login step sees them.
                                UserLogin.login(LoginActivity.this, true, user.getId());

                            } catch (Exception e) {
                                // Catches failures such as Gson rejecting the reply, undoes the
                                // manual-logged flag and shows a generic error.
                                Crashlytics.logException(e);
                                UserLogin.getInstance().setManualLogged(LoginActivity.this, false);

                                Toast.makeText(LoginActivity.this, R.string.msg_oops_we_found_and_error, Toast.LENGTH_LONG).show();
                            }

                        }

                        @Override
                        public void notifyError(VolleyError volleyError) {
                            // A null networkResponse means no HTTP reply arrived at all, for
                            // example on a timeout, so there is no status to inspect.
                            if (volleyError.networkResponse == null) {
                                Toast.makeText(LoginActivity.this, R.string.msg_oops_we_found_and_error, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Kept as a string so it can be compared with "400" below.
                            String errorCode = String.valueOf(volleyError.networkResponse.statusCode);
                            String bodyReturn = null;
                            if (volleyError.networkResponse.data != null) {
                                try {
                                    // UTF-8 is always supported in Java, so the catch should not
                                    // run; if it did, bodyReturn would stay null and the generic
                                    // toast would show.
                                    bodyReturn = new String(volleyError.networkResponse.data, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (errorCode.equals("400") && bodyReturn != null) {

                                Gson gson = new Gson();
                                // The 400 body is read as an object mapping field names to lists
                                // of error codes. For {"email":["email_required","email_invalid"]}
                                // the loop below adds two lines, the email-required text and the
                                // email-invalid text, each followed by "\n".
                                HashMap messages = gson.fromJson(bodyReturn, HashMap.class);
                                String strMsgs = "";
                                // The cast is unchecked; it works because Gson turns JSON arrays
                                // into ArrayList and strings into String when no type is given.
                                for (Map.Entry<String, ArrayList<String>> entry : ((Map<String, ArrayList<String>>) messages).entrySet()) {
                                    for (int j = 0; j < entry.getValue().size(); j++) {
                                        // Codes not listed here are skipped, so a 400 with only
                                        // unknown codes shows an empty dialog.
                                        switch (entry.getValue().get(j)) {
                                            case "email_required":
                                                strMsgs += getString(R.string.email_required) + "\n";
                                                break;
                                            case "email_or_password_invalid":
                                                strMsgs += getString(R.string.invalid_login_andor_password);
                                                break;
                                            case "email_invalid":
                                                strMsgs += getString(R.string.email_invalid) + "\n";
                                                break;
                                            case "password_required":
                                                strMsgs += getString(R.string.password_must_be_at_least_6) + "\n";
                                                break;
                                        }
                                    }
                                }
                                // Cleared on every 400 so a rejected attempt is not treated as a
                                // manual login.
                                UserLogin.getInstance().setManualLogged(LoginActivity.this, false);

                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(LoginActivity.this);
                                dialogBuilder.setMessage(strMsgs);
                                // A null listener means OK only dismisses the dialog.
                                dialogBuilder.setPositiveButton("OK", null);
                                dialogBuilder.create().show();

                            } else {
                                // Covers every status other than 400, and a 400 that came with no
                                // body.
                                Toast.makeText(LoginActivity.this, R.string.msg_oops_we_found_and_error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    };
                    // The application context is passed rather than the activity.
                    UserLogin.getInstance().getHttpServer().getHttpLaravelWithStatusCode(LoginActivity.this.getApplicationContext(), networkResult, url, null);

                }
            }
        });
        //Recuperação da senha
        TextView buttonEsqueceuSenha = (TextView) findViewById(R.id.buttonEsqueciSenha);
        // A new dialog view is inflated on every tap, so the email field always starts empty.
        buttonEsqueceuSenha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                LayoutInflater inflater = getLayoutInflater();
                // Inflated with a null root because the AlertDialog supplies the parent when
                // setView attaches it.
                View viewPass = inflater.inflate(R.layout.dialog_recuperarsenha, null);
                final EditText editTextPassRec = (EditText) viewPass.findViewById(R.id.editEmailRecuperarSenha);

                builder.setView(viewPass)
                        .setPositiveButton(getString(R.string.recovery), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The analytics event is logged on every press of the button,
                                // before the email is validated.
                                FlurryUtils.recoveryPassword();
                                emailToRecovery = editTextPassRec.getText().toString();

                                // Empty or malformed input never reaches the network and shows the
                                // invalid-email toast.
                                if (!emailToRecovery.isEmpty() && OnionUtil.isValidEmail(emailToRecovery)) {
                                    // Offline, the dialog closes and nothing is sent or shown.
                                    if (OnionUtil.isNetworkAvailable(LoginActivity.this)) {
                                        String url = OnionUtil.BASE_LARAVEL_URL + "recovery_password?email=" + Uri.encode(emailToRecovery);

                                        INetworkResult networkResult;
                                        networkResult = new INetworkResult() {
                                            @Override
                                            public void notifySuccess(String result) {
                                                Toast.makeText(LoginActivity.this, getString(R.string.password_sent_to_email), Toast.LENGTH_LONG).show();
                                            }

                                            @Override
                                            public void notifyError(VolleyError volleyError) {
                                                if (volleyError.networkResponse == null) {
                                                    Toast.makeText(LoginActivity.this, R.string.msg_oops_we_found_and_error, Toast.LENGTH_SHORT).show();
                                                    return;
                                                }
                                                String errorCode = String.valueOf(volleyError.networkResponse.statusCode);
                                                String bodyReturn = null;
                                                if (volleyError.networkResponse.data != null) {
                                                    try {
                                                        bodyReturn = new String(volleyError.networkResponse.data, "UTF-8");
                                                    } catch (UnsupportedEncodingException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                // Any 400 that has a body is reported as an invalid
                                                // email; the body is not parsed.
                                                if (errorCode.equals("400") && bodyReturn != null) {
                                                    Toast.makeText(LoginActivity.this, getString(R.string.invalid_email), Toast.LENGTH_LONG).show();
                                                } else {
                                                    Toast.makeText(LoginActivity.this, R.string.msg_oops_we_found_and_error, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        };

                                        UserLogin.getInstance().getHttpServer().getHttpLaravelWithStatusCode(LoginActivity.this.getApplicationContext(), networkResult, url, null);
                                    }
                                } else {
                                    Toast.makeText(LoginActivity.this, getString(R.string.invalid_email), Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancelling only closes the dialog; emailToRecovery keeps its
                                // previous value.
                                dialog.cancel();
                            }
                        })
                        .setTitle(getString(R.string.password_recovery));
                builder.create().show();

                // The screen view is sent when the dialog opens, whatever the user then picks. The
                // cast requires the application object to be an OnionMenu.
                Tracker tracker = ((OnionMenu) getApplication()).getTracker(OnionMenu.TrackerName.APP_TRACKER);
                tracker.setScreenName("Recovery password");
                tracker.send(new HitBuilders.AppViewBuilder().build());
            }
        });
    }
}
