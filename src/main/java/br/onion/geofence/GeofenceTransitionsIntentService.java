/*
 * Handles geofence transitions delivered to this service: a dwell transition posts an entry
 * notification and an exit transition an exit notification, each using messages stored with the
 * restaurant in the local database and each recorded through a utility call tagged fence_in or
 * fence_out. A Wearable client is built in onCreate, blocking-connected around dwell handling and
 * disconnected after each handled transition. When online, the entry notification first requests
 * the restaurant's JSON and attaches a tap intent for RestaurantActivity if it parses to a
 * restaurant; offline or on failure it is posted without one. Restaurants are found by the
 * geofence request id, which holds the restaurant id.
 */
package br.onion.geofence;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import br.onion.R;
import br.onion.RestaurantActivity;
import br.onion.data.RestaurantDAO;
import br.onion.manager.UserLogin;
import br.onion.model.Restaurant;
import br.onion.network.INetworkResult;
import br.onion.util.FabricUtils;
import br.onion.util.FlurryUtils;
import br.onion.util.OnionUtil;

import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.Gson;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class GeofenceTransitionsIntentService extends IntentService implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Upper bound, in milliseconds, for blockingConnect in onHandleIntent; the connection result
     * is not checked.
     */
    public static final long CONNECTION_TIME_OUT_MS = 100;
    private GoogleApiClient mGoogleApiClient;

    public GeofenceTransitionsIntentService() {
        super(GeofenceTransitionsIntentService.class.getSimpleName());

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Built once per service instance here, but connected only while a dwell transition is
        // handled.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onHandleIntent runs on the IntentService worker thread, so the blocking connect and
        // database reads below do not stall the main thread.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError()) {
            String errorMessage = "Location Services error: " + geofencingEvent.getErrorCode();
            Log.e("gtis", errorMessage);
        } else {
            int transition = geofencingEvent.getGeofenceTransition();

            // Only dwell and exit are handled; any other transition code is ignored.
            if (Geofence.GEOFENCE_TRANSITION_DWELL == transition) {

                //// Get the result
                mGoogleApiClient.blockingConnect(CONNECTION_TIME_OUT_MS, TimeUnit.MILLISECONDS);

                // Only the first triggering geofence is used; others in the same event get no
                // notification.
                Geofence geofence = geofencingEvent.getTriggeringGeofences().get(0); // TODO trocar por get(i) em laço?

                //// Send notification to wearable and application mobile

                String restaurantID = geofence.getRequestId();

                // The request id was set from the restaurant id in GeofenceMain, so it parses back
                // to a Long, and the restaurant is then read from the local database.
                Restaurant restaurant = findRestaurantById(Long.valueOf(restaurantID));

                // The notification and its tracking call happen only when both the entry title and
                // the entry content are set.
                if (restaurant.getGeonotification_message_title_on_enter() != null && restaurant.getGeonotification_message_content_on_enter() != null) {
                    showNotificationIN(restaurant.getGeonotification_message_title_on_enter(), restaurant.getGeonotification_message_content_on_enter(), restaurantID, restaurant.getImg(), restaurant.getUrlbase());
                    FlurryUtils.geofence(String.valueOf(restaurant.getId()), restaurant.getGeonotification_message_title_on_enter(), restaurant.getGeonotification_message_content_on_enter(), "fence_in");
                }


                // Disconnects after every dwell event, so each dwell event connects again.
                mGoogleApiClient.disconnect();

            } else if (Geofence.GEOFENCE_TRANSITION_EXIT == transition) {
                // Get the geofence that were triggered

                Geofence geofence = geofencingEvent.getTriggeringGeofences().get(0); // TODO trocar por get(i) em laço?

                String restaurantID = geofence.getRequestId();

                Restaurant restaurant = findRestaurantById(Long.valueOf(restaurantID));

                // Exit uses the separate exit title and content, and its notification is shown
                // immediately without any network request.
                if (restaurant.getGeonotification_message_title_on_exit() != null && restaurant.getGeonotification_message_content_on_exit() != null) {

                    showNotificationOUT(restaurant.getGeonotification_message_title_on_exit(), restaurant.getGeonotification_message_content_on_exit(), restaurantID, restaurant.getImg(), restaurant.getUrlbase());
                    FlurryUtils.geofence(String.valueOf(restaurant.getId()), restaurant.getGeonotification_message_title_on_exit(), restaurant.getGeonotification_message_content_on_exit(), "fence_out");

                }

                // Disconnects here too, although the exit path never called blockingConnect.
                mGoogleApiClient.disconnect();
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    private void showNotificationOUT(final String title, String message, String restID, String img, String urlBase) {
        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.logo_flat)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true);// clear notification removed after selected);

        builder.setDefaults(Notification.DEFAULT_ALL);

        // The large icon is the restaurant image at size 300, loaded through OnionUtil on this
        // worker thread.
        Bitmap largeIcon = OnionUtil.loadImageFromWebWithCache(this, OnionUtil.getUrlImage(img, OnionUtil.getUrlImageSize(300)));

        builder.setLargeIcon(largeIcon);

        Notification notification;

        notification = builder.build();

        // From Jelly Bean the expanded view uses a custom layout holding the same image, title and
        // message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            final RemoteViews contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_geofence_entering);
            contentView.setBitmap(R.id.image, "setImageBitmap", largeIcon);
            contentView.setCharSequence(R.id.titulo, "setText", title);
            contentView.setCharSequence(R.id.descricao, "setText", message);
            notification.bigContentView = contentView;
        }

        // Entry and exit notifications share id 2, so a newer one replaces whichever is showing.
        manager.notify(2, notification);
    }

    /**
     * Posts the entry notification; when online it first fetches the restaurant JSON so the
     * notification can open RestaurantActivity on tap.
     */
    private void showNotificationIN(final String title, final String message, final String restID, String img, String urlBase) {

        // Fabric Geofence
        FabricUtils.geofenceEnter(restID, getApplicationContext());

        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Builder and icon are final because the network callback below completes and posts them.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.logo_flat)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true);// clear notification removed after selected);

        builder.setDefaults(Notification.DEFAULT_ALL);

        final Bitmap largeIcon = OnionUtil.loadImageFromWebWithCache(this, OnionUtil.getUrlImage(img, OnionUtil.getUrlImageSize(300)));

        builder.setLargeIcon(largeIcon);

        if (OnionUtil.isNetworkAvailable(getApplication())) {
            String currentLanguage = Locale.getDefault().getLanguage();
            Log.i("GEOFENCE","Default lang code: " + currentLanguage);

            // For urlBase abc, restID 12 and language pt the request URL becomes BASE_URL followed
            // by abc/rest.php?restaurant=12&lang=pt.
            String restaurantURL = OnionUtil.BASE_URL + urlBase + "/";
            String url = restaurantURL + "rest.php?restaurant=" + restID + "&lang=" + currentLanguage;

            // The URL is saved in UserLogin before the request is sent.
            UserLogin.getInstance().setRestaurantURL(url, this);
            Log.i("GEOFENCE" ,"url= " + url);

            INetworkResult executeRestaurantJson = new INetworkResult() {
                @Override
                public void notifySuccess(final String result) {
                    // Any exception while parsing or building the intent is logged. The
                    // notification below is then posted without a tap intent.
                    try {
                        Gson gson = new Gson();
                        final Restaurant restaurant = gson.fromJson(result, Restaurant.class);

                        // Gson returns null for a null result, and an id of -1 is also treated as
                        // no restaurant, so no tap intent is attached in either case.
                        if (restaurant != null && restaurant.getId() != -1) {
                            //Save data to send to the second activity
                            final Intent intent = new Intent(GeofenceTransitionsIntentService.this, RestaurantActivity.class);
                            // CLEAR_TOP reuses an existing RestaurantActivity in the task and
                            // closes the activities above it.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            // The parsed restaurant and the raw JSON are stored in UserLogin as
                            // well as passed to the activity as an extra.
                            UserLogin.getInstance().setRestaurant(restaurant, getApplicationContext());
                            UserLogin.getInstance().setRestaurantCardapioString(result, GeofenceTransitionsIntentService.this);
                            intent.putExtra("RestaurantDataJsonKey", result);

                            intent.putExtra("restaurant_id", String.valueOf(restaurant.getId()));
                            intent.putExtra("restaurant_name", String.valueOf(restaurant.getName()));
                            // This second put replaces the restaurant_id taken from the parsed id,
                            // so the extra carries the geofence request id.
                            intent.putExtra("restaurant_id", restID);
                            intent.putExtra("isAcceptingOrder", true);

                            // FLAG_CANCEL_CURRENT with request code 0 cancels the PendingIntent of
                            // any earlier entry notification, so only the newest one opens the
                            // activity.
                            PendingIntent pIntent = PendingIntent.getActivity(GeofenceTransitionsIntentService.this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                            builder.setContentIntent(pIntent);
                        }
                    } catch ( Exception e) {
                        Log.e("GEOFENCE", "restaurant json", e);
                    }

                    Notification notification;

                    notification = builder.build();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        final RemoteViews contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_geofence_entering);
                        contentView.setBitmap(R.id.image, "setImageBitmap", largeIcon);
                        contentView.setCharSequence(R.id.titulo, "setText", title);
                        contentView.setCharSequence(R.id.descricao, "setText", message);
                        notification.bigContentView = contentView;
                    }

                    // Posted from the callback whether or not a tap intent was attached.
                    manager.notify(2, notification);
                }

                // When the request fails, the entry notification is posted without a tap intent,
                // as when offline: a null result parses to no restaurant.
                @Override
                public void notifyError(VolleyError error) {
                    notifySuccess(null);
                }
            };

            // The notification is posted only when this request calls back with success or error.
            UserLogin.getInstance().getHttpServer().getHttpLaravelWithStatusCode(this.getApplicationContext(),
                    executeRestaurantJson,
                    url,
                    null,
                    true);
        } else {
            // Offline, the entry notification is posted at once without a tap intent.
            Notification notification;

            notification = builder.build();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                final RemoteViews contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_geofence_entering);
                contentView.setBitmap(R.id.image, "setImageBitmap", largeIcon);
                contentView.setCharSequence(R.id.titulo, "setText", title);
                contentView.setCharSequence(R.id.descricao, "setText", message);
                notification.bigContentView = contentView;
            }

            manager.notify(2, notification);

        }

    }

    private Restaurant findRestaurantById(Long restaurantId) {

        // The DAO is opened and closed for each lookup; whatever searchRestaurantById returns is
        // passed back unchanged, and both callers use its getters directly.
        RestaurantDAO restaurantDAO = new RestaurantDAO(this);
        restaurantDAO.open();

        Restaurant restaurant = restaurantDAO.searchRestaurantById(restaurantId);

        restaurantDAO.close();

        return restaurant;
    }

}
