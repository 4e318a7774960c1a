/*
 * Sign-in screen that offers Facebook login, manual registration and a link to the
 * existing-account login screen, and asks for fine location. On each return to the front,
 * onResumeFragments looks for a Facebook access token. With a token, it fetches the user's name
 * and email from the Graph API and exchanges them with the backend's auth_facebook endpoint, then
 * saves the returned user, user code and addresses through UserLogin before calling
 * UserLogin.login. Without a token, a manually logged user is logged in from the id kept in the
 * "PersistentFile" preferences. Granting location starts a background thread that polls GPSOnion
 * and stores the position in UserLogin.
 */
package br.onion;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import br.onion.manager.OnionMenu;
import br.onion.manager.UserLogin;
import br.onion.model.Address;
import br.onion.model.User;
import br.onion.network.HttpServer;
import br.onion.network.INetworkResult;
import br.onion.util.OnionUtil;

import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is split between the activity's own fields and the UserLogin singleton, which holds the
 * login flags, token, location and addresses used by every step here through getInstance.
 */
public class BeginActivity extends FragmentActivity {

    /**
     * Request code for the location permission; onRequestPermissionsResult acts only when the
     * answer comes back with this value.
     */
    final int REQ_PERMISSION = 1;
    /**
     * While this is not null, the create-account button shows it instead of opening the
     * registration screen; onCreate resets it to null.
     */
    private AlertDialog alertDialogCadastro = null;
    static final String TAG = "BeginActivity";
    CallbackManager callbackManager;
    /**
     * Request code used when opening CadastroManualActivity; onActivityResult hands that result to
     * the Facebook callback manager without checking it.
     */
    static final int RESULT_CADASTRO= 1;
    /**
     * True between onResume and onPause.
     */
    private boolean isResume;

    /**
     * Created together with gpsThread, and only after the location permission is granted.
     */
    private GPSOnion mGPS;
    Thread gpsThread;

    @Override
    protected void onStart() {
        super.onStart();
        // One app view hit goes to the application's APP_TRACKER on every start, including returns
        // from other screens.
        Tracker mTracker = ((OnionMenu) this.getApplication()).getTracker(
                OnionMenu.TrackerName.APP_TRACKER);
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HttpServer http = new HttpServer();
        // The session check runs before the EXIT test, so it happens even when the activity closes
        // at once.
        http.verifySession(BeginActivity.this);
        // Close when started with the EXIT flag
        if (getIntent().getBooleanExtra("EXIT", false)) {
            this.finish();
            // Returning here keeps the layout and listeners from being set up on an activity that
            // is already finishing.
            return;
        }

        Display display = getWindowManager().getDefaultDisplay();
        int width;
        int height;
        Point size = new Point();
        // Display.getSize is missing on old platform versions, where the call throws
        // NoSuchMethodError and the deprecated getWidth and getHeight are used instead.
        try
        {
            display.getSize(size);
            width = size.x;
            height = size.y;

        }
        catch (NoSuchMethodError e)
        {
            width = display.getWidth();
            height = display.getHeight();
        }
        // The size is stored through OnionUtil; for example, a 1080 by 1920 portrait screen stores
        // width 1080 and height 1920.
        OnionUtil.setDeviceWidth(width, this);
        OnionUtil.setDeviceHeight(height, this);

        setContentView(R.layout.activity_login);

        LoginButton loginButton = (LoginButton)findViewById(R.id.login_button);
        // The email permission is what lets the later Graph request return an email field; without
        // it, email falls back to an empty string.
        loginButton.setReadPermissions("email");

//+++++++++++++++++++++++++++++++++++++++++++++++++++++LOGIN COM FACEBOOK+++++++++++++++++++++++++++++++++++++++++++++++++++++++
        callbackManager = CallbackManager.Factory.create();

        // The callback only updates the views and UserLogin. The backend exchange happens in
        // onResumeFragments, which runs again when the activity comes back from the Facebook login
        // screen.
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                // After a Facebook login, the create-account button, its separator image and the
                // manual logout button are hidden, the manual-login flag is cleared and the raw
                // token string is stored in UserLogin.
                Button btnCriarConta = (Button)findViewById(R.id.btnCriarConta);
                ImageView ivOu = (ImageView) findViewById(R.id.imageOu);
                btnCriarConta.setVisibility(View.GONE);
                ivOu.setVisibility(View.GONE);

                UserLogin.getInstance().setManualLogged(BeginActivity.this, false);
                UserLogin.getInstance().setAccessToken(loginResult.getAccessToken().getToken());

                Button manualButton = (Button) findViewById(R.id.logout_manual_button);
                manualButton.setVisibility(View.GONE);

                Log.e("LOGIN FB", "SUCCESS");

            }

            // Cancel and error only log, leaving the screen as it was.
            @Override
            public void onCancel() {

                 Log.e("LOGIN FB", "Cancel");

            }

            @Override
            public void onError(FacebookException e) {

               Log.e("LOGIN FB", "Error");
               Log.e("LOGIN FB", "Exception: >> "+ e);

            }
        });
//+++++++++++++++++++++++++++++++++++++++++++++++++++++fIM LOGIN COM FACEBOOK+++++++++++++++++++++++++++++++++++++++++++++++++++++++

//*****************************************CADASTRO MANUAL*******************************************************************************
        Button btnCriarConta = (Button) findViewById(R.id.btnCriarConta);
        // Reset on every create; while it stays null, a click opens the registration screen.
        alertDialogCadastro = null;
        btnCriarConta.setOnClickListener( new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(alertDialogCadastro != null)
                    alertDialogCadastro.show();
                else{
                    // The screen name "Register" is set on the shared tracker before sending, so
                    // this hit is recorded against that screen.
                    Tracker tracker = ((OnionMenu)getApplication()).getTracker(
                            OnionMenu.TrackerName.APP_TRACKER);
                    tracker.setScreenName("Register");
                    tracker.send(new HitBuilders.AppViewBuilder().build());
                    Intent tela= new Intent();
                    tela.setClass(BeginActivity.this, CadastroManualActivity.class);
                    // Started for a result with RESULT_CADASTRO; the result arrives in
                    // onActivityResult.
                    startActivityForResult(tela, RESULT_CADASTRO);
                }
            }
        });
        // The already-registered area opens LoginActivity without expecting a result.
        RelativeLayout jaCadastrado = (RelativeLayout) findViewById(R.id.rlJaSouCadastrado);
        jaCadastrado.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent login = new Intent();
                login.setClass(BeginActivity.this, LoginActivity.class);
                startActivity(login);
            }
        });

        // The permission is requested only when missing. When it is already granted, no request is
        // made, so onRequestPermissionsResult is not reached from here and no GPS thread starts.
        if(!checkPermission()) {
            askPermission();
        }

    }



    /**
     * Below Android 6.0 (API 23) there are no runtime permissions, so location counts as granted;
     * from 6.0 on, this returns whether ACCESS_FINE_LOCATION is granted right now.
     */
    private boolean checkPermission() {
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            if(result == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    private void askPermission() {
        // The answer arrives asynchronously in onRequestPermissionsResult with requestCode
        // REQ_PERMISSION.
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, REQ_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQ_PERMISSION: {
                // grantResults can be empty when the request is interrupted, so its length is
                // checked before reading the single entry for ACCESS_FINE_LOCATION.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    mGPS = new GPSOnion(BeginActivity.this);
                    // Polling runs off the main thread because it sleeps. Any exception, including
                    // an interrupt during a sleep, shows a toast on the UI thread and leaves the
                    // location unset.
                    gpsThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1500);
                                // tries counts reads: one before the loop and one per pass. That
                                // gives at most 30 reads and 30 pauses of 1.5 s, about 45 s in
                                // total.
                                int tries = 1;
                                mGPS.getLocation();
                                double latitude = mGPS.getLatitude();
                                double longitude = mGPS.getLongitude();
                                // Poll the GPS until a location arrives or 30 tries have passed
                                while((latitude == 0.0 || longitude == 0.0) && tries != 30) {
                                    BeginActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                        }
                                    });
                                    Thread.sleep(1500);
                                    mGPS.getLocation();
                                    latitude = mGPS.getLatitude();
                                    longitude = mGPS.getLongitude();
                                    tries++;
                                }

                                // The last values read are stored even after 30 tries, so one or
                                // both coordinates may still be 0.0.
                                UserLogin.getInstance().setLocation(latitude, longitude);

                            } catch (Exception e) {
                                BeginActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(BeginActivity.this, R.string.msg_couldnt_get_your_localization, Toast.LENGTH_LONG).show();
                                    }
                                });

                                e.printStackTrace();
                            }
                        }
                    });

                    gpsThread.start();
                }
            }
        }
    }


    /**
     * Runs after fragments resume on every return to this screen, so automatic login is attempted
     * each time the activity comes to the front, not only at launch.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onResumeFragments()
    {
        super.onResumeFragments();

        // The stored user id comes from the private "PersistentFile" preferences, with -1 meaning
        // none is saved.
        SharedPreferences settings = getSharedPreferences("PersistentFile", Activity.MODE_PRIVATE);
        final UserLogin userLogin = UserLogin.getInstance();
        Log.e(TAG,"onResumeFragments");

        // The Facebook branch is chosen whenever the SDK holds a current token, even if the
        // manual-login flag is also set.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        //****************PRECONCECTED FACEBOOK - LOGIN AUTOMATICO**********************
        if(accessToken != null){
            Log.e("ACCESS TOKEN", "present");
            //CONNECTION WITH FACEBOOK
            final Activity context = this;
            int userId = settings.getInt("userId", -1);
            // A server round trip is made only when UserLogin reports not logged in or no id is
            // stored; otherwise the stored id is used directly in the else branch.
            if (!userLogin.isLogged(context) || userId==-1) {
                GraphRequest request = GraphRequest.newMeRequest(
                        accessToken,
                        new GraphRequest.GraphJSONObjectCallback() {

                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                Log.e("RESPONSE", "" + response.toString());
                                // The id and token are read from the current token at callback
                                // time, not from the token captured above.
                                final String facebook_id = AccessToken.getCurrentAccessToken().getUserId();
                                String name, email;
                                final String access_token = AccessToken.getCurrentAccessToken().getToken();
                                // If the Graph request failed, object can be null or lack a field;
                                // the catch turns either case into an empty name or email.
                                try {
                                    name = object.getString("name");
                                } catch (Exception e) {
                                    Log.e("Exception", "" + e.toString());
                                    name = "";
                                }
                                try {
                                    email = object.getString("email");
                                } catch (Exception e) {
                                    Log.e("Exception", "" + e.toString());
                                    email = "";
                                }
                                String url = OnionUtil.BASE_LARAVEL_URL + "user/auth_facebook";
                                // The same three values go both into this map and into the query
                                // string below, and both are passed to the request.
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("facebook_id", facebook_id);
                                params.put("access_token", access_token);
                                params.put("facebook_email", email);

                                url += "?facebook_id=" + facebook_id + "&access_token=" + access_token + "&facebook_email=" + email;
                                // The progress dialog stays up until notifySuccess or notifyError
                                // dismisses it.
                                final ProgressDialog progressDialog = new ProgressDialog(BeginActivity.this);
                                progressDialog.setIndeterminate(true);
                                progressDialog.show();
                                final String facebookName = name;
                                final String facebookEmail = email;
                                INetworkResult listener = new INetworkResult() {
                                    @Override
                                    public void notifySuccess(String requestResult) {
                                        Log.e("RESPONSE NETWORK", "" + requestResult);
                                        progressDialog.dismiss();
                                        try {
                                            JSONObject mJson = new JSONObject(requestResult);
                                            // Gson reads untyped JSON numbers as Double, so an id
                                            // of 42 arrives as 42.0 and intValue gives 42.
                                            int id = ((Double) new Gson().fromJson(requestResult, HashMap.class).get("id")).intValue();
                                            try {
                                                //SAVE THE USER
                                                User user = new Gson().fromJson(mJson.toString(), User.class);
                                                User.saveCurrentUser(user, getApplicationContext());
                                                //SAVE USER_CODE
                                                UserLogin.getInstance().setUserCode(getApplicationContext(), user.getUser_code());
                                                try {
                                                    // The login state is cleared, saved with the user's
                                                    // id, then set again. The response's addresses array
                                                    // is then parsed as a list of Address and stored in
                                                    // UserLogin.
                                                    userLogin.setLogoutClicked(false);
                                                    userLogin.setLogged(context, false);
                                                    userLogin.saveLoginState(context, false, user.getId());
                                                    userLogin.setLogged(context, true);
                                                    Type listAddressType = new TypeToken<ArrayList<Address>>() {}.getType();
                                                    ArrayList<Address> addressArrayList = new Gson().fromJson(mJson.getString("addresses"), listAddressType);
                                                    userLogin.setUserAddresses(addressArrayList,BeginActivity.this);

                                                } catch (JSONException e) {
                                                    Crashlytics.logException(e);
                                                    e.printStackTrace();
                                                }
                                            } catch (Exception e) {
                                                Crashlytics.logException(e);
                                                Toast.makeText(BeginActivity.this, R.string.generic_error_message, Toast.LENGTH_LONG).show();
                                            }


                                            // Login goes ahead with the id read from the response
                                            // even if saving the user failed.
                                            UserLogin.login(BeginActivity.this, false, id);


                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            // A response that is not valid JSON is routed to
                                            // notifyError. A VolleyError built from a message
                                            // carries no networkResponse, so it lands in the
                                            // connection-error branch.
                                            notifyError(new VolleyError(e.getMessage()));
                                        }
                                    }

                                    @Override
                                    public void notifyError(VolleyError errorResponse) {
                                        // Both error paths first close the progress dialog and log
                                        // out of Facebook, so the next resume finds no token and
                                        // does not repeat the automatic exchange.
                                        progressDialog.dismiss();
                                        LoginManager.getInstance().logOut();


                                        // Only responses that carry an HTTP status are inspected
                                        // here; the body is decoded as UTF-8 when present, and
                                        // only status 400 leads to any message.
                                        if (errorResponse.networkResponse != null) {
                                            String status = String.valueOf(errorResponse.networkResponse.statusCode);
                                            String errorMessage = null;
                                            if (errorResponse.networkResponse.data != null) {
                                                try {
                                                    errorMessage = new String(errorResponse.networkResponse.data, "UTF-8");
                                                } catch (UnsupportedEncodingException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            if (status.equals("400")) {
                                                if (errorMessage != null) {
                                                    // A 400 body is read as a map from field name to a
                                                    // list of error codes, and each code is handled in
                                                    // turn.
                                                    Map<String, ArrayList<String>> map = new Gson().fromJson(errorMessage, HashMap.class);
                                                    Set<Map.Entry<String, ArrayList<String>>> entries = map.entrySet();
                                                    String errosGeral = "";
                                                    for (Map.Entry entry : entries) {
                                                        for (int i = 0; i < ((ArrayList<String>) entry.getValue()).size(); i++) {
                                                            switch (((ArrayList<String>) entry.getValue()).get(i)) {
                                                                case "facebook_id_not_exists":
                                                                    // An unknown Facebook id opens
                                                                    // CadastroFacebookActivity with the Graph name and
                                                                    // email, the Facebook id and the token.
                                                                    Intent cadastro = new Intent(context, CadastroFacebookActivity.class);
                                                                    cadastro.putExtra("facebook_id", facebook_id);
                                                                    cadastro.putExtra("name", facebookName);
                                                                    cadastro.putExtra("email", facebookEmail);
                                                                    cadastro.putExtra("access_token", access_token);
                                                                    context.startActivity(cadastro);
                                                                    break;
                                                                case "facebook_id_required":
                                                                    // Messages are joined without separators; for
                                                                    // example, the codes facebook_id_required and
                                                                    // access_token_required give the Facebook error text
                                                                    // twice in one string.
                                                                    errosGeral += getString(R.string.facebook_error_message);
                                                                    break;
                                                                case "access_token_required":
                                                                    errosGeral += getString(R.string.facebook_error_message);
                                                                    break;
                                                                default:
                                                                    errosGeral += getString(R.string.unexpected_error_message);
                                                                    break;
                                                            }
                                                        }
                                                    }

                                                    // No dialog appears when the only code was
                                                    // facebook_id_not_exists, since that case adds no
                                                    // text.
                                                    if (errosGeral.length() > 0) {
                                                        AlertDialog.Builder alert = new AlertDialog.Builder(BeginActivity.this);
                                                        alert.setMessage(errosGeral);
                                                        alert.setPositiveButton("OK", null);
                                                        alert.create().show();
                                                    }

                                                }
                                            }
                                        } else {

                                            //NO NETWORK RESPONSE
                                            AlertDialog.Builder alert = new AlertDialog.Builder(BeginActivity.this);
                                            alert.setTitle(getString(R.string.conection_error_title));
                                            alert.setMessage(R.string.conection_error_message);
                                            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            alert.create().show();
                                            // The stored laravel_session is removed from the
                                            // default preferences with a synchronous commit, so it
                                            // is gone before this method returns.
                                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.remove("laravel_session");
                                            editor.commit();


                                        }
                                    }
                                };
                                UserLogin.getInstance().getHttpServer().getHttpLaravelWithStatusCode(getApplicationContext(), listener, url, params);
                            }
                        });
                // Only name and email are asked of the Graph API; the request runs asynchronously
                // and the callback above runs when it completes.
                Bundle parameters = new Bundle();
                parameters.putString("fields", "name,email");
                request.setParameters(parameters);
                request.executeAsync();
                //FINISH CONNECTION FACEBOOK

            } else {
                Log.e(TAG, "ID recuperado=" + userId);
                // With a logged state and a stored id, the user is logged in straight away without
                // contacting the server.
                UserLogin.login(this, false, userId);
            }
        }
        else    //LOGIN MANUAL
        {
            // Manual login needs both the manual-login flag and a stored id; with id -1 the screen
            // stays on the sign-in options.
            if(userLogin.isManualLogged(this)) {
                int userId = settings.getInt("userId", -1);
                Log.e(TAG,"id recuperado="+userId);
                if(userId!=-1) {

                    UserLogin.login(this,true, userId);
                }
            }
        }

    }




    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onResume(){
        super.onResume();
        isResume = true;
        // Play services are checked on every resume.
        UserLogin.getInstance().checkPlayServices(this);
    }


    @Override
    protected void onPause(){
        super.onPause();
        isResume = false;
    }

    @Override
    protected void onStop(){
        super.onStop();
    }


    /**
     * Clears the manual-login flag, shows the create-account button again and hides this logout
     * button.
     */
    public void onClickLogoutManual(View v) {
        UserLogin.getInstance().setManualLogged(BeginActivity.this, false);
        Button btnCriarConta = (Button)findViewById(R.id.btnCriarConta);
        Button manualButton = (Button) findViewById(R.id.logout_manual_button);
        btnCriarConta.setVisibility(View.VISIBLE);
        manualButton.setVisibility(View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This forwarding is what delivers the Facebook LoginButton result; without it, the
        // FacebookCallback registered in onCreate never receives it.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


}
