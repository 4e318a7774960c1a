/*
 * When a broadcast arrives, reads every restaurant from the local database and passes them all to
 * GeofenceMain to register their geofences again, with nothing to remove.
 */
package br.onion.geofence;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import br.onion.data.RestaurantDAO;
import br.onion.model.Restaurant;

import java.util.ArrayList;

public class BootCompleteReceiver extends WakefulBroadcastReceiver {
    private static final String TAG = "BootCompleteReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        RestaurantDAO restaurantDAO = new RestaurantDAO(context);
        restaurantDAO.open();

        ArrayList<Restaurant> listRestaurantToAdd = restaurantDAO.getAllRestaurants();
        restaurantDAO.close();
        ArrayList<Restaurant> listRestaurantToRemove = new ArrayList<Restaurant>();

        // With no stored restaurants nothing is registered; GeofenceMain does its work from its
        // constructor and connection callbacks, so the instance is not kept.
        if (listRestaurantToAdd.size() > 0) {
            new GeofenceMain(context, listRestaurantToAdd, listRestaurantToRemove);

        }

        Log.i(TAG, "Geofences recriadas por device reboot");
    }
}
