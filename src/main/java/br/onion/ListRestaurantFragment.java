/*
 * Lists the restaurants near the user's default address and keeps them for other screens.
 * onCreateView shows the address with a link to change or add one, then loadRestaurants posts the
 * address's coordinates (and postal code when set) to the listing endpoint. The answer replaces
 * the static listRestaurant, feeds the adapter, and is mirrored into the database and the
 * geofences by saveRestaurants. Tapping a row runs openRestaurant, which fetches the menu JSON and
 * starts RestaurantActivity with it. Each network callback that touches the fragment first checks
 * isAdded, since the fragment may be gone by the time the answer arrives.
 */
package br.onion;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.onion.data.RestaurantDAO;
import br.onion.geofence.GeofenceMain;
import br.onion.manager.UserLogin;
import br.onion.model.Address;
import br.onion.model.ListRestaurantResponse;
import br.onion.model.Restaurant;
import br.onion.model.RestaurantTags;
import br.onion.network.INetworkResult;
import br.onion.util.FlurryUtils;
import br.onion.util.OnionUtil;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The restaurants tab of FirstActivity. listRestaurant holds the restaurants last listed (empty
 * until a list has loaded); the products tab matches its recommendations against it.
 */
public class ListRestaurantFragment extends Fragment {

    /**
     * Static, so it outlives this fragment and is shared with other screens; RestaurantAdapter and
     * the item click both index straight into it, so a row's position in the list view is its
     * position here.
     */
    public static ArrayList<Restaurant> listRestaurant = new ArrayList<Restaurant>();

    private ListView listView;
    private TextView txtListMessage;

    /**
     * FirstActivity passes the tab's number; the list needs none.
     */
    public static ListRestaurantFragment newInstance(int sectionNumber) {
        return new ListRestaurantFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_list_restaurant, container, false);
        listView = (ListView) layout.findViewById(R.id.listRestaurants);
        txtListMessage = (TextView) layout.findViewById(R.id.txtListMessage);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are built from listRestaurant in order, so the clicked position picks the
                // restaurant shown in that row.
                openRestaurant(listRestaurant.get(position));
            }
        });

        // Analytics and the UserLogin page trail are recorded each time the view is created, not
        // only on the first visit.
        FlurryUtils.restaurantsList();
        UserLogin.getInstance().addPage("restaurantList");

        Address address = UserLogin.getInstance().getDefaultUserAddress(getActivity());
        TextView txtAddressTitle = (TextView) layout.findViewById(R.id.txtAddressTitle);
        TextView txtAddress = (TextView) layout.findViewById(R.id.txtAddress);
        LinearLayout layoutTrocar = (LinearLayout) layout.findViewById(R.id.layoutTrocar);
        TextView txtTrocar = (TextView) layout.findViewById(R.id.txtTrocar);

        // With an address the list loads at once; without one nothing is requested and the link
        // leads to adding an address instead.
        if (address != null) {
            txtAddressTitle.setText(R.string.places_next_to_you);
            txtAddress.setText(address.getDescription());
            txtTrocar.setText(R.string.change_address);
            // The chosen address brings FirstActivity back, which lists again for it.
            layoutTrocar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), MyAddressesActivity.class);
                    intent.putExtra("mode", "filtro_endereco");
                    startActivity(intent);
                }
            });
            loadRestaurants(address);
        } else {
            txtAddressTitle.setText(R.string.addNewAddress);
            txtAddress.setText("");
            txtTrocar.setText(R.string.just_add);
            layoutTrocar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), CadastroEnderecoActivity.class);
                    intent.putExtra("BUSCA", true);
                    startActivity(intent);
                }
            });
        }

        return layout;
    }

    private void loadRestaurants(Address address) {
        // The coordinates come from the saved address, not from the device; if the address yields
        // none, the message takes the list's place and no request is sent.
        Location location = address.getLocation(getActivity());
        if (location == null) {
            showMessage(R.string.deeplink_error_message_location);
            return;
        }
        // Stored in UserLogin before the request, so the searched position is kept even if the
        // request fails.
        UserLogin.getInstance().setLocation(location.getLatitude(), location.getLongitude());

        INetworkResult callback = new INetworkResult() {
            @Override
            public void notifySuccess(String response) {
                // The answer can arrive after the fragment has left its activity, when
                // getActivity() and the views can't be used, so it is dropped.
                if (!isAdded()) {
                    return;
                }
                ListRestaurantResponse restaurantResponse = new Gson().fromJson(response, ListRestaurantResponse.class);
                // Cleared in place rather than replaced, since other code holds this same list
                // object; a response without a list leaves it empty.
                listRestaurant.clear();
                if (restaurantResponse.getList() != null) {
                    listRestaurant.addAll(restaurantResponse.getList());
                }
                // An empty result shows the no-restaurants message, and the adapter is still set
                // so older rows disappear.
                if (listRestaurant.isEmpty()) {
                    showMessage(R.string.no_restaurants_near);
                } else {
                    txtListMessage.setVisibility(View.GONE);
                }
                listView.setAdapter(new RestaurantAdapter(getActivity()));
                // Runs on every successful load, an empty one included, which deletes every stored
                // restaurant and passes them all for geofence removal.
                saveRestaurants(getActivity().getApplicationContext());
            }

            @Override
            public void notifyError(VolleyError error) {
                if (isAdded()) {
                    showMessage(R.string.not_connected_to_server);
                }
            }
        };

        Map<String, String> params = new HashMap<>();
        params.put("latitude", location.getLatitude() + "");
        params.put("longitude", location.getLongitude() + "");
        // The postal code is sent only when present and non-empty, with dashes and spaces
        // stripped: "12345-678" or "12345 678" becomes "12345678".
        if (address.getCep() != null && !"".equals(address.getCep())) {
            params.put("cep", address.getCep().replace("-", "").replace(" ", ""));
        }
        UserLogin.getInstance().getHttpServer().postHttpLaravelWithStatusCode(getActivity(), callback,
                OnionUtil.URL_LARAVEL_LISTA_RESTAURANTES, params);
    }

    /**
     * One TextView serves the no-location, empty and error cases; only a load that returns
     * restaurants hides it again.
     */
    private void showMessage(int text) {
        txtListMessage.setText(text);
        txtListMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps the listed restaurants in the database (BootCompleteReceiver and the geofence alerts
     * read them) and registers their geofences; restaurants no longer listed lose theirs.
     */
    private void saveRestaurants(Context context) {
        // Every DAO call below sits between open and close.
        RestaurantDAO restaurantDAO = new RestaurantDAO(context);
        restaurantDAO.open();
        // Starts with every stored restaurant; removeAll then drops those equal (by
        // Restaurant.equals) to a listed one, leaving the ones to delete and whose geofences go.
        ArrayList<Restaurant> toRemove = restaurantDAO.getAllRestaurants();
        toRemove.removeAll(listRestaurant);
        for (Restaurant restaurant : toRemove) {
            restaurantDAO.deleteRestaurant(restaurant.getId());
        }
        // Upsert by id: a listed restaurant not yet stored is created, otherwise its row is
        // updated with the fresh data.
        for (Restaurant restaurant : listRestaurant) {
            if (restaurantDAO.searchRestaurantById(restaurant.getId()) == null) {
                restaurantDAO.createRestaurant(restaurant);
            } else {
                restaurantDAO.updateRestaurant(restaurant);
            }
        }
        restaurantDAO.close();

        // A copy of the list is passed, so later clears of the static list on a reload do not
        // change what GeofenceMain received; the instance itself is not kept.
        new GeofenceMain(context, new ArrayList<Restaurant>(listRestaurant), toRemove);
    }

    /**
     * Does what DeepLinkActivity does before opening a restaurant: stores it, fetches its menu
     * and hands the menu to RestaurantActivity.
     */
    private void openRestaurant(final Restaurant restaurant) {
        // The restaurant and its id are stored before the menu is fetched, so they remain the
        // current restaurant even when the fetch fails.
        FlurryUtils.clickRestaurant(String.valueOf(restaurant.getId()));
        UserLogin.getInstance().setRestaurant(restaurant, getActivity());
        UserLogin.getInstance().setRestaurantID(getActivity(), String.valueOf(restaurant.getId()));

        // Shown until one of the two callbacks dismisses it.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.loading_menu));
        progressDialog.setIndeterminate(true);
        progressDialog.show();

        INetworkResult callback = new INetworkResult() {
            @Override
            public void notifySuccess(String response) {
                // Dismissed before the isAdded check, so it closes even when the fragment has
                // gone.
                progressDialog.dismiss();
                if (!isAdded()) {
                    return;
                }
                // A null body or the literal text "null" means the restaurant has no menu: a toast
                // says so and nothing opens.
                if (response == null || response.equals("null")) {
                    Toast.makeText(getActivity(), R.string.deeplink_error_message_not_menu, Toast.LENGTH_LONG).show();
                    return;
                }
                UserLogin.getInstance().setRestaurantCardapioString(response, getActivity());
                // RestaurantActivity reads this static field when its intent carries no menu
                // extra, so it must be set before startActivity.
                RestaurantActivity.restaurantJson = response;

                Intent intent = new Intent(getActivity(), RestaurantActivity.class);
                intent.putExtra("restaurant_id", String.valueOf(restaurant.getId()));
                intent.putExtra("restaurant_name", String.valueOf(restaurant.getName()));
                intent.putExtra("isAcceptingOrder", restaurant.isAcceptingOrder());
                startActivity(intent);
            }

            @Override
            public void notifyError(VolleyError error) {
                // On error only the dialog closes; no message is shown and the stored restaurant
                // stays current.
                progressDialog.dismiss();
            }
        };

        // The menu URL is a template: the restaurant id and a fixed "pt" language replace its two
        // placeholders.
        String url = OnionUtil.URL_CARDAPIO_S3.replace("<restaurant_id>", restaurant.getId() + "").replace("<lang>", "pt");
        UserLogin.getInstance().getHttpServer().getHttpLaravelWithStatusCode(getActivity().getApplicationContext(), callback, url, null, true);
    }

    /**
     * A row per listed restaurant: image, name, distance and its tags (delivery fee, promotion,
     * average rating).
     */
    private class RestaurantAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        RestaurantAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Reads the static list on each call, so the count follows the list without keeping
            // its own copy.
            return listRestaurant.size();
        }

        @Override
        public Object getItem(int position) {
            return listRestaurant.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are plain positions, not restaurant ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is; every field below is set again, so none keeps an
            // older restaurant's data.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.object_restaurant, parent, false);
            }
            Restaurant restaurant = listRestaurant.get(position);
            SmartImageView image = (SmartImageView) convertView.findViewById(R.id.restaurant_list_image);
            image.setImageUrl(OnionUtil.getUrlImage(restaurant.getImg(),
                    OnionUtil.getUrlImageSize(OnionUtil.getImgWidthThumb(convertView.getContext()))));
            ((TextView) convertView.findViewById(R.id.restaurant_list_name)).setText(restaurant.getName());
            ((TextView) convertView.findViewById(R.id.restaurant_list_distance)).setText(restaurant.getDistance() + "km");
            ((TextView) convertView.findViewById(R.id.restaurant_list_tags)).setText(getTags(restaurant));
            return convertView;
        }

        private String getTags(Restaurant restaurant) {
            // Builds a " · "-separated line, each part adding the separator only when text
            // precedes it. With a delivery fee of 0, a promotion and a rating of 4.5 the result is
            // free delivery · promotion · ★ 4.5; without the delivery service or a promotion it is
            // just "★ 4.5".
            String tags = "";
            RestaurantTags restaurantTags = restaurant.getRestaurant_tags();
            // Without a tags object the line stays empty.
            if (restaurantTags != null) {
                if (restaurant.hasService("delivery")) {
                    // A fee of zero or less counts as free delivery; otherwise the fee is
                    // formatted with the restaurant's currency prefix.
                    tags = restaurantTags.getDelivery() <= 0 ? getString(R.string.free_delivery)
                            : getString(R.string.tag_delivery) + " " + OnionUtil.convertPriceToString(restaurantTags.getDelivery(), restaurant.getCurrency().getPrefix());
                }
                if (restaurantTags.isPromotion()) {
                    tags = tags + (tags.isEmpty() ? "" : " · ") + getString(R.string.tag_promotion);
                }
                if (restaurantTags.getAverage_rating() != null) {
                    tags = tags + (tags.isEmpty() ? "" : " · ") + "★ " + restaurantTags.getAverage_rating();
                }
            }
            return tags;
        }
    }
}
