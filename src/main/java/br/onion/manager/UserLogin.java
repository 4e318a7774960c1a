/*
 * Keeps one process-wide session object for the app: the user's ID and login flags, location, the
 * chosen restaurant and its menu, pending orders per restaurant, saved addresses and a history of
 * visited pages. Most getters reload their field from the private "PersistentFile" preferences
 * when given a context, and most setters update the field and commit the same key there. login()
 * stores the user, starts push registration when none is current, flips the login flags and opens
 * the next screen, and logout() undoes this in a fixed order. saveInstanceState and
 * restoreInstanceState round-trip the in-memory restaurant, menu JSON, pending orders, user ID and
 * coordinates through the same preferences as Gson JSON. Push registration data lives in a
 * separate preferences file, and logout wipes that file.
 */
package br.onion.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import br.onion.BeginActivity;
import br.onion.BuildConfig;
import br.onion.CadastroEnderecoActivity;
import br.onion.DeepLinkActivity;
import br.onion.FirstActivity;
import br.onion.R;
import br.onion.model.Address;
import br.onion.model.Order;
import br.onion.model.OrderItem;
import br.onion.model.Restaurant;
import br.onion.network.HttpServer;
import br.onion.network.INetworkResult;
import br.onion.util.FabricUtils;
import br.onion.util.FlurryUtils;
import br.onion.util.OnionUtil;

import com.android.volley.VolleyError;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.facebook.login.LoginManager;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserLogin {

    static final String TAG = "UserLogin";
    /**
     * Sender ID passed to GoogleCloudMessaging.register in registerInBackground.
     */
    String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Created on the first getInstance call and reused for the rest of the process, so every
	 * static helper below works on this one object.
	 */
	private static UserLogin instance = null;
	/**
	 * Pending orders keyed by restaurant ID; getPendingOrder creates the map and the entry for the
	 * current restaurantID on first use.
	 */
	private HashMap<String, Order> listPendingOrders;
	private HashMap<String, Order> listPendingOrdersDelivery;
	private HashMap<String, Order> listPendingOrdersIndoor;
	private HashMap<String, Order> listPendingOrdersTakeOut;

	/**
	 * Cached user ID; -1 means no user, as set by logout and used as the preference default.
	 */
	private int userID;
	private String userCode;	
	private String accessToken;

	/**
	 * Coordinates kept in memory; saveInstanceState stores them as raw long bits so they restore
	 * exactly.
	 */
	private double latitude;
	private double longitude;

	private Restaurant restaurant;
	private Restaurant restaurantCardapio;
	/**
	 * Raw menu JSON mirrored to "RestaurantDataJsonKey"; null means not read from preferences yet.
	 */
	private String restaurantCardapioString;
	private String restaurantID;
	private String deeplinkUrl;
	/**
	 * Raw service kind as set; getCurrentServiceKind filters it to three accepted values.
	 */
	private String currentServiceKind;
	private String restaurantURL;
	/**
	 * Mirrors the "isNormalLogged" preference, except after logout, when isManualLogged stops
	 * reloading it.
	 */
	private boolean isManualLogged = false;
	/**
	 * Once true, isManualLogged keeps its in-memory value instead of rereading preferences; login
	 * resets it to false on a fresh login.
	 */
	private boolean logoutClicked = false;

	/**
	 * Stack of page names; addPage skips a repeat of the top entry and restarts the stack on a
	 * restaurantList page.
	 */
	private ArrayList<String> historyPage = new ArrayList<String>();
	/**
	 * Held in memory only, never persisted.
	 */
	private int bottomMenu = 0;

	/**
	 * Shared HTTP client; clearPreferences sets it to null and getHttpServer builds a new one on
	 * the next call.
	 */
	private HttpServer httpServer = new HttpServer();
	
	private UserLogin(){

	}
	
	public static UserLogin getInstance(){
		
		if (instance == null){
			instance = new UserLogin();
		}
		
		return instance;		
	}
	
	public void setLocation(double latitude, double longitude){
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	public double getLatitude(){
		return this.latitude;
	}
	
	public double getLongitude(){
		return this.longitude;
	}
	
	public HttpServer getHttpServer (){
		// Rebuilds the client after logout's clearPreferences has dropped it.
		if(httpServer == null){
			httpServer = new HttpServer();
		}
			
		return this.httpServer;
	}

	public void setBottomMenu(int menu){
		bottomMenu = menu;
	}
	
	public int getBottomMenu(){
		return bottomMenu;
	}
	
	public boolean isLogged(Context context){
        SharedPreferences preferences = context.getSharedPreferences("PersistentFile", Context.MODE_PRIVATE);
        // False when the flag was never written.
        return preferences.getBoolean("isLogged", false);
	}
	
	
	public void setLogged(Context context, boolean isLogged){
        SharedPreferences.Editor editor = context.getSharedPreferences("PersistentFile", Context.MODE_PRIVATE).edit();
        editor.putBoolean("isLogged", isLogged);

        // Logging out also drops the manual-login flag and the stored and incomplete addresses, so
        // the next user starts with none.
        if(!isLogged){
        	isManualLogged=false;
            editor.remove("UserAddressesKey");
        	editor.remove("INCOMPLET_ADDRESS");
        }
        editor.commit();
	}	
	
	public int getUserID(Context context){
        // With a null context the cached field is returned unchanged; the push helpers call it
        // that way and so depend on login having set the ID first.
        if(context!=null){
        	SharedPreferences preferences = context.getSharedPreferences("PersistentFile",
    			    Context.MODE_PRIVATE);
        	userID = preferences.getInt("userId", -1);
        }
        
        return userID;
	}
	
	/**
	 * Only login and logout change the user ID, through this method.
	 */
	private void setUserID(Context context, int userID){
		this.userID = userID;
		
		Log.e(TAG, "setUserID=" + userID);
			
        SharedPreferences.Editor editor = context.getSharedPreferences("PersistentFile", Context.MODE_PRIVATE).edit();
        editor.putInt("userId", userID);
        editor.commit();
	}
	
	public String getUserCode(Context context){
		
        if(context!=null){
        	SharedPreferences preferences = context.getSharedPreferences("PersistentFile",
    			    Context.MODE_PRIVATE);
        	// Null when no code was ever stored.
        	userCode = preferences.getString("user_code", null);
        }
		
	    return userCode;
	}
	
	public void setUserCode(Context context, String userCode){
		this.userCode = userCode;
		
		Log.e(TAG, "setUserCode=" + userCode);
			
        SharedPreferences.Editor editor = context.getSharedPreferences("PersistentFile", Context.MODE_PRIVATE).edit();
        editor.putString("user_code", userCode);        
        editor.commit();
	}
	
	public String getRestaurantID(Context context){		
		 if(context!=null){
        	SharedPreferences preferences = context.getSharedPreferences("PersistentFile",
    			    Context.MODE_PRIVATE);
        	// "-1" when nothing is stored; with a null context the field is returned, which is
        	// null until first set or read.
        	restaurantID = preferences.getString("restaurant_id", "-1");
        }
        
        return restaurantID;
	}
	
	public void setRestaurantID(Context context, String restaurantID){
		this.restaurantID = restaurantID;
		
		Log.e(TAG, "setRestaurantID=" + restaurantID);
			
        SharedPreferences.Editor editor = context.getSharedPreferences("PersistentFile", Context.MODE_PRIVATE).edit();
        editor.putString("restaurant_id", restaurantID);        
        editor.commit();
	}

	public String getDeeplinkUrl(Context context){
		if(context!=null) {
			SharedPreferences preferences = context.getSharedPreferences("PersistentFile",
					Context.MODE_PRIVATE);
			// "-1" is the "no pending deep link" sentinel that login checks.
			deeplinkUrl = preferences.getString("deeplink_url", "-1");
		}

		return deeplinkUrl;
	}

	public void setDeeplinkUrl(Context context, String deeplinkUrl){
		this.deeplinkUrl = deeplinkUrl;

		Log.e(TAG, "setDeeplinkUrl=" + deeplinkUrl);

		SharedPreferences.Editor editor = context.getSharedPreferences("PersistentFile", Context.MODE_PRIVATE).edit();
		editor.putString("deeplink_url", deeplinkUrl);
		editor.commit();
	}

	/**
	 * After removal, the next getDeeplinkUrl call with a context returns "-1" again, because it
	 * rereads preferences and overwrites the field.
	 */
	public void removeDeeplinkUrl(Context context){
		SharedPreferences.Editor editor = context.getSharedPreferences("PersistentFile", Context.MODE_PRIVATE).edit();
		editor.remove("deeplink_url");
		editor.commit();
	}

	public String getAccessToken(){
		// Held in memory only and lost when the process ends.
		return this.accessToken;
	}
	
	public void setAccessToken(String accessToken){
		this.accessToken = accessToken;
	}
	
	public boolean isManualLogged(Context context){
		// Until logout sets logoutClicked, the flag is reloaded from preferences and written back
		// through setManualLogged, which also recommits isLogged unchanged.
		if(!logoutClicked){
			SharedPreferences preferences = context.getSharedPreferences("PersistentFile",
					Context.MODE_PRIVATE);
			setManualLogged(context, preferences.getBoolean("isNormalLogged", false));
		}
		
		return isManualLogged;
	}
	
	public void setManualLogged(Context context, boolean isManualLogged){
		this.isManualLogged = isManualLogged;
		Log.e(TAG, "setManualLogged=" + isManualLogged);
		// Persists through the two-argument saveLoginState, which rewrites isLogged with its
		// current value.
		saveLoginState(context, isManualLogged);
	}
	
	public boolean isLogoutClicked(){
		return logoutClicked;
	}
	
	public void setLogoutClicked(boolean value){
		logoutClicked = value;
	}
	
	public static void login(Activity activity, boolean isNormal, int userId){

        // Without a network connection nothing happens: no ID is stored and no screen is opened.
        if(OnionUtil.isNetworkAvailable(activity)){
			// The ID is stored first because sendRegistrationIdToBackend reads it through
			// getUserID(null) once background registration finishes.
			getInstance().setUserID(activity, userId);

			//Flurry
			FlurryAgent.setUserId("" + userId);

			// checkPlayServices casts the context to Activity for its error dialog, which login
			// satisfies by passing its activity.
			if (UserLogin.getInstance().checkPlayServices(activity)) {
				// If this check succeeds, proceed with normal processing.
				String regId = UserLogin.getInstance().getRegistrationId(activity);
				// An empty ID means nothing is stored or the app version changed, so a new
				// registration starts in the background.
				if (regId.isEmpty()) { // registra codigo no google
					UserLogin.getInstance().registerInBackground(activity);
				}
			} else {
				Log.i(TAG, "No valid Google Play Services APK found.");
			}

			// Only on the switch from logged out: setLogged(false) clears the manual flag and
			// stored addresses, saveLoginState writes isNormalLogged, userId and the still-false
			// isLogged, and setLogged(true) finally marks the session.
			if (!UserLogin.getInstance().isLogged(activity)) {

				UserLogin.getInstance().setLogoutClicked(false);
				UserLogin.getInstance().setLogged(activity, false);
				UserLogin.saveLoginState(activity, isNormal, userId);
				UserLogin.getInstance().setLogged(activity, true);

			}

			// Destination priority: a stored deep link, then a default address, then three build
			// flavors that go straight to FirstActivity, else the address form with the
			// MEUS_ENDERECOS and BUSCA extras.
			Intent intent = null;
			// The link is removed as soon as it is used, so it opens only once; for example, after
			// a fresh login cleared the addresses, with no link the flow falls through to the
			// flavor check or the address form.
			if (UserLogin.getInstance().getDeeplinkUrl(activity) != null && !"-1".equals(UserLogin.getInstance().getDeeplinkUrl(activity))) {
				intent = new Intent(activity, DeepLinkActivity.class);
				intent.setData(Uri.parse(UserLogin.getInstance().getDeeplinkUrl(activity)));

				UserLogin.getInstance().removeDeeplinkUrl(activity);
			} else if (getInstance().getDefaultUserAddress(activity) != null) {
				intent = new Intent(activity, FirstActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.finish();
			} else if(BuildConfig.FLAVOR.equals("famosaPizza") || BuildConfig.FLAVOR.equals("mixLanches") || BuildConfig.FLAVOR.equals("guaraguas")){
                intent = new Intent(activity, FirstActivity.class);
            } else {
				intent = new Intent();
				intent.setClass(activity, CadastroEnderecoActivity.class);
				intent.putExtra("MEUS_ENDERECOS", true);
				intent.putExtra("BUSCA", true);
			}

			activity.startActivity(intent);
			activity.finish();

			// The analytics login method is "Cadastro" for a normal login and "Facebook"
			// otherwise.
			if (isNormal) {
				Answers.getInstance().logLogin(new LoginEvent()
						.putMethod("Cadastro")
						.putSuccess(true));
			} else {
				Answers.getInstance().logLogin(new LoginEvent()
						.putMethod("Facebook")
						.putSuccess(true));
			}

			//Flurry
			FlurryUtils.login();
		}
	}
	
	/**
	 * The steps run in a set order: Facebook logout, then the push unregister, which reads the
	 * cached user ID and must run before it is reset to -1, then the flags, credentials, push
	 * file, history and deep link, and last a fresh BeginActivity on a cleared task.
	 */
	public static void logout(Context context){
		LoginManager.getInstance().logOut();  
		getInstance().sendUnregisterPush(context);
		getInstance().setLogged(context, false);
		// Set after setLogged(false) so isManualLogged keeps returning the false just set instead
		// of rereading preferences.
		getInstance().setLogoutClicked(true);

		getInstance().setUserID(context, -1);
		getInstance().setUserCode(context, null);

		// Writes isNormalLogged false, isLogged as now stored (false) and userId -1.
		UserLogin.saveLoginState(context, false, -1);

		// The push preferences are wiped so the next login registers again, and the HTTP client is
		// dropped; sendUnregisterPush already obtained the old client before this call.
		getInstance().clearPreferences(context);
		getInstance().historyPage.clear();

		getInstance().removeDeeplinkUrl(context);

		Intent intent = new Intent(context, BeginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		context.startActivity(intent);
	}

	private void sendUnregisterPush(Context context) {
		// The user ID is appended to the path; for example, user 42 gives
		// ".../user_preference/notification/42". Errors are ignored by the listener.
		String url = OnionUtil.BASE_LARAVEL_URL + "user_preference/notification/";
		url += String.valueOf(UserLogin.getInstance().getUserID(null));

		INetworkResult listener = new INetworkResult() {
			@Override
			public void notifySuccess(String result) {
				Log.e(TAG, "pushRegister delete result: " + result);
			}

			@Override
			public void notifyError(VolleyError error) {

			}
		};

		UserLogin.getInstance().getHttpServer()
				.deleteHttpLaravel(context, listener, url, null, false);
	}
	/**
	 * isLogged is copied from its current stored value, so in effect only isNormalLogged changes.
	 */
	public static void saveLoginState(Context context, boolean isNormalLogged){
        SharedPreferences.Editor editor = context.getSharedPreferences("PersistentFile", Context.MODE_PRIVATE).edit();
        editor.putBoolean("isNormalLogged", isNormalLogged);        
        editor.putBoolean("isLogged", UserLogin.getInstance().isLogged(context));
        editor.commit();
    }
	
	/**
	 * Same as the two-argument form, and also stores the user ID under "userId".
	 */
	public static void saveLoginState(Context context, boolean isNormalLogged, int userId){
        SharedPreferences.Editor editor = context.getSharedPreferences("PersistentFile", Context.MODE_PRIVATE).edit();
        editor.putBoolean("isNormalLogged", isNormalLogged);
        editor.putBoolean("isLogged", UserLogin.getInstance().isLogged(context));
        editor.putInt("userId", userId);
        editor.commit();
    }
	
	public void addPage(String page){
		// Example: with history [a, b], adding b changes nothing, adding c gives [a, b, c], and
		// adding "restaurantList_x" gives [restaurantList_x]; on an empty history any page is
		// added as is.
		if(historyPage.size() >0 ){
			if(!historyPage.toArray()[historyPage.size()-1].equals(page)){
				if (page.startsWith("restaurantList")){
					historyPage.clear();
				}
				historyPage.add(page);
			}
			
		}else{
			historyPage.add(page);	
		}		
	}
	
	public void removeLastPage(){
		// Does nothing on an empty history.
		if(historyPage.size() > 0){
			historyPage.remove(historyPage.size()-1);
		}
	}
	
	public String[] CheckinDados(){
		// Returns the current page and the full history; both stay null when the history is empty.
		String[] checkinString = new String[2];
		if(historyPage.size() >0 ){
			checkinString[0] = historyPage.get(historyPage.size()-1);

			// The page name is cut to the first prefix from OnionUtil.pagesToLog that it starts
			// with; for example, "showItem42" becomes "showItem" if that prefix is listed.
			for (String pageToLog : OnionUtil.pagesToLog) {
				if (checkinString[0].startsWith(pageToLog)) {
					checkinString[0] = pageToLog;
					break;
				}
			}
			
			// Taken before the pop below, so the logged history still includes a transient page.
			checkinString[1] = historyPage.toString();
            // Transient pages such as dialogs, item views, scans and login are reported once and
            // then popped, so they do not stay on the stack.
            if( historyPage.get(historyPage.size()-1).toString().startsWith("comingSoon")
                || historyPage.get(historyPage.size()-1).toString().startsWith("showItem")
                || historyPage.get(historyPage.size()-1).toString().startsWith("promotion")
                || historyPage.get(historyPage.size()-1).toString().startsWith("addDialog")
                || historyPage.get(historyPage.size()-1).toString().startsWith("addItemToCart")
                || historyPage.get(historyPage.size()-1).toString().startsWith("modifyItemInCart")
                || historyPage.get(historyPage.size()-1).toString().startsWith("codeScan")
                || historyPage.get(historyPage.size()-1).toString().startsWith("login")){

                removeLastPage();
            }
        }
		
		return checkinString;
	}
	
	public void CheckinPost(Context context, String action, String dados) {

        // Null inputs are sent as empty strings, because the map values are posted as the action
        // and detail form fields.
        if (dados == null) {
            dados = "";
        }
        if (action == null) {
            action = "";
        }

		String url = OnionUtil.BASE_LARAVEL_URL + "logging";
		Log.e("HTTPServer2", "logging " + url);

		Map<String, String> map = new HashMap<String, String>();
		map.put("action", action);
		map.put("detail", dados);

		INetworkResult listener = new INetworkResult() {
			@Override
			public void notifySuccess(String result) {
				Log.d("HTTPServer2", "Checking");
			}

			@Override
			public void notifyError(VolleyError error) {
				Log.d("HTTPServer2", "Checking not sended");
			}
		};
		
		// The result is only logged; a failed post is not retried.
		UserLogin.getInstance().getHttpServer().postHttpLaravelWithStatusCode(context, listener, url, map);
	}
	
	 /**
	  * Request code passed to the Play Services error dialog.
	  */
	 private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	 private static final String PROPERTY_APP_VERSION = "appVersion";
	 public static final String PROPERTY_REG_ID = "registration_id";
	 /**
	  * Set by background registration and read by sendRegistrationIdToBackend and
	  * storeRegistrationId.
	  */
	 String regid;
		
		 
		// select appropriate action based on availability of Google Play Service
		 public boolean checkPlayServices(Context applicationContext) {
		     // Returns true only on SUCCESS; a recoverable error also shows a dialog, which needs
		     // the context to be an Activity because of the cast.
		     int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(applicationContext);
		     if (resultCode != ConnectionResult.SUCCESS) {
		         if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
		             GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity)applicationContext,
		                     PLAY_SERVICES_RESOLUTION_REQUEST).show();
		         } else {
		             Log.i(TAG, "This device is not supported.");
		            } 

		             return false;
		         }
		         return true;
		     }
		 
		// find ( look for ) the registration ID on the device preferences
		 public String getRegistrationId(Context applicationContext) {
		     // Reads from the push preferences file, not from PersistentFile.
		     final SharedPreferences prefs = getGCMPreferences(applicationContext);
		     String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		     
		     if (registrationId.isEmpty()) {
		         Log.i(TAG, "Registration not found.");
		         return "";
		     }
		     
		     // A registration ID stored under another app version counts as missing.
		     int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		     
		     if (registeredVersion != OnionUtil.getAppVersion(applicationContext)) {
		         Log.i(TAG, "App version changed.");
		         return "";
		     }
		     return registrationId;
		 }
		 
				// GCM data is kept in its own preferences file
				public SharedPreferences getGCMPreferences(Context context) {
					// The file is named after BeginActivity's simple class name; clearPreferences
					// wipes this file only.
					return context.getSharedPreferences(BeginActivity.class.getSimpleName(), Context.MODE_PRIVATE);
				}
				
				/**
				 * The blocking register call runs in an AsyncTask; if it throws IOException,
				 * nothing is sent or stored, so the next login tries again.
				 */
				private void registerInBackground(final Context context) {
					final Context applicationContext = context;
				    final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(applicationContext);
				    new AsyncTask<Void, Void, String>() {
				        @Override
				        protected String doInBackground(Void... params) {
				            String msg = "";
				            try {
				                regid = gcm.register(SENDER_ID);
				                msg = "Device registered, registration ID=" + regid;
				            
				                // Local storage does not wait on the backend reply, whose errors
				                // the listener ignores.
				                sendRegistrationIdToBackend(applicationContext);
								storeRegistrationId(applicationContext, regid);
								
							    } catch (IOException ex) {
				                	msg = "Error :" + ex.getMessage();
				            }
				            return msg;
				        }
	 
				        @Override
				        protected void onPostExecute(String result) {
				        	// Logs either the new ID or the IOException message.
				        	Log.e(TAG, result + "");
				        }
				    }.execute(null, null, null);
				}

				// send the registered device ID to your server
				private void sendRegistrationIdToBackend(final Context context) {
					// Posts the registration ID with the cached user ID, so login must have stored
					// the ID before registration finishes.
					String url = OnionUtil.BASE_LARAVEL_URL + "user_preference/notification";

					Map<String, String> map = new HashMap<String, String>();
					map.put("registrationID", regid);
					map.put("user_id", String.valueOf(UserLogin.getInstance().getUserID(null)));

					INetworkResult listener = new INetworkResult() {
						@Override
						public void notifySuccess(String result) {
							Log.e(TAG, "pushRegister params: " + regid + ";" + String.valueOf(UserLogin.getInstance().getUserID(null)));
							Log.e(TAG, "pushRegister code result: " + result);
						}

						@Override
						public void notifyError(VolleyError error) {

						}
					};

					UserLogin.getInstance().getHttpServer().postHttpLaravelWithStatusCode(context, listener, url, map, true);
				}
				
				 /**
				  * Stores the current app version next to the ID so getRegistrationId treats it as
				  * missing after an upgrade.
				  */
				 private void storeRegistrationId(final Context applicationContext, String regid) {
					    final SharedPreferences prefs = getGCMPreferences(applicationContext);
					    int appVersion = OnionUtil.getAppVersion(applicationContext);
					    
					    Log.e(TAG, "Saving regId on app version "+ appVersion);
					    
					    SharedPreferences.Editor editor = prefs.edit();
					    editor.putString(PROPERTY_REG_ID, regid);
					    editor.putInt(PROPERTY_APP_VERSION, appVersion);
					    editor.commit();
					}
	
	private void clearPreferences(Context context){
		// Clears only the push file; PersistentFile keys are reset by logout itself.
		SharedPreferences shared = getGCMPreferences(context);
		SharedPreferences.Editor editor = shared.edit();
		editor.clear().commit();
		httpServer = null;
	}

    //########################################################################################
    // MANAGE ORDER
    //########################################################################################
	public void addToOrder(OrderItem item, Context context) {
		// The item goes into the current restaurant's order, and both analytics calls receive the
		// service kind, restaurant ID and user ID as strings; for example, userID -1 is sent as
		// "-1".
		Order pendingOrder = getPendingOrder();
		pendingOrder.addOrderItem(item);

		FabricUtils.addToCart(item, this.currentServiceKind, this.restaurantID, Long.toString(userID), context);
		FlurryUtils.addToCart(item, this.currentServiceKind, this.restaurantID, Long.toString(userID), context);
	}	

	public void editOrder(OrderItem item, int idx) {
		// Index handling belongs to Order.editOrderItem; the order is the one for the current
		// restaurantID.
		Order pendingOrder = getPendingOrder();
		pendingOrder.editOrderItem(item, idx);
	}
	
	public Order getPendingOrder() {
		// Lazily created; restoreInstanceState may also replace the whole map.
		if(listPendingOrders == null){
			listPendingOrders = new HashMap<String, Order>();
		}
		
		// Keyed by the restaurantID field as last set or read; a HashMap accepts a null key, so a
		// null ID gets its own order.
		if(!listPendingOrders.containsKey(restaurantID)){
			listPendingOrders.put(restaurantID, new Order());
		}
		
		return listPendingOrders.get(restaurantID);
	}

	public void setPendingOrder(Order pendingOrder) {
		// Needs listPendingOrders to exist, through getPendingOrder or setListPendingOrders, or it
		// throws NullPointerException.
		listPendingOrders.put(restaurantID, pendingOrder);
	}

	public void setListPendingOrders(HashMap<String, Order> listPendingOrders) {
		// Replaces the whole map; restoreInstanceState passes whatever Gson parsed, which is null
		// for a stored JSON null.
		this.listPendingOrders = listPendingOrders;
	}

	public HashMap<String, Order> getListPendingOrders() {
		return listPendingOrders;
	}

	public Restaurant getRestaurant(Context context) {
		// Loaded from preferences only while the field is null; after one successful parse, later
		// calls return the cached object.
		if (restaurant == null) {
			String response = "";
			SharedPreferences preferences = context.getSharedPreferences("PersistentFile", Context.MODE_PRIVATE);
			response = preferences.getString("restaurant", "");
			if (response != null && !response.equals("")) {
				Log.e("ONION", "" + response);
				try {
					restaurant = new Gson().fromJson(response, Restaurant.class);
					// setRestaurant writes the same JSON back, and the restaurant URL is derived
					// from its url base. A stored JSON null gives no restaurant and no URL.
					UserLogin.getInstance().setRestaurant(restaurant, context);
					if (restaurant != null) UserLogin.getInstance().setRestaurantURL(
							OnionUtil.BASE_URL + restaurant.getUrlbase(),context);
				} catch (JsonSyntaxException e) {
					// On malformed JSON a toast shows the error and null is returned, so the next
					// call tries again.
					Toast.makeText(context, context.getString(R.string.problem_restaurant) + e.getMessage(),
							Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		}

		return restaurant;
	}

	public void setRestaurant(Restaurant restaurant, Context context) {
		// A null restaurant is stored as the JSON text "null", which getRestaurant later reads
		// back as no restaurant.
		this.restaurant = restaurant;
		SharedPreferences.Editor editor = context.getSharedPreferences("PersistentFile", Context.MODE_PRIVATE).edit();
        editor.putString("restaurant", new Gson().toJson(restaurant));
        editor.commit();
	}
	
	public void saveCardapio(Context context, String restaurantID, String cardapioResponse){
		// Stored compressed under "Cardapio_" plus the restaurant ID; any failure is swallowed and
		// nothing is written.
		try{
			SharedPreferences.Editor editor = context.getSharedPreferences("PersistentFile", Context.MODE_PRIVATE).edit();
			cardapioResponse = OnionUtil.compress(cardapioResponse);
			editor.putString("Cardapio_"+restaurantID, cardapioResponse);
			editor.commit();
		}catch(Exception e){
			
		}
	}
	
	public void removeCardapio(Context context, String restaurantID){
		
		SharedPreferences.Editor editor = context.getSharedPreferences("PersistentFile", Context.MODE_PRIVATE).edit();
		editor.remove("Cardapio_"+restaurantID);
		editor.commit();
		
	}
	
	public String getCardapio(Context context,String restaurantID){
		String response = "";
		SharedPreferences preferences = context.getSharedPreferences("PersistentFile", Context.MODE_PRIVATE);
		
		// A missing key yields "" before decompression, and any decompression failure also yields
		// "", so callers get "" for both missing and unreadable menus.
		response = preferences.getString("Cardapio_"+restaurantID, "");
		try{
			
			response = OnionUtil.decompress(response);
			
		}catch(Exception e){
			response = "";
		}
		
		return response;
		
	}

	public void saveInstanceState(Context context, boolean saveRestaurantInfo) {
        SharedPreferences.Editor editor = context.getSharedPreferences("PersistentFile", Context.MODE_PRIVATE).edit();
		// Reading the restaurant may first load it from preferences through getRestaurant.
		if(saveRestaurantInfo) {
			editor.putString("restaurant", new Gson().toJson(UserLogin.getInstance().getRestaurant(context)));
			editor.putString("RestaurantDataJsonKey", getRestaurantCardapioString(context));
		}
        // Pending orders, the cached userID field and the coordinates are written every time,
        // whatever the flag says.
        editor.putString("pendingOrder", new Gson().toJson(UserLogin.getInstance().getListPendingOrders()));
		editor.putInt("userId", userID);
		// SharedPreferences has no double type, so raw bits keep the exact value; for example, 0.0
		// is stored as 0L and read back as 0.0.
		editor.putLong("latitude", Double.doubleToLongBits(getLatitude()));
		editor.putLong("longitude", Double.doubleToLongBits(getLongitude()));
        editor.commit();
	}
	
	public void saveInstanceState(Context context) {
		saveInstanceState(context,true);
	}

	public void restoreInstanceState(Context context) {
		restoreInstanceState(context,true);
	}
	
	/**
	 * A JSON error anywhere in the try block skips the steps after it, so a bad restaurant entry
	 * also skips the menu and the orders, and a toast reports it.
	 */
	public void restoreInstanceState(Context context, boolean restoreRestaurantInfo) {
		SharedPreferences preferences = context.getSharedPreferences("PersistentFile", Context.MODE_PRIVATE);
		try {
			
			if(restoreRestaurantInfo) {
				String response = "";
				Restaurant restaurant;
				
				response = preferences.getString("restaurant", "");
				if (!response.equals("")) {
					restaurant = new Gson().fromJson(response, Restaurant.class);
					UserLogin.getInstance().setRestaurant(restaurant, context);
					// Rebuilds the restaurant URL from BASE_URL and the restaurant's url base, as
					// getRestaurant does.
					if (restaurant != null) UserLogin.getInstance().setRestaurantURL(
							OnionUtil.BASE_URL + restaurant.getUrlbase(),context);
				}
	
				response = preferences.getString("RestaurantDataJsonKey", "");
				if (!response.equals("")) {
					restaurant = new Gson().fromJson(response, Restaurant.class);
					// Rewrites the same string to preferences and caches it in memory next to the
					// parsed menu restaurant.
					UserLogin.getInstance().setRestaurantCardapioString(response, context);
					UserLogin.getInstance().setRestaurantCardapio(restaurant);
				}
			}

			String pendingOrders;
			pendingOrders = preferences.getString("pendingOrder", "");
			if (!pendingOrders.equals("")){
				Type ordersType = new TypeToken<HashMap<String, Order>>(){}.getType();
				UserLogin.getInstance().setListPendingOrders(new Gson().fromJson(pendingOrders, ordersType));
			}

		} catch (JsonSyntaxException e) {
			Toast.makeText(context, "Ops, encontramos um problema: " +  e.getMessage(),
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		
		// Runs after the try block, so location and user ID are restored even when a JSON step
		// failed; missing keys give 0.0.
		UserLogin.getInstance().setLocation(Double.longBitsToDouble(preferences.getLong("latitude", 0)),
											Double.longBitsToDouble(preferences.getLong("longitude", 0)));
		
		// Assigned directly from preferences, giving -1 when nothing is stored.
		userID = preferences.getInt("userId", -1);
	}

	public Restaurant getRestaurantCardapio() {
		return restaurantCardapio;
	}

	public void setRestaurantCardapio(Restaurant restaurant) {
		this.restaurantCardapio = restaurant;
	}
	
	public String getRestaurantCardapioString(Context context) {
		if(context!=null){
			// Read from preferences once, giving "" when missing; with a null context the field
			// may still be null.
			if(restaurantCardapioString == null){
				SharedPreferences preferences = context.getSharedPreferences("PersistentFile", Context.MODE_PRIVATE);
				
				restaurantCardapioString = preferences.getString("RestaurantDataJsonKey", "");
			}
		}

		return restaurantCardapioString;
	}

	public void setRestaurantCardapioString(String restaurantCardapio, Context context) {
		this.restaurantCardapioString = restaurantCardapio;
        SharedPreferences.Editor editor = context.getSharedPreferences("PersistentFile", Context.MODE_PRIVATE).edit();
        editor.putString("RestaurantDataJsonKey", this.restaurantCardapioString);
        editor.commit();
	}

	public String getRestaurantURL(Context context) {  
		if(context!=null){
			// Same lazy pattern as the menu string, under "RestaurantUrlKey", with "" when
			// missing.
			if(restaurantURL == null){
				SharedPreferences preferences = context.getSharedPreferences("PersistentFile", Context.MODE_PRIVATE);
				
				restaurantURL = preferences.getString("RestaurantUrlKey", "");
			}
		}
		
		return restaurantURL;
	}
	
	public void setRestaurantURL(String restaurantURL, Context context){
		this.restaurantURL = restaurantURL;

        SharedPreferences.Editor editor = context.getSharedPreferences("PersistentFile", Context.MODE_PRIVATE).edit();
        editor.putString("RestaurantUrlKey", this.restaurantURL);        
        editor.commit();
		
	}
		
	public void setUserAddresses(List<Address> addresses, Context context) {
			
		SharedPreferences.Editor editor = context.getSharedPreferences("PersistentFile", Context.MODE_PRIVATE).edit();
		// A null list is stored as the JSON text "null".
		editor.putString("UserAddressesKey", new Gson().toJson(addresses));
		editor.commit();
	}
	
	public List<Address> getUserAddress(Context context) {
		// Null for a null context, a missing key, a stored "null" or any parse failure.
		List<Address> retrievedAddresses = null;
		if(context!=null){
			SharedPreferences preferences = context.getSharedPreferences("PersistentFile", Context.MODE_PRIVATE);
			
			String response = preferences.getString("UserAddressesKey", "");
			if( !response.equalsIgnoreCase("")  ){
				Type listType = new TypeToken<ArrayList<Address>>(){}.getType();
	
		        try{
		        	retrievedAddresses = new Gson().fromJson(response, listType);
		        } catch(Exception e){
		        	return null;
		        }
			}
		}
		
		return retrievedAddresses;
	}
	
	public Address getDefaultUserAddress(Context context) {
		
		List<Address> addresses = getUserAddress(context);
		// An incomplete address takes priority over the stored list.
		Address address = getIncompleteAddress(context);
		
		if (address == null && addresses != null){
			
			// The last entry is flagged default on this parsed copy only, and nothing is saved;
			// the loop then returns the first flagged entry. For example, [A, B(default), C] gives
			// B, and [A, C] with none flagged gives C.
			if(addresses.size() > 0) {
				address = addresses.get(addresses.size() - 1);
				if (address != null) {
					address.setIsDefault(true);
				}
			}
			
			for (Address a : addresses) {
				if (a != null && a.isDefault()) {
					address = a;
					break;
				}
			}
		}
		
		return address;
	}

	public void updateAddress(Address address, Context context){		
		// The address must be non-null; every entry with the same ID is replaced, and a null list
		// is written back as "null".
		List<Address> addressList = getUserAddress(context);

		if( addressList != null ){
			for( int i = 0; i < addressList.size(); i++ ){
				if( addressList.get(i) != null && addressList.get(i).getId().equals(address.getId()) ){
					addressList.set(i, address);
				}
			}
		}
		
		setUserAddresses(addressList, context);
	}
	
	public void setDefaultAddress(String addressID, Context context) {	
		List<Address> addressList = getUserAddress(context);
				
		if( addressList != null ){
			// Clears every default flag and then flags the matching ID, so at most the entries
			// sharing that ID stay default.
			for( int i = 0; i < addressList.size(); i++ ){
				if( addressList.get(i) != null && addressList.get(i).isDefault() ){
					addressList.get(i).setIsDefault( false );
				}				
				if( addressList.get(i) != null && addressList.get(i).getId().equals(addressID) ){
					addressList.get(i).setIsDefault( true );
				}
			}
		}
		
		setUserAddresses(addressList, context);
		// Removed so that getDefaultUserAddress falls back to the list it just updated.
		removeIncompleteAddress(context);
	}
	
	public void setIncompleteAddress(Address incompleteAddress, Context context) {	
		SharedPreferences.Editor editor = context.getSharedPreferences("PersistentFile", Context.MODE_PRIVATE).edit();
		// Stays in front of the list in getDefaultUserAddress until setDefaultAddress or logout
		// removes it.
		editor.putString("INCOMPLET_ADDRESS", new Gson().toJson(incompleteAddress));
		editor.commit();
	}
	
	public Address getIncompleteAddress(Context context) {	
		
		SharedPreferences preferences = context.getSharedPreferences("PersistentFile", Context.MODE_PRIVATE);	
		// A missing key or a parse failure gives null.
		String response = preferences.getString("INCOMPLET_ADDRESS", "");
		Address retrievedAddress = null;
		
		if( !response.equalsIgnoreCase("")  ){
			Type addressType = new TypeToken<Address>(){}.getType();

	        try{
	        	retrievedAddress = new Gson().fromJson(response, addressType);
	        } catch(Exception e){
	        	return null;
	        }
		}
		
		return retrievedAddress;
	}
	
	public void removeIncompleteAddress(Context context){		
		SharedPreferences.Editor editor = context.getSharedPreferences("PersistentFile", Context.MODE_PRIVATE).edit();
		editor.remove("INCOMPLET_ADDRESS");		
		editor.commit();
	}
	
	public void setMostrarAjuda( Boolean mostrarAjuda, Context context){				
		SharedPreferences.Editor editor = context.getSharedPreferences("PersistentFile", Context.MODE_PRIVATE).edit();	
        	// Read back by getMostrarAjuda, which defaults to true when the flag was never
        	// written.
        	editor.putBoolean("mostrar_ajuda", mostrarAjuda); 
	        editor.commit();
	}
	
	public boolean getMostrarAjuda(Context context){		
		
		SharedPreferences preferences = context.getSharedPreferences("PersistentFile", Context.MODE_PRIVATE);	
		return preferences.getBoolean("mostrar_ajuda", true);
	
	}
	
	public void setNewItemAdded(Context context){				
		SharedPreferences.Editor editor = context.getSharedPreferences("PersistentFile", Context.MODE_PRIVATE).edit();
		editor.putBoolean("new_item_added", true);
		editor.commit();		
	}	
	
	/**
	 * Read and reset: after setNewItemAdded, the first call returns true and every later call
	 * returns false.
	 */
	public boolean getNewItemAdded(Context context){
		
		SharedPreferences preferences = context.getSharedPreferences("PersistentFile", Context.MODE_PRIVATE);
		boolean newItemAdded = preferences.getBoolean("new_item_added", false);
		
		SharedPreferences.Editor editor = context.getSharedPreferences("PersistentFile", Context.MODE_PRIVATE).edit();
		editor.putBoolean("new_item_added", false);
        editor.commit();
		
		return newItemAdded;
	}

    public void setCurrentServiceKind(String currentServiceKind){
        this.currentServiceKind = currentServiceKind;
    }

    public String getCurrentServiceKind(){

        // Only "take-out", "delivery" and "indoor" pass; null, the text "null" and any other value
        // give null.
        if(this.currentServiceKind == null || "null".equals(this.currentServiceKind)){
            return null;
        } else if(currentServiceKind.equals("take-out") || currentServiceKind.equals("delivery") || currentServiceKind.equals("indoor")){
            return currentServiceKind;
        } else {
            return null;
        }
    }

    /**
     * True only when the filtered service kind is "indoor".
     */
    public boolean isCurrentServiceIndoor(){
        return getInstance().getCurrentServiceKind() != null && "indoor".equalsIgnoreCase(getInstance().getCurrentServiceKind());
    }
	
}
