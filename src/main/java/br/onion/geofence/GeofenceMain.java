/*
 * Turns restaurant records into Play services geofences and registers or unregisters them once a
 * location client connects. The constructor does all the preparation. It starts the connection and
 * converts each restaurant to add into a SimpleGeofence, which it saves in SimpleGeofenceStore and
 * queues in Geofence form. It also queues the ids of restaurants to remove and clears them from
 * the store. When onConnected fires, it builds the PendingIntent for
 * GeofenceTransitionsIntentService and sends the queued adds and removes, provided location
 * permission is granted. Each geofence's request id is its restaurant's id as a string.
 */
package br.onion.geofence;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import br.onion.model.Restaurant;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

public class GeofenceMain implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static String TAG = "GeofenceMain";

    private Context context;

    private ArrayList<Geofence> geofenceListToAdd;
    private List<String> geofenceIDListToRemove;

    private SimpleGeofenceStore geofenceStore;

    private ArrayList<Restaurant> listRestaurantToAdd;
    private ArrayList<Restaurant> listRestaurantToRemove;

    private SimpleGeofence geofence;

    private PendingIntent geofenceRequestIntent;

    private GoogleApiClient apiClient;

    public GeofenceMain(Context context, ArrayList<Restaurant> listRestaurantToAdd, ArrayList<Restaurant> listRestaurantToRemove) {
        this.context = context;

        // If Play services is unavailable the constructor stops here, so no client, store or lists
        // are created and nothing is stored or registered.
        if (!isGooglePlayServicesAvailable()) {
            return;
        }

        apiClient = new GoogleApiClient.Builder(this.context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Connecting is asynchronous; the lists built below are read later by onConnected.
        apiClient.connect();

        this.listRestaurantToAdd = listRestaurantToAdd;
        this.listRestaurantToRemove = listRestaurantToRemove;

        geofenceStore = new SimpleGeofenceStore(this.context);

        geofenceListToAdd = new ArrayList<>();
        geofenceIDListToRemove = new ArrayList<>();

        createGeofencesByList();

        removeGeofencesByList();
    }

    /**
     * A restaurant with a non-empty but non-numeric coordinate makes Float.parseFloat throw out of
     * this loop and the constructor.
     */
    private void createGeofencesByList() {
        for (int i = 0; i < listRestaurantToAdd.size(); i++) {

            // Both coordinates are parsed below, so skip restaurants missing either one
            if (listRestaurantToAdd.get(i).getLongitude().isEmpty() || listRestaurantToAdd.get(i).getLatitude().isEmpty()) {
                continue;
            }

            int delay_on_enter = listRestaurantToAdd.get(i).getGeonotification_delay_on_enter();

            // A negative delay is replaced by a fixed value before being passed as
            // SimpleGeofence's last argument.
            if (delay_on_enter < 0) {
                delay_on_enter = 300000000;
            }

            // Dwell is always watched; exit is added only when the restaurant asks for an exit
            // transition, so a restaurant without it never produces exit events.
            if (listRestaurantToAdd.get(i).getGeonotification_has_transition_on_exit()) {
                geofence = new SimpleGeofence(
                        String.valueOf(listRestaurantToAdd.get(i).getId()),
                        Float.parseFloat(listRestaurantToAdd.get(i).getLatitude()),
                        Float.parseFloat(listRestaurantToAdd.get(i).getLongitude()),
                        listRestaurantToAdd.get(i).getGeonotification_radius(),
                        Geofence.NEVER_EXPIRE,
                        Geofence.GEOFENCE_TRANSITION_DWELL |
                                Geofence.GEOFENCE_TRANSITION_EXIT,
                        delay_on_enter);

                // Store this flat version
                geofenceStore.setGeofence(geofence.getId(), geofence);

            } else {
                geofence = new SimpleGeofence(
                        String.valueOf(listRestaurantToAdd.get(i).getId()),
                        Float.parseFloat(listRestaurantToAdd.get(i).getLatitude()),
                        Float.parseFloat(listRestaurantToAdd.get(i).getLongitude()),
                        listRestaurantToAdd.get(i).getGeonotification_radius(),
                        Geofence.NEVER_EXPIRE,
                        Geofence.GEOFENCE_TRANSITION_DWELL,
                        delay_on_enter);

                // Store this flat version
                geofenceStore.setGeofence(geofence.getId(), geofence);
            }

            // The geofence field only keeps the last one built; the queued Geofence form is what
            // gets registered.
            geofenceListToAdd.add(geofence.toGeofence());
        }
    }

    /**
     * Each removed restaurant is dropped from the store right away, while its id waits in the
     * queue until the client connects.
     */
    private void removeGeofencesByList() {

        for (int i = 0; i < listRestaurantToRemove.size(); i++) {
            geofenceIDListToRemove.add(String.valueOf(listRestaurantToRemove.get(i).getId()));
            geofenceStore.clearGeofence(String.valueOf(listRestaurantToRemove.get(i).getId()));
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Built before updateGeofenceList, which passes it to addGeofences.
        geofenceRequestIntent = getGeofenceTransitionPendingIntent();

        updateGeofenceList();
    }

    /**
     * Adds/removes geofences. This method should be called after the user has granted the location
     * permission.
     */
    private void updateGeofenceList() {
        Log.d(TAG, "updateGeofenceList()");

        // Without the permission nothing is sent to the API and the queued lists stay as they are.
        if (checkPermission()) {
            // Empty lists are skipped, so a call with no removals makes only the add request.
            if (geofenceListToAdd.size() > 0)
                LocationServices.GeofencingApi.addGeofences(apiClient, geofenceListToAdd, geofenceRequestIntent);
            if (geofenceIDListToRemove.size() > 0)
                LocationServices.GeofencingApi.removeGeofences(apiClient, geofenceIDListToRemove);
        }
    }

    /**
     * Returns true if the user has granted the location permission needed to add geofences.
     *  If we are running on earlier versions this check is not needed.
     */
    private boolean checkPermission() {
        Log.d(TAG, "checkPermission()");

        // Runtime location permission exists only from API 23; older versions grant it at install,
        // hence the true below.
        if (Build.VERSION.SDK_INT >= 23) {
            return ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }

        return true;
    }

    private boolean isGooglePlayServicesAvailable() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // Any status other than SUCCESS, such as an update being required, counts as unavailable.
        return ConnectionResult.SUCCESS == resultCode;
    }

    /**
     * Creates a PendingIntent that triggers GeofenceTransitionsIntentService.
     */
    private PendingIntent getGeofenceTransitionPendingIntent() {
        Intent intent = new Intent(context, GeofenceTransitionsIntentService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, so
        // all geofences deliver to one service intent.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * No action is taken; if the connection fails onConnected never runs, so the queued geofences
     * are not registered although the store was already updated.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
}
