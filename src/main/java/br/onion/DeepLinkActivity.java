/*
 * Routes an incoming link: when the user is logged in and the link has a "restaurante" query
 * parameter, it fetches that restaurant using the default address's postal code or location, then
 * fetches its menu, stores both in UserLogin and opens RestaurantActivity. The two requests are
 * chained: the menu request starts only inside the success callback of the restaurant request. The
 * isExecuting flag keeps onResume from starting that chain again while it runs. A link received
 * while logged out is saved with setDeeplinkUrl before going to BeginActivity. Most failures end
 * in BeginActivity, either directly or through exibirDialog.
 */
package br.onion;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import br.onion.manager.UserLogin;
import br.onion.model.Address;
import br.onion.model.Restaurant;
import br.onion.network.INetworkResult;
import br.onion.util.FlurryUtils;
import br.onion.util.OnionUtil;

import com.android.volley.VolleyError;
import com.google.gson.Gson;

public class DeepLinkActivity extends AppCompatActivity {


	/**
	 * restaurantID, cep and location are filled by handleDeepLink and read again by the request
	 * callbacks, which run after handleDeepLink has returned.
	 */
	private String restaurantID = "";
	private String cep = "";
	private Location location = null;
	private Restaurant restaurant = null;
	private String deeplinkUrl = "";

	ProgressDialog progressDialog;

	/**
	 * True from the moment the restaurant request is sent until a callback finishes; paths that
	 * never send a request leave it false.
	 */
	boolean isExecuting = false;
	/**
	 * Makes exibirDialog act at most once per activity instance, even if several error paths reach
	 * it.
	 */
	boolean dialogOpen = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// This is created before handleDeepLink() runs, because handleDeepLink() and its callbacks
		// show and dismiss it.
		progressDialog = new ProgressDialog(this);
		Uri data = getIntent().getData();
		// Both onCreate and onResume call handleDeepLink(), so a fresh launch reaches this check twice.
		// isExecuting is set just before the first request starts, so the second call sees true
		// and does not send a duplicate request.
		if (isExecuting == false)
			handleDeepLink(data);

	}


	@Override
	protected void onResume() {
		super.onResume();
		// Reads the same intent data as onCreate, so a resume runs the whole flow again unless a
		// request is in flight.
		Uri data = getIntent().getData();
		if (isExecuting == false)
			handleDeepLink(data);

	}


	/**
	 * Chooses a destination from the link and the login state: no data, logged out, or no
	 * restaurant parameter each go straight to BeginActivity; otherwise it starts the restaurant
	 * request.
	 */
	private void handleDeepLink(Uri data) {

		if (data != null) {

			// Kept as text so that analytics calls and setDeeplinkUrl can record the exact link.
			deeplinkUrl = data.toString();
			if (UserLogin.getInstance().isLogged(DeepLinkActivity.this)) {
				// Android's getBooleanQueryParameter is true when the parameter is present and its
				// value is not "false" or "0", so a value of "0" takes the BeginActivity branch.
				if (data.getBooleanQueryParameter("restaurante", false)) {
					restaurantID = data.getQueryParameter("restaurante");
					// Resets the stored menu string and restaurant to empty values before
					// recording the new id; the real ones are saved only after both requests
					// succeed.
					UserLogin.getInstance().setRestaurantCardapioString("", DeepLinkActivity.this);
					UserLogin.getInstance().setRestaurant(new Restaurant(), DeepLinkActivity.this);
					UserLogin.getInstance().setRestaurantID(DeepLinkActivity.this, restaurantID);

					// Appending "" turns the user id into a String for the analytics call.
					String userID = UserLogin.getInstance().getUserID(DeepLinkActivity.this) + "";
					FlurryUtils.deeplink(restaurantID, userID, deeplinkUrl, DeepLinkActivity.this);

					Address address = UserLogin.getInstance().getDefaultUserAddress(DeepLinkActivity.this);
					if (address != null) {
						cep = address.getCep();
						location = address.getLocation(DeepLinkActivity.this);


						// At least one locator is needed: a non-empty cep or a non-null location.
						// With cep "" and no location the flow reports the location error instead.
						if ((cep != null && !"".equals(cep)) || location != null) {

							progressDialog.setMessage(getString(R.string.msg_getting_establishment_data));
							progressDialog.setIndeterminate(true);
							if (!progressDialog.isShowing())
								progressDialog.show();

							// For example, restaurantID "12" with cep "01310" and no location
							// gives URL_LARAVEL_PERSONAL_RESTAURANTE followed by
							// "?restaurant_id=12&cep=01310".
							String url = OnionUtil.URL_LARAVEL_PERSONAL_RESTAURANTE + "?restaurant_id=" + restaurantID;
							if (cep != null) {
								url += "&cep=" + cep;
							}
							if (location != null) {
								url += "&latitude=" + String.valueOf(location.getLatitude());
								url += "&longitude=" + String.valueOf(location.getLongitude());
							}

							INetworkResult listener = new INetworkResult() {

								@Override
								public void notifySuccess(String response) {
									// A null body is handled the same way as a restaurant without
									// an id.
									if (response == null) {
										isExecuting = false;
										Log.i("DeepLink", "Restaurante voltou nulo");
										progressDialog.dismiss();
										UserLogin.getInstance().removeDeeplinkUrl(DeepLinkActivity.this);

										String userID = UserLogin.getInstance().getUserID(DeepLinkActivity.this) + "";
										String messageErro = getResources().getString(R.string.deeplink_error_message_not_meet);
										FlurryUtils.deeplinkErro(restaurantID, userID, deeplinkUrl, DeepLinkActivity.this, messageErro);

										exibirDialog(getResources().getString(R.string.conection_error_title), messageErro);

									} else {

										Restaurant restaurant = new Gson().fromJson(response, Restaurant.class);
										// Stored in the field because the nested menu callback
										// reads the restaurant from there.
										DeepLinkActivity.this.restaurant = restaurant;


										if (restaurant != null && restaurant.getId() != null) {

											progressDialog.setMessage(getString(R.string.loading_menu));
											progressDialog.setIndeterminate(true);
											if (!progressDialog.isShowing())
												progressDialog.show();

											// Fills the placeholders of the menu URL template with
											// the restaurant id and the fixed language "pt".
											String urlString = new String(OnionUtil.URL_CARDAPIO_S3);
											urlString = urlString.replace("<restaurant_id>", restaurant.getId() + "");
											urlString = urlString.replace("<lang>", "pt");

											INetworkResult callback = new INetworkResult() {
												@Override
												public void notifySuccess(final String response) {

													// Dismissed before branching, so both the empty-menu
													// case and the success case close the progress
													// dialog.
													progressDialog.dismiss();

													// The literal text "null" in the body is treated as
													// a missing menu, just like a null response.
													if (response == null || response.equals("null")) {
														isExecuting = false;
														Log.i("DeepLink", "Cardapio voltou nulo");
														UserLogin.getInstance().removeDeeplinkUrl(DeepLinkActivity.this);

														String userID = UserLogin.getInstance().getUserID(DeepLinkActivity.this) + "";
														String messageErro = getResources().getString(R.string.deeplink_error_message_not_menu);
														FlurryUtils.deeplinkErro(DeepLinkActivity.this.restaurant.getId() + "", userID, deeplinkUrl, DeepLinkActivity.this, messageErro);

														exibirDialog(getResources().getString(R.string.conection_error_title), messageErro);

													} else {
														isExecuting = false;

														String userID = UserLogin.getInstance().getUserID(DeepLinkActivity.this) + "";
														FlurryUtils.deeplink(DeepLinkActivity.this.restaurant.getId() + "", userID, deeplinkUrl, DeepLinkActivity.this);


														// The restaurant is stored only now, once its menu
														// is known to exist.
														UserLogin.getInstance().setRestaurant(DeepLinkActivity.this.restaurant, DeepLinkActivity.this);

														Intent intent = new Intent();

														UserLogin.getInstance().setRestaurantCardapioString(response, DeepLinkActivity.this);
														// Handed over through a static field; if a
														// RestaurantActivity pager already exists, it is
														// moved back to its first page.
														RestaurantActivity.restaurantJson = response;
														if (RestaurantActivity.mViewPager != null)
															RestaurantActivity.mViewPager.setCurrentItem(0);

														intent.putExtra("restaurant_id", String.valueOf(DeepLinkActivity.this.restaurant.getId()));
														intent.putExtra("restaurant_name", String.valueOf(DeepLinkActivity.this.restaurant.getName()));
														intent.putExtra("isAcceptingOrder", DeepLinkActivity.this.restaurant.isAcceptingOrder());
														intent.putExtra("deeplink", true);

														intent.setClass(DeepLinkActivity.this, RestaurantActivity.class);

														startActivity(intent);

														// Finishing removes this activity, so going back
														// from RestaurantActivity does not return here.
														DeepLinkActivity.this.finish();
													}
												}

												@Override
												public void notifyError(VolleyError error) {


													// This failure only dismisses the dialog and clears
													// the flag, with no message or navigation; the
													// cleared flag lets a later onResume start the chain
													// again.
													progressDialog.dismiss();
													isExecuting = false;

												}
											};

											UserLogin.getInstance().getHttpServer().getHttpLaravelWithStatusCode(DeepLinkActivity.this.getApplicationContext(), callback, urlString, null, true);



										} else {

											isExecuting = false;
											Log.i("DeepLink", "Restaurante voltou nulo");
											progressDialog.dismiss();
											UserLogin.getInstance().removeDeeplinkUrl(DeepLinkActivity.this);

											String userID = UserLogin.getInstance().getUserID(DeepLinkActivity.this) + "";
											String messageErro = getResources().getString(R.string.deeplink_error_message_not_meet);
											FlurryUtils.deeplinkErro(restaurantID, userID, deeplinkUrl, DeepLinkActivity.this, messageErro);

											exibirDialog(getResources().getString(R.string.conection_error_title), messageErro);

										}

									}
								}

								@Override
								public void notifyError(VolleyError error) {
									// The restaurant request itself failed: the saved link is
									// cleared and the failure is logged and shown.
									isExecuting = false;
									Log.i("DeepLink", "Não retornou restaurante");

									progressDialog.dismiss();
									UserLogin.getInstance().removeDeeplinkUrl(DeepLinkActivity.this);

									String userID = UserLogin.getInstance().getUserID(DeepLinkActivity.this) + "";
									String messageErro = getResources().getString(R.string.deeplink_error_message_not_restaurant);
									FlurryUtils.deeplinkErro(restaurantID, userID, deeplinkUrl, DeepLinkActivity.this, messageErro);

									exibirDialog(getResources().getString(R.string.conection_error_title), messageErro);
								}
							};

							// Blocks onResume from starting a second request while this one runs
							isExecuting = true;
							UserLogin.getInstance().getHttpServer().getHttpLaravelWithStatusCode(this.getApplicationContext(), listener, url, null, true);


						} else {
							// No request was sent on this path, so isExecuting stays false.
							Log.i("DeepLink", "Não foi possível pegar cep nem location");

							String messageErro = getResources().getString(R.string.deeplink_error_message_location);
							FlurryUtils.deeplinkErro(restaurantID, userID, deeplinkUrl, DeepLinkActivity.this, messageErro);

							exibirDialog(getResources().getString(R.string.conection_error_title), messageErro);
						}

					} else {
						Log.i("DeepLink", "Sem endereço default");

						String messageErro = getResources().getString(R.string.deeplink_error_message_address);
						FlurryUtils.deeplinkErro(restaurantID, userID, deeplinkUrl, DeepLinkActivity.this, messageErro);

						exibirDialog(getResources().getString(R.string.conection_error_title), messageErro);

					}

				} else {
					// Logged in but without a restaurant parameter, the link is discarded and the
					// user goes to BeginActivity.
					UserLogin.getInstance().removeDeeplinkUrl(DeepLinkActivity.this);
					Intent intent = new Intent();
					intent.setClass(DeepLinkActivity.this, BeginActivity.class);
					startActivity(intent);
					DeepLinkActivity.this.finish();
				}

			} else {

				//SALVAR DEEPLINK
				UserLogin.getInstance().setDeeplinkUrl(DeepLinkActivity.this, deeplinkUrl);

				// The saved link survives this hand-off; only the logged-in paths clear it with
				// removeDeeplinkUrl.
				Intent intent = new Intent();
				intent.setClass(DeepLinkActivity.this, BeginActivity.class);
				startActivity(intent);
				DeepLinkActivity.this.finish();

			}

		} else {

			// Launched without link data, the activity only forwards to BeginActivity.
			Intent intent = new Intent();
			intent.setClass(DeepLinkActivity.this, BeginActivity.class);

			startActivity(intent);
			DeepLinkActivity.this.finish();

		}

	}


	/**
	 * Shows title and message joined with no separator in a long toast, then replaces this
	 * activity with BeginActivity.
	 */
	private void exibirDialog(String title, String message) {

		if (!dialogOpen) {

			dialogOpen = true;

			Toast.makeText(getApplicationContext(), title + message, Toast.LENGTH_LONG).show();


			Intent intent = new Intent();
			intent.setClass(DeepLinkActivity.this, BeginActivity.class);

			startActivity(intent);
			DeepLinkActivity.this.finish();


		}

	}


}
