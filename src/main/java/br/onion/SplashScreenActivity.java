/*
 * Shows a splash layout and waits SPLASH_TIME_OUT milliseconds. It then GETs the settings endpoint
 * and copies each top-level key of the JSON reply into default SharedPreferences as a string. Both
 * the success and the error paths start BeginActivity and finish, so back never returns to the
 * splash.
 */
package br.onion;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import br.onion.manager.UserLogin;
import br.onion.network.INetworkResult;
import br.onion.util.OnionUtil;

import com.android.volley.VolleyError;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends Activity {

    /**
     * Delay in milliseconds before the request starts. The whole wait is this delay plus the
     * request time.
     */
    private static int SPLASH_TIME_OUT = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_screen);

        // The Handler is created on the UI thread in onCreate, so run() and the request start
        // there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                INetworkResult httpGetResult = new INetworkResult() {
                    @Override
                    public void notifySuccess(final String result) {
                        try {
                            JSONObject jsonObj = new JSONObject(result);
                            Iterator<String> iter = jsonObj.keys();
                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SplashScreenActivity.this);
                            while (iter.hasNext()) {
                                String nextKey = iter.next();
                                // Every value is stored via toString, so numbers and nested
                                // objects become strings: 5 → "5".
                                sp.edit().remove(nextKey).apply();
                                sp.edit().putString(nextKey, jsonObj.get(nextKey).toString()).apply();
                            }
                        } catch (JSONException e) {
                            // Keys written before a parse error stay saved, and navigation still
                            // goes on.
                            e.printStackTrace();
                        }

                        Intent intent = new Intent(SplashScreenActivity.this, BeginActivity.class);

                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void notifyError(final VolleyError error) {
                        Log.e("ERROR_GETTING_SETTINGS", ""+error);
                        Intent intent = new Intent(SplashScreenActivity.this, BeginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                };
                String url = OnionUtil.BASE_LARAVEL_URL + "settings";
                UserLogin.getInstance().getHttpServer().getHttpLaravelWithStatusCode(SplashScreenActivity.this, httpGetResult, url, null);
            }
        }, SPLASH_TIME_OUT);

    }
}
