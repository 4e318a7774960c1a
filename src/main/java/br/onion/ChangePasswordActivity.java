/*
 * Screen where a signed-in user changes their password. A tap on send checks the three fields and
 * then, if a network connection is available, posts the user id and both encoded passwords to the
 * server's password_change.php script. An anonymous callback turns the reply into a result code
 * and shows a matching alert; on success, closing that alert leaves the screen. A progress dialog
 * covers the whole path and is dismissed on every validation failure, when there is no network,
 * and in both callbacks.
 */
package br.onion;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import br.onion.manager.ResultCode;
import br.onion.manager.UserLogin;
import br.onion.network.INetworkResult;
import br.onion.util.OnionUtil;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;

public class ChangePasswordActivity extends AppCompatActivity {
    /**
     * The callbacks read this through the activity rather than capturing it, so they dismiss
     * whichever dialog the latest tap created.
     */
    ProgressDialog progressDialog;
    static final String TAG = "ChangePasswordActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_password);

        String title = getString(R.string.title_activity_change_password);
        OnionUtil.actionBarSetTitle(this, title, null);
    }

    public void send(View view) {

        // A new progress dialog is made on every tap, so isShowing is false here and the dialog is
        // always shown. Each validation failure below dismisses it again.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);

        if(!progressDialog.isShowing()){
            progressDialog.show();
        }

        EditText oldPassword = (EditText) findViewById(R.id.editTextOldPassword);
        EditText newPassword = (EditText) findViewById(R.id.editTextNewPassword);
        EditText confirmPassword =  (EditText) findViewById(R.id.editTextConfirmNewPassword);

        // Ends true only when all three fields are filled and the new password equals the
        // confirmation; each failing branch has already shown its toast and dismissed the progress
        // dialog.
        boolean isValidated = false;

        if (!oldPassword.getText().toString().isEmpty() && !newPassword.getText().toString().isEmpty() && !confirmPassword.getText().toString().isEmpty()){
            isValidated = true;
            String pwd = newPassword.getText().toString();

            // This is an exact, case-sensitive match: "abc1" against "Abc1" fails and shows the
            // mismatch toast.
            if (!pwd.equals(confirmPassword.getText().toString())){
                Toast.makeText(this, getString(R.string.diferent_passwords), Toast.LENGTH_LONG).show();
                isValidated = false;
                progressDialog.dismiss();
            }
        } else {
            Toast.makeText(this, getString(R.string.fields_not_filled), Toast.LENGTH_LONG).show();
            progressDialog.dismiss();
        }

        // Both conditions are needed: validation failures have already been reported, and without
        // a network the request is not sent at all.
        if (isValidated && OnionUtil.isNetworkAvailable(this)){

            String encodedPassword = OnionUtil.encode(newPassword.getText().toString(), this);
            String encodedOldPassword = OnionUtil.encode(oldPassword.getText().toString(), this);
            // The id comes from the stored login and is sent as text in user_id.
            int userID = UserLogin.getInstance().getUserID(this);

            INetworkResult result = new INetworkResult() {
                @Override
                public void notifySuccess(String json) {
                    Log.e("RESPONSE NETWORK", json + "");
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Code 6 is preset so that a body Gson cannot parse, or an empty one, falls
                    // through to the database error message.
                    ResultCode resultCode = new ResultCode();
                    resultCode.code = 6;
                    try {
                        Gson gson = new Gson();
                        ResultCode parsed = gson.fromJson(json, ResultCode.class);
                        if (parsed != null) resultCode = parsed;
                    } catch (JsonSyntaxException e) {
                        // After this toast the preset code 6 still applies, so the user also sees
                        // the database error alert.
                        Toast.makeText(ChangePasswordActivity.this, "Ops, encontramos um problema: "+e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    String msg;
                    // Default text for any code not matched below, including -999, which also
                    // opens the update prompt and still shows this alert afterwards.
                    msg = getString(R.string.not_connected_to_server);
                    if (resultCode.code == 0) { // success
                        msg = "Senha alterada com sucesso";
                    } else if (resultCode.code == 1) { // email fail format
                        msg = getString(R.string.invalid_email);
                    } else if (resultCode.code == 2) {
                        msg = getString(R.string.invalid_password);
                    } else if (resultCode.code == 3) {
                        msg = getString(R.string.invalid_password);
                    } else if (resultCode.code == 4) { // email do not exist
                        msg = "Email não cadastrado";
                    } else if (resultCode.code == 5) { // actual password do not accord
                        msg = "Senha atual não confere";
                    } else if (resultCode.code == 6) { // database fail
                        msg = getString(R.string.database_error);
                    } else if (resultCode.code == -999){
                        OnionUtil.askUpdateDialog(getApplicationContext());
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(ChangePasswordActivity.this);
                    builder.setMessage(msg)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog dialog = builder.create();
                    // Only a successful change closes the screen, once the alert goes away by OK
                    // or by back; every other code leaves the form open for another try.
                    if (resultCode.code == 0) { // success
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                onBackPressed();
                            }
                        });
                    }
                    dialog.show();
                }

                @Override
                public void notifyError(VolleyError error) {
                    // Every transport failure ends here, whatever its cause, with a generic title
                    // and suggestion instead of a server result code.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(ChangePasswordActivity.this);
                    builder.setTitle(getString(R.string.conection_error_title))
                            .setMessage(R.string.suggest_error)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            };

            // These are the form fields the script reads; lang_code is fixed at pt, matching the
            // Portuguese texts written in this class.
            Map<String, String> params = new HashMap<>();
            params.put("user_id", String.valueOf(userID));
            params.put("actual_password", encodedOldPassword);
            params.put("new_password", encodedPassword);
            params.put("lang_code", "pt");

            String url = OnionUtil.BASE_URL + "password_change.php";

            // The shared HTTP helper from UserLogin sends the form to url and answers through
            // result; it is given the application context rather than the activity.
            UserLogin.getInstance().getHttpServer()
                    .postHttpLaravelWithStatusCode(getApplicationContext(), result, url, params);
        } else if (isValidated) {
            progressDialog.dismiss();
        }

    }
    /**
     * Leaves the screen without sending, just as the back key would.
     */
    public void cancel(View view){
        onBackPressed();
    }
}
