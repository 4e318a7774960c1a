/*
 * Collects a suggestion for an establishment, made up of a name, a city and an optional comment,
 * and posts it to the server. The button listener checks that name and city are not blank, and
 * only then calls enviarSugestao. That method shows a progress dialog, builds the form parameters
 * with the logged-in user's id, and hands them to the shared HTTP server together with a callback.
 * The callback closes the progress dialog and shows a success or an error alert, and only success
 * clears the fields. The navigation drawer is built in onCreate and later used by onPostCreate and
 * the options-menu handler.
 */
package br.onion;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import br.onion.manager.UserLogin;
import br.onion.network.INetworkResult;
import br.onion.util.NavigationDrawer;
import br.onion.util.OnionUtil;

import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

public class SuggestActivity extends AppCompatActivity {

    /**
     * These references to the form inputs are set in onCreate and read twice: when the button is
     * clicked to validate, and inside the asynchronous callback to clear the fields.
     */
    EditText nomeEstabelecimento;
    EditText cidadeEstabelecimento;
    EditText comentario;

    NavigationDrawer navigationDrawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_suggest);

        navigationDrawer = new NavigationDrawer(this, R.id.drawer_layout);

        nomeEstabelecimento = (EditText) findViewById(R.id.nomeEstabelecimento);
        cidadeEstabelecimento = (EditText) findViewById(R.id.cidadeEstabelecimento);
        comentario = (EditText) findViewById(R.id.comentario);
        Button enviarSugestao = (Button) findViewById(R.id.btnEnviarSugestao);

        enviarSugestao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming is used only for this check, so "   " counts as empty, but the values
                // sent later are the raw, untrimmed text. The comment field is not checked and may
                // be empty.
                if (nomeEstabelecimento.getText().toString().trim().equals("") || cidadeEstabelecimento.getText().toString().trim().equals("")) {
                    // The warning reuses the connection-error title string, paired with the
                    // suggestion-specific warning message.
                    AlertDialog mensagem_alerta = new AlertDialog.Builder(SuggestActivity.this)
                            .setTitle(getString(R.string.conection_error_title))
                            .setMessage(R.string.suggest_warning)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            })
                            .create();
                    mensagem_alerta.show();
                } else {
                    enviarSugestao();
                }

            }
        });
    }

    private void enviarSugestao() {
        // A new dialog is made for each submission. It is final so that both callbacks below can
        // dismiss it.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getResources().getString(R.string.suggest_saving));
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        String url = OnionUtil.URL_LARAVEL_SUGESTAO;
        // The int user id is turned into its decimal string because the parameter map holds only
        // String values.
        String userId = Integer.toString(UserLogin.getInstance().getUserID(this));

        // These keys are the field names the server receives. Name and city go out exactly as
        // typed, including any surrounding spaces.
        Map<String, String> params = new HashMap<>();
        params.put("name_establishment", nomeEstabelecimento.getText().toString());
        params.put("city_establishment", cidadeEstabelecimento.getText().toString());
        params.put("comment", comentario.getText().toString());
        params.put("user_id", userId);

        INetworkResult networkResult = new INetworkResult() {
            @Override
            public void notifySuccess(String response) {
                // The progress dialog is dismissed before the result alert so the two do not
                // stack.
                progressDialog.dismiss();

                AlertDialog mensagem_alerta = new AlertDialog.Builder(SuggestActivity.this)
                        .setTitle(getString(R.string.suggest_success_title))
                        .setMessage(R.string.suggest_success)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                mensagem_alerta.show();
                // The inputs are emptied only after a confirmed success, so the next suggestion
                // starts from a blank form.
                if (nomeEstabelecimento != null) {
                    nomeEstabelecimento.setText("");
                }
                if (cidadeEstabelecimento != null) {
                    cidadeEstabelecimento.setText("");
                }
                if (comentario != null) {
                    comentario.setText("");
                }
            }

            @Override
            public void notifyError(VolleyError error) {
                // On failure the typed text is left in place, so the user can send again after
                // closing the alert.
                progressDialog.dismiss();

                AlertDialog mensagem_alerta = new AlertDialog.Builder(SuggestActivity.this)
                        .setTitle(getString(R.string.conection_error_title))
                        .setMessage(R.string.suggest_error)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                mensagem_alerta.show();
            }
        };

        // The request gets the application context, while the dialogs use the activity. The call
        // returns at once, and the outcome arrives later through networkResult.
        UserLogin.getInstance().getHttpServer().postHttpLaravelWithStatusCode(getApplicationContext(), networkResult, url, params);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Syncing here, after onCreate and any state restore, makes the toggle indicator match
        // whether the drawer is open or closed.
        navigationDrawer.getDrawerToggle().syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first look at the item. Both paths return true, so every menu
        // item is reported as consumed.
        if (navigationDrawer.getDrawerToggle().onOptionsItemSelected(item)) {
            return true;
        }
        return true;
    }
}
