/*
 * Sends the app's HTTP calls to a Laravel backend through one lazily created Volley queue and
 * reports each outcome to an INetworkResult as a string body or a VolleyError. Each public method
 * that builds a request first calls verifySession, which logs in with fixed app fields when no
 * session cookie is stored. The login response's cookie is kept in the default SharedPreferences,
 * and buildHeaders sends it back on later requests. Unless addUserInfo is false, requests also
 * carry device, location and user fields, which GET requests put in the query string. Every
 * request uses a 15 second timeout and no retries.
 */
package br.onion.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import br.onion.manager.UserLogin;
import br.onion.util.OnionUtil;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class HttpServer {

    /**
     * Created on first use by addToRequestQueue and reused for every later request from this
     * instance.
     */
    private RequestQueue requestQueue;

    /**
     * Posts the fixed app login and stores the session cookie from the reply; the listeners only
     * log, so a failed login just leaves no cookie.
     */
    private void setSession(final Context c) {
        String url = OnionUtil.URL_LARAVEL_LOGIN;

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("SETSESSION", response + "");

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("SETSESSION", error.getMessage() + "");
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                params.put("email", OnionUtil.ANDROID_LOGIN);
                params.put("password", OnionUtil.ANDROID_PASS);

                return params;
            }
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Log.e("SETSESSION", response.toString() + "");

                Map<String, String> responseHeaders = response.headers;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( c );
                if(responseHeaders.containsKey("Set-Cookie")){
                    // Only a Set-Cookie header that begins with the session cookie's name is used.
                    if (responseHeaders.get("Set-Cookie").startsWith("laravel_session")) {
                        String value = responseHeaders.get("Set-Cookie");

                        if (value.length() > 0) {
                            String parts[] = value.split(";");
                            String key = "laravel_session";
                            // Keeps the text between the first '=' and the first ';', e.g.
                            // "laravel_session=abc123; path=/" gives "abc123".
                            String val = parts[0].split("=")[1];

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString(key, val);
                            // commit writes synchronously, so the value is stored before this
                            // parse step returns.
                            editor.commit();
                        }
                    }
                }
                return super.parseNetworkResponse(response);
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        addToRequestQueue(c, postRequest);
    }


    public <T> void addToRequestQueue(Context c, Request<T> req) {
        if (requestQueue == null) {
            // Uses the application context so the queue does not hold on to the caller's activity.
            requestQueue = Volley.newRequestQueue(c.getApplicationContext());
        }
        requestQueue.add(req);
    }

    /**
     * Defaults addUserInfo to true.
     */
    public void postHttpLaravelWithStatusCode(final Context c, final INetworkResult result, final String url, final Map params) {
        postHttpLaravelWithStatusCode(c, result, url, params, true);
    }

    public void postHttpLaravelWithStatusCode(final Context c, final INetworkResult result, final String url, final Map params, final boolean addUserInfo) {
        if (params != null) {
            Log.e("URL E PARAMS", url + " - " + params.toString());
        }

        // Only queues a login when needed; nothing waits for it, so this request may still go out
        // without the cookie.
        verifySession(c);

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        result.notifySuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        result.notifyError(error);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                if (addUserInfo) {
                    // addUserInfoToParams puts its fields into the caller's params map itself, or
                    // into a new map when params is null.
                    return addUserInfoToParams(c, params);
                } else {
                    // With addUserInfo false the caller's map is sent unchanged, including null,
                    // which gives an empty form body.
                    return params;
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                return buildHeaders(c);
            }
        };
        postRequest.setShouldCache(false);
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        addToRequestQueue(c, postRequest);
    }

    public void postHttpJsonLaravelWithStatusCode(final Context c, final INetworkResult result, final String url, JSONObject json, final boolean addUserInfo) {

        verifySession(c);

        // json must be non-null, since toString is called on it here.
        Log.e("URL E PARAMS", url + " - " + json.toString());

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url, json,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // The parsed JSON reply is turned back into a string so every caller gets
                        // the same callback type.
                        result.notifySuccess(response.toString());
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                result.notifyError(error);
            }
        })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Built fresh on each call; the caller's JSON object carries the request's actual
                // data.
                Map params = new HashMap();
                if (addUserInfo) {
                    return addUserInfoToParams(c, params);
                } else {
                    return params;
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                return buildHeaders(c);
            }
        };

        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        addToRequestQueue(c, jsonObjReq);
    }

    /**
     * Defaults addUserInfo to true.
     */
    public void putHttpLaravel(final Context c, final String url, final Map params, final INetworkResult callback) {
        putHttpLaravel(c, url, params, callback, true);
    }

    public void putHttpLaravel(final Context c, final String url, final Map params, final INetworkResult callback, final boolean addUserInfo) {

        verifySession(c);

        StringRequest request = new StringRequest(Request.Method.PUT, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        callback.notifySuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.notifyError(error);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                if (addUserInfo) {
                    // Same as the POST variant: user fields are added to the caller's map, or to a
                    // new one if it is null.
                    return addUserInfoToParams(c, params);
                } else {
                    return params;
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                return buildHeaders(c);
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        addToRequestQueue(c, request);
    }

    /**
     * DELETE has no default overload; callers always choose whether user fields are added.
     */
    public void deleteHttpLaravel(final Context c, final INetworkResult result, final String url, final Map params, final boolean addUserInfo) {

        verifySession(c);

        StringRequest request = new StringRequest(Request.Method.DELETE, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        result.notifySuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        result.notifyError(error);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                if (addUserInfo) {
                    return addUserInfoToParams(c, params);
                } else {
                    return params;
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                return buildHeaders(c);
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        addToRequestQueue(c, request);
    }

    /**
     * Defaults addUserInfo to true.
     */
    public void getHttpLaravelWithStatusCode(Context c, INetworkResult result, String url, Map params) {
        getHttpLaravelWithStatusCode(c, result, url, params, true);
    }

    public void getHttpLaravelWithStatusCode(final Context c, final INetworkResult result, String url, final Map params, final boolean addUserInfo) {
        verifySession(c);

        if (addUserInfo) {
            // For GET the fields go in the URL, since a GET carries its data in the query string.
            url = addUserInfoToURL(c, url);
        }
        Log.e("URL", url);
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        result.notifySuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        result.notifyError(error);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                if (addUserInfo) {
                    return addUserInfoToParams(c, params);
                } else {
                    return params;
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                return buildHeaders(c);
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        addToRequestQueue(c, request);
    }

    /**
     * Appends every user-info field to the query string as key=value pairs, ending with '&'. For
     * example, "x/user?user_id=5" becomes "x/user?user_id=5&os=android&geolog=true&…&", in HashMap
     * order, which is not fixed. Values are added without URL encoding.
     */
    private String addUserInfoToURL(Context c, String url) {
        Map params = new HashMap();

        addUserInfoToParams(c, params);

        if (!url.contains("?")) {
            url = url + "?";
        } else {
            url = url + "&";
        }

        Set keys = params.keySet();
        for (Object key : keys) {
            url = url + key + "=" + params.get(key) + "&";
        }

        return url;
    }

    /**
     * Adds device, location and user fields to map, creating one when map is null, and returns the
     * same map.
     */
    private Map addUserInfoToParams(Context c, Map map) {
        if (map == null) {
            map = new HashMap();
        }

        map.put("geolog", "true");

        double latitude = UserLogin.getInstance().getLatitude();
        double longitude = UserLogin.getInstance().getLongitude();

        // Coordinates are sent unless both are exactly zero; a latitude of 0 with a nonzero
        // longitude is still sent.
        if (latitude != 0 || longitude != 0) {
            map.put("latlog", String.valueOf(latitude));
            map.put("longlog", String.valueOf(longitude));
        }

        map.put("os", "android");
        map.put("os_version", "" + Build.VERSION.SDK_INT);
        map.put("application", "onionmenu".toLowerCase());

        long userID = UserLogin.getInstance().getUserID(c);
        // -1 from getUserID means no logged-in user, so user_id and restaurant_id are both left
        // out.
        if (userID != -1) {
            map.put("user_id", "" + userID);

            String restaurantId = UserLogin.getInstance().getRestaurantID(c);
            // A restaurant id of "-1" means none is selected, so the key is omitted.
            if (!"-1".equals(restaurantId)) {
                map.put("restaurant_id", restaurantId);
            }
        }

        return map;
    }

    /**
     * Every request gets the agent and app-version headers, plus a "laravel_session=<value>"
     * Cookie once a session value is stored.
     */
    private Map buildHeaders(Context c) {
        Map<String,String> headers = new HashMap<>();
        headers.put(OnionUtil.USER_AGENT_NAME, OnionUtil.USER_AGENT_ANDROID);
        headers.put(OnionUtil.VERSION, OnionUtil.getAppVersionName(c));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        String laravelSession = prefs.getString("laravel_session", "");
        if(laravelSession.length()>0){
            StringBuilder lsCookie = new StringBuilder();
            lsCookie.append("laravel_session");
            lsCookie.append("=");
            lsCookie.append(laravelSession);
            if (headers.containsKey("Cookie")) {
                lsCookie.append("; ");
                lsCookie.append(headers.get("Cookie"));
            }
            headers.put("Cookie", lsCookie.toString());
        }

        return headers;
    }

    /**
     * Starts a login only when no session value is stored; an empty stored value counts as
     * missing.
     */
    public void verifySession(final Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( c );
        String laravelSession = prefs.getString("laravel_session", "");
        if(!(laravelSession.length()>0)) {
            setSession(c);
        }
    }
}
