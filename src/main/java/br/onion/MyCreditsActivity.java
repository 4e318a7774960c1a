/*
 * Shows the user's coupons fetched from the server, together with a box whose role depends on the
 * ORIGEM extra. When the screen is opened from the cart, the box validates a typed coupon and
 * hands it back as the activity result. Otherwise it shows the user's referral code and share
 * buttons. onCreate picks the mode, wires the views and sends the coupon-list request; that
 * request's callback fills the list or, when it is empty outside cart mode, turns the box into a
 * share panel. getUserCode supplies the code from cache or server, either to display it or to open
 * a share chooser via callIntentIndicate, and validarCupom ends in retornaCarrinho, which finishes
 * the activity.
 */
package br.onion;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import br.onion.manager.UserLogin;
import br.onion.model.Cupom;
import br.onion.model.ListCupom;
import br.onion.network.INetworkResult;
import br.onion.settings.StringValues;
import br.onion.util.FlurryUtils;
import br.onion.util.NavigationDrawer;
import br.onion.util.OnionUtil;

import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * View references are looked up once in onCreate and read later by the network callbacks and click
 * listeners, so they must all be assigned before the coupon request at the end of onCreate is
 * sent.
 */
public class MyCreditsActivity  extends AppCompatActivity {

    /**
     * Mode selector read from the ORIGEM extra and compared case-insensitively: "TELA_CARRINHO"
     * selects cart mode, and only "default" makes onPostCreate sync the drawer toggle; it stays
     * "default" when the intent has no extras.
     */
    String origem = "default";

    private RecyclerView listaCreditos;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private TextView txtTitleListaCredito, txtNenhumCredito, txtDescriptionBox1, txtDescriptionBox2, txtYourCode, txtLabelYourCode, txtTitleBox, tvShare;
    private EditText etCupomAvulso;
    private ArrayList<Cupom> listCupons;
    private RelativeLayout rootRL, rlBox;
    private Button btnGeneric;
    private RelativeLayout btnWhatsapp, btnMessenger, btnShare;
    private Space dummySpace;

    NavigationDrawer navigationDrawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_credits);

        FlurryUtils.viewCoupons();

        // getExtras returns null when the launching intent carried no extras, hence the guard
        // before reading ORIGEM.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            origem = extras.getString("ORIGEM", "default");
        }

        rootRL= (RelativeLayout) findViewById(R.id.rootRL);
        txtTitleListaCredito  = (TextView) findViewById(R.id.txtTitleListaCreditos);
        listaCreditos = (RecyclerView) findViewById(R.id.rcListaCreditos);
        mLayoutManager = new LinearLayoutManager(this);
        listaCreditos.setLayoutManager(mLayoutManager);

        etCupomAvulso = (EditText) findViewById(R.id.etCupomAvulso);
        btnGeneric = (Button) findViewById(R.id.btnGeneric);

        btnWhatsapp = (RelativeLayout) findViewById(R.id.btnWhatsapp);
        btnMessenger = (RelativeLayout) findViewById(R.id.btnMessenger);
        btnShare = (RelativeLayout) findViewById(R.id.btnShare);

        txtNenhumCredito = (TextView) findViewById(R.id.txtNenhumCredito);
        rlBox= (RelativeLayout) findViewById(R.id.rlBox);
        txtTitleBox = (TextView) findViewById(R.id.txtTitleBox);
        txtDescriptionBox1= (TextView) findViewById(R.id.txtDescriptionBox1);
        txtDescriptionBox2= (TextView) findViewById(R.id.txtDescriptionBox2);
        txtLabelYourCode = (TextView) findViewById(R.id.txtLabelYourCode);
        txtYourCode= (TextView) findViewById(R.id.txtYourCode);
        tvShare = (TextView) findViewById(R.id.tvShare);
        dummySpace = (Space) findViewById(R.id.dummySpace);

        // Writes false under this key on every open, so anything reading the preference afterwards
        // sees the screen as already visited.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("mycreditsactivity_never_visited", false).apply();

        // Cart mode: the code label is hidden, the free-text coupon field is shown and the generic
        // button validates whatever was typed.
        if(origem.equalsIgnoreCase("TELA_CARRINHO")){

            rootRL.setVisibility(View.VISIBLE);
            txtLabelYourCode.setVisibility(View.GONE);
            txtYourCode.setVisibility(View.GONE);
            etCupomAvulso.setVisibility(View.VISIBLE);

            txtTitleBox.setText(getResources().getString(R.string.box_title_cupon));
            txtDescriptionBox1.setText(getResources().getString(R.string.box_description_coupon_text));

            // The new params replace the ones from the layout file, pinning the description to the
            // top-left of the box; a BELOW rule with anchor 0 ties it to no sibling view.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.BELOW, 0);
            txtDescriptionBox1.setLayoutParams(params);
            txtDescriptionBox1.setGravity(Gravity.CENTER);

            btnGeneric.setText(getResources().getString(R.string.box_button_use_coupon));
            btnGeneric.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The raw text goes in untrimmed; validarCupom decides between returning an
                    // empty result and querying the server.
                    validarCupom(etCupomAvulso.getText().toString());
                }
            });

        } else {
            etCupomAvulso.setVisibility(View.GONE);
            txtLabelYourCode.setVisibility(View.VISIBLE);
            // May finish later than the next lines when the code is not cached, because
            // getUserCode then waits for a server reply before setting txtYourCode.
            getUserCode("SET_TEXT");
            txtYourCode.setVisibility(View.VISIBLE);

            txtTitleBox.setText(getResources().getString(R.string.box_title_indicate));

        	String key = "texto_indicacao1";
        	String textoIndicacao1 = null;
        	// A value from StringValues takes priority; the bundled resource is used only when
        	// that lookup returns null.
        	textoIndicacao1 = StringValues.getInstance(this).getString(key);
        	if (textoIndicacao1 != null) {
        	    txtDescriptionBox1.setText(textoIndicacao1);
        	}
            else {
            	String texto = getResources().getString(R.string.texto_indicacao1);
            	try {
                	texto = getResources().getString(R.string.texto_indicacao1);
            		// Fills the resource's first two format arguments with "20%"; if formatting
            		// throws, the unformatted resource text read above is still shown.
            		texto = String.format(texto, "20%", "20%");
             	}
             	catch(Exception ignore) {}
            	txtDescriptionBox1.setText(texto);
            }

        	key = "texto_indicacao2";
        	String textoIndicacao2 = null;
        	textoIndicacao2 = StringValues.getInstance(this).getString(key);
        	if (textoIndicacao2 != null) {
        	    txtDescriptionBox2.setText(textoIndicacao2);
        	}
        	else {
               	String texto = getResources().getString(R.string.texto_indicacao2);
               	try {
                   	texto = getResources().getString(R.string.texto_indicacao2);
               		// Same fallback as the first description: the formatted resource when
               		// possible, the raw resource when format throws.
               		texto = String.format(texto, "20%", "20%");
                }
                catch(Exception ignore) {}
               	txtDescriptionBox2.setText(texto);
        	}

        	if (!"examplemenu".equals("examplemenu")) {
               	txtDescriptionBox1.setText(getResources().getString(R.string.texto_indicacao1));
               	txtDescriptionBox2.setText(getResources().getString(R.string.texto_indicacao2));
            }

            txtDescriptionBox2.setVisibility(View.VISIBLE);

            btnGeneric.setText(getResources().getString(R.string.box_button_indicate));
            btnGeneric.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resolves the code first, from cache or server, then opens the share chooser
                    // with it.
                    getUserCode("CALL_INDICATE");
                }
            });

            // The drawer exists only outside the cart mode, so navigationDrawer stays null when
            // origem is "TELA_CARRINHO".
            navigationDrawer = new NavigationDrawer(this, R.id.drawer_layout);
        }

        // Handles the coupon-list reply; a null response leaves every view as onCreate set it.
        INetworkResult callback = new INetworkResult() {
            @Override
            public void notifySuccess(String response) {
                if (response != null) {
                    Gson gson = new Gson();
                    // Gson yields null for an empty body, which the next check routes to the
                    // empty-list branch together with a null list or a size of 0.
                    ListCupom listCupom = gson.fromJson(response, ListCupom.class);

                    if (listCupom != null && listCupom.getList() != null && listCupom.getList().size() > 0) {
                        rootRL.setVisibility(View.VISIBLE);
                        txtNenhumCredito.setVisibility(View.GONE);
                        // The adapter gets the coupons, the mode string and this activity; the
                        // list stays empty-looking until this adapter is set.
                        mAdapter = new CreditosAdapter(listCupom.getList(), origem, MyCreditsActivity.this);
                        listaCreditos.setAdapter(mAdapter);

                    } else {
                        rootRL.setVisibility(View.VISIBLE);
                        listaCreditos.setVisibility(View.GONE);
                        // The "no credits" message stays visible only in cart mode, because the
                        // next block hides it again for every other origin.
                        txtNenhumCredito.setVisibility(View.VISIBLE);

                        if(!origem.equalsIgnoreCase("TELA_CARRINHO")) {
                        	txtNenhumCredito.setVisibility(View.GONE);
                            txtTitleListaCredito.setVisibility(View.GONE);
                        	txtTitleBox.setVisibility(View.GONE);

                        	// Outside cart mode with no coupons, the title views are hidden and
                        	// the code and description texts are enlarged, so the box becomes the
                        	// main content of the screen.
                        	txtYourCode.setTextSize(26f);
                        	txtDescriptionBox1.setTextSize(16f);
                        	txtDescriptionBox2.setTextSize(14f);
                        	txtDescriptionBox2.setVisibility(View.VISIBLE);

                        	// Converts 8 dp to pixels for the left, top and right margins of the
                        	// box; the bottom margin stays 0.
                        	int pxl = OnionUtil.getDpAsPixel(MyCreditsActivity.this, 8);
                        	int pxt = OnionUtil.getDpAsPixel(MyCreditsActivity.this, 8);
                        	int pxr = OnionUtil.getDpAsPixel(MyCreditsActivity.this, 8);
                        	int pxb = 0;

                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            params.setMargins(pxl, pxt, pxr, pxb);
                            params.addRule(RelativeLayout.CENTER_VERTICAL);
                            rlBox.setLayoutParams(params);

                            // Each check decides whether the matching share button is shown, and
                            // therefore whether its click listener is attached below.
                            boolean whatsappInstalled = appInstalledOrNot("com.whatsapp");
                            boolean messengerInstalled = appInstalledOrNot("com.facebook.orca");

                            // installedApps counts the installed messaging apps: both installed
                            // gives 2 and shows both buttons; only one gives 1 and shows just that
                            // one; none gives 0 and leaves only the generic share button,
                            // relabelled.
                            int installedApps = (whatsappInstalled) ? 1 : 0;
                            installedApps = (messengerInstalled) ? (installedApps+1) : installedApps;

                            // INVISIBLE rather than GONE keeps the generic button's space in the
                            // layout while the share buttons take over.
                            btnGeneric.setVisibility(View.INVISIBLE);
                            btnShare.setVisibility(View.VISIBLE);
                            dummySpace.setVisibility(View.VISIBLE);

                            if(installedApps == 2) {
                                btnWhatsapp.setVisibility(View.VISIBLE);
                                btnMessenger.setVisibility(View.VISIBLE);
                            } else if (installedApps == 1) {
                                if(whatsappInstalled) {
                                    btnWhatsapp.setVisibility(View.VISIBLE);
                                    btnMessenger.setVisibility(View.GONE);
                                } else {
                                    btnWhatsapp.setVisibility(View.GONE);
                                    btnMessenger.setVisibility(View.VISIBLE);
                                }
                            } else {
                                btnWhatsapp.setVisibility(View.GONE);
                                btnMessenger.setVisibility(View.GONE);
                                // With no messaging app found, the remaining share button gets the
                                // generic indicate label instead of its layout text.
                                tvShare.setText(R.string.box_button_indicate);
                            }

                            String url = "http://referral.example/indicacao?msg_id=v1&user_code=<user_code>";

                            String textoDefault = OnionUtil.getString("txt_indicate_app", R.string.txt_indicate_app, MyCreditsActivity.this);
                            String texto = (!"examplemenu".equals("examplemenu")) ? getResources().getString(R.string.txt_indicate_app) : textoDefault;

                            if("examplemenu".equals("examplemenu")) {
                                texto += url;
                            }

                            // Built once here and captured by both click listeners. The code may
                            // arrive after the list, so it is put in at the click, from txtYourCode:
                            // CODIGO_USER in the message text and <user_code> in the link are its
                            // placeholders; a code "ABC12" gives "...&user_code=ABC12".
                            final String textShare = texto;

                            // A listener is attached only to a visible button; a hidden one keeps
                            // whatever listener the layout gave it.
                            if(btnWhatsapp.getVisibility() == View.VISIBLE) {
                                btnWhatsapp.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // A null or empty code shows the same error toast as a
                                        // failed launch, so the user gets feedback instead of a
                                        // message without a code.
                                        if(txtYourCode.getText() != null && !txtYourCode.getText().equals("")) {
                                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                            sendIntent.setType("text/plain");
                                            sendIntent.setPackage("com.whatsapp");
                                            sendIntent.putExtra(Intent.EXTRA_TEXT, textShare.replace("CODIGO_USER", txtYourCode.getText()).replace("<user_code>", txtYourCode.getText()));
                                            FlurryUtils.clickIndicateOnionMenu("WhatsApp");
                                            try {
                                                // setPackage limits the send intent to one app; if
                                                // that app cannot take it, ActivityNotFoundException
                                                // is caught and reported with a toast.
                                                startActivity(sendIntent);
                                            } catch(ActivityNotFoundException ex) {
                                                Toast.makeText(MyCreditsActivity.this, R.string.error_sharing_whatsapp, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(MyCreditsActivity.this, R.string.error_sharing_whatsapp, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }

                            if(btnMessenger.getVisibility() == View.VISIBLE) {
                                btnMessenger.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(txtYourCode.getText() != null && !txtYourCode.getText().equals("")) {
                                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                            sendIntent.setType("text/plain");
                                            sendIntent.setPackage("com.facebook.orca");
                                            // Same placeholder substitution as the other button,
                                            // using whatever txtYourCode shows at the moment of
                                            // the click.
                                            sendIntent.putExtra(Intent.EXTRA_TEXT, textShare.replace("CODIGO_USER", txtYourCode.getText()).replace("<user_code>", txtYourCode.getText()));
                                            FlurryUtils.clickIndicateOnionMenu("Messenger");
                                            try {
                                                startActivity(sendIntent);
                                            } catch (ActivityNotFoundException ex) {
                                                Toast.makeText(MyCreditsActivity.this, R.string.error_sharing_messenger, Toast.LENGTH_LONG).show();
                                            }

                                        } else {
                                            Toast.makeText(MyCreditsActivity.this, R.string.error_sharing_messenger, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }

                            // Unlike the two app buttons, this one does not read txtYourCode; it
                            // resolves the code again through getUserCode and opens the system
                            // chooser.
                            btnShare.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    getUserCode("CALL_INDICATE");
                                }
                            });

                        } else {
                            // Cart mode with an empty list keeps the coupon box titled, above the
                            // "no credits" message.
                            txtTitleBox.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            @Override
            public void notifyError(VolleyError error) {
                // A failed request is only logged; the screen keeps the state onCreate gave it,
                // with no list and no message.
                Log.e("ERRO", "ERRO GET COUPONS");
            }
        };

        // The coupon endpoint template has its <user_id> placeholder replaced with the logged-in
        // user's id.
        String assembledUrl = OnionUtil.URL_GET_COUPONS.replace("<user_id>", String.valueOf(UserLogin.getInstance().getUserID(this)));
        UserLogin.getInstance().getHttpServer().getHttpLaravelWithStatusCode(this, callback, assembledUrl, null);

    }

    /**
     * Returns true when the package manager knows the package name and false when it throws
     * NameNotFoundException; no other exception is caught here.
     */
    private boolean appInstalledOrNot(String packageName) {
        PackageManager pm = getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Takes the code from UserLogin when present; when it is null or empty, the code is fetched
     * from the server and the action runs in the reply callback. Any action other than "SET_TEXT"
     * or "CALL_INDICATE" does nothing. The fetched code is not written back to UserLogin here, so
     * every later call fetches it again while the cache stays empty.
     */
    private void getUserCode(final String action) {
        // A one-element array so the anonymous callback can store the fetched code in a variable
        // that must be final.
        final String[] user_code = {UserLogin.getInstance().getUserCode(this)};
        if(user_code[0] == null || user_code[0].equals("")) {

            INetworkResult callback = new INetworkResult() {
                @Override
                public void notifySuccess(String response) {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        // A reply without a "user_code" field throws JSONException, which is only
                        // printed, so neither the text nor the share chooser appears.
                        user_code[0] = jsonObj.getString("user_code");
                        if(action.equals("SET_TEXT")) {
                            txtYourCode.setText(user_code[0]);
                        } else if(action.equals("CALL_INDICATE")) {
                            callIntentIndicate(user_code[0]);
                        }
                    }catch (JSONException jEx){
                        jEx.printStackTrace();
                    }
                }

                @Override
                public void notifyError(VolleyError error) {
                    // On a network failure the requested action is silently dropped; the user sees
                    // no toast.
                    Log.e("ERROR", "ERROR GET USER CODE");
                }
            };

            String assembledUrl = OnionUtil.URL_GET_USERCODE.replace("<user_id>", String.valueOf(UserLogin.getInstance().getUserID(this)));
            UserLogin.getInstance().getHttpServer().getHttpLaravelWithStatusCode(this, callback, assembledUrl, null);

        } else {
            if(action.equals("SET_TEXT")) {
                txtYourCode.setText(user_code[0]);
            } else if(action.equals("CALL_INDICATE")) {
                callIntentIndicate(user_code[0]);
            }
        }
    }

    /**
     * Builds the share text from the indicate string with CODIGO_USER replaced, then appends the
     * referral link with <user_code> replaced; a code "ABC12" ends the text with
     * "...&user_code=ABC12". The chooser lets the user pick any app that accepts plain text.
     */
    private void callIntentIndicate(String user_code) {
        FlurryUtils.clickIndicateOnionMenu("Somewhere else");

        String url = "http://referral.example/indicacao?msg_id=v1&user_code=<user_code>";
        url = url.replace("<user_code>", user_code);

        String textoDefault = OnionUtil.getString("txt_indicate_app", R.string.txt_indicate_app, this);
        String texto = (!"examplemenu".equals("examplemenu")) ? getResources().getString(R.string.txt_indicate_app) : textoDefault;

        if("examplemenu".equals("examplemenu")) {
            texto = texto.replace("CODIGO_USER", user_code);
            texto += url;
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, texto);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Compartilhar usando"));
    }

    /**
     * An input of exactly "" returns RESULT_OK with an empty EXTRA_TEXT and closes the screen, so
     * the caller gets no coupon. The emptiness check runs before trim, so input made only of
     * spaces is sent to the server as an empty code instead of taking that branch.
     */
    public void validarCupom(String cupom) {
        String restaurantID = UserLogin.getInstance().getRestaurantID(this);
        if(!cupom.equalsIgnoreCase("")) {
            // Normalises the code before it goes into the query: " abc1 " becomes "ABC1", and
            // Uri.encode escapes any characters that are not safe in a URL.
            String codigoCupom = cupom.trim().toUpperCase();
            String urlWebservice = OnionUtil.URL_LARAVEL_CONSULTA_CUPOM + "?restaurant=" + restaurantID + "&code=" + Uri.encode(codigoCupom) + "&user_id=" + UserLogin.getInstance().getUserID(this);

            INetworkResult callback = new INetworkResult() {

                @Override
                public void notifySuccess(String response) {
                    try {
                        Log.e("CUPOM", "" + response);

                        Gson gson = new Gson();
                        // A null parse result, for example from an empty body, shows "Cupom
                        // inválido."; malformed JSON throws and reaches the catch below, which
                        // shows the same toast.
                        Cupom cupomEncontrado = gson.fromJson(response, Cupom.class);

                        if (cupomEncontrado != null) {
                            retornaCarrinho(cupomEncontrado);
                        } else {
                            Toast.makeText(MyCreditsActivity.this, "Cupom inválido.", Toast.LENGTH_LONG).show();
                        }

                    } catch (Exception e) {
                        Log.e("OrderConfirmation", "" + e.getMessage());
                        Toast.makeText(MyCreditsActivity.this, "Cupom inválido.", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void notifyError(VolleyError error) {
                    // No response at all (e.g. no connection) is treated as a generic failure
                    int statusCode = error.networkResponse != null ? error.networkResponse.statusCode : 0;
                    String msgError = null;

                    // The server's "msg" field is read only when a response body exists; a body
                    // that is not JSON or has no "msg" leaves msgError null.
                    if (error.networkResponse != null && error.networkResponse.data != null) {

                        try {
                            String bodyResponse = new String(error.networkResponse.data, "UTF-8");
                            JSONObject mainObject = new JSONObject(bodyResponse);
                            Log.e("ErrorJson", "" + mainObject.toString());
                            msgError = mainObject.getString("msg");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                    }

                    // Only 404 and 401 count as an invalid coupon: a 401 whose body has a "msg"
                    // field shows that message, and without one shows "Cupom inválido.". Any other
                    // status, including 0 for no response, shows the generic validation problem.
                    if(statusCode == 404 || statusCode == 401){
                        if(msgError != null){
                            Toast.makeText(MyCreditsActivity.this, msgError, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(MyCreditsActivity.this, "Cupom inválido.", Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(MyCreditsActivity.this, "Problemas para validar o cupom.", Toast.LENGTH_LONG).show();
                    }
                }
            };

            // Unlike the other requests in this class, this one passes the application context
            // rather than the activity.
            UserLogin.getInstance().getHttpServer().getHttpLaravelWithStatusCode(getApplicationContext(), callback, urlWebservice, null);
        } else {
            Intent i = new Intent();
            i.putExtra(Intent.EXTRA_TEXT, "");
            setResult(RESULT_OK, i);
            finish();
        }
    }

    /**
     * Serialises the found coupon back to JSON and returns it in EXTRA_TEXT with RESULT_OK, so the
     * caller receives the coupon as text and must parse it again.
     */
    public void retornaCarrinho(Cupom cupom) {
        Gson gson = new Gson();
        String json = gson.toJson(cupom);

        Intent i = new Intent();
        i.putExtra(Intent.EXTRA_TEXT, json);
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // navigationDrawer is only created outside the cart mode, and this sync runs only for the
        // "default" origin.
        if (origem.equalsIgnoreCase("default")) {
            // Syncs the hamburger icon with the drawer's open or closed state after the activity's
            // restored state has been applied.
            navigationDrawer.getDrawerToggle().syncState();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Activate the navigation drawer toggle
        if (navigationDrawer != null && navigationDrawer.getDrawerToggle().onOptionsItemSelected(item)) {
            return true;
        }
        return true;
    }
}
