/*
 * Shows a swipe-to-refresh list of product categories for the user's default delivery address,
 * under a header that names that address and opens MyAddressesActivity to change or add one. A
 * load posts the address coordinates and postal code to get product categories. In parallel it
 * fetches the user's recommended items and matches each one to a restaurant in
 * ListRestaurantFragment.listRestaurant and to an item in that restaurant's menu, which comes from
 * the menu cache or is fetched online and then cached. Both answers feed one
 * CategoriesProductsAdapter: categories go at the back and one recommendations row goes at the
 * front. The static recommendedProducts list is shared by every callback of a load and is replaced
 * when the next load starts, which lets old answers be told apart.
 */
package br.onion;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.onion.data.RestaurantDAO;
import br.onion.manager.UserLogin;
import br.onion.model.Address;
import br.onion.model.Category;
import br.onion.model.CategoryProduct;
import br.onion.model.Item;
import br.onion.model.Product;
import br.onion.model.Restaurant;
import br.onion.network.INetworkResult;
import br.onion.util.OnionUtil;

import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnRefreshListener so that the swipe gesture wired in onCreateView calls onRefresh.
 */
public class ListProductsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private RecyclerView mRecyclerView;
    /**
     * Replaced by a new adapter at the start of every load. The network callbacks read this field
     * when they run, not when they were created, so they write into whichever adapter is current
     * at that moment.
     */
    private CategoriesProductsAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    View layout_fragment;
    /**
     * Static, so all instances of the fragment share one list. The recommendations row is built on
     * this list, and products are added to it while rows are being shown.
     */
    private static List recommendedProducts;
    /**
     * Shown in place of the list when the products answer has no categories or the request fails.
     */
    RelativeLayout rl_empty_produtct_list;

    /**
     * Set to true after a products answer parses, even if it has no categories. Set to false on a
     * parse error or a network error.
     */
    boolean carregou_dados_corretamente = false;

    public ListProductsFragment() {
    }

    /**
     * Stores the position under the "position" argument key. Fragment arguments are kept when the
     * framework recreates the fragment.
     */
    public static ListProductsFragment newInstance(int position) {
        ListProductsFragment fragment = new ListProductsFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        layout_fragment = inflater.inflate(R.layout.fragment_list_products, container, false);

        mRecyclerView = (RecyclerView) layout_fragment.findViewById(R.id.rcCategoriesProducts);
        // With nested scrolling off, the list does not dispatch nested scroll events to an
        // enclosing scrolling parent.
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        rl_empty_produtct_list = (RelativeLayout) layout_fragment.findViewById(R.id.rl_empty_produtct_list);

        swipeRefreshLayout = (SwipeRefreshLayout) layout_fragment.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        // The header is filled each time the view is created. onRefresh fills it again, so a
        // default address changed in the meantime shows after a swipe.
        showAddressView(layout_fragment);

        return layout_fragment;
    }

    private void showAddressView(View layout) {
        // The default address is read on every call, so the header shows the current one. Both
        // branches below open the same screen with "MEUS_ENDERECOS" set to true. Only the texts
        // differ, and with no default address the address line is cleared.
        Address defaultAddress = UserLogin.getInstance().getDefaultUserAddress(getActivity());

        TextView txtAddressTitle = (TextView) layout.findViewById(R.id.txtAddressTitle);
        TextView txtAddress = (TextView) layout.findViewById(R.id.txtAddress);
        LinearLayout layoutTrocar = (LinearLayout) layout.findViewById(R.id.layoutTrocar);
        TextView txtTrocar = (TextView) layout.findViewById(R.id.txtTrocar);


        if (defaultAddress != null) {
            txtAddressTitle.setText(R.string.places_next_to_you);
            txtAddress.setText(defaultAddress.getDescription());
            txtTrocar.setText(R.string.change_address);

            layoutTrocar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), MyAddressesActivity.class);
                    intent.putExtra("MEUS_ENDERECOS", true);
                    startActivity(intent);
                }
            });

        } else {
            txtAddressTitle.setText(R.string.addNewAddress);
            txtAddress.setText("");
            txtTrocar.setText(R.string.just_add);
            layoutTrocar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), MyAddressesActivity.class);
                    intent.putExtra("MEUS_ENDERECOS", true);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Products are requested only when a default address resolves to a location, but the
     * recommendations request always runs. The two requests can finish in either order. Both write
     * into the same new adapter: products at the back, recommendations at the front. The adapter
     * is attached to the list when either of them adds a row.
     */
    public void carregarDadosDeProdutos() {
        // A new adapter drops the rows of earlier loads. It is set on the list only when a row is
        // added, so until then the list keeps showing the previous adapter.
        adapter = new CategoriesProductsAdapter(getContext());

        Address address = UserLogin.getInstance().getDefaultUserAddress(getContext());
        if (address != null) {
            Location location = address.getLocation(getActivity());
            if (location != null) {
                // The location is stored in UserLogin before the request. The same coordinates are
                // also sent as request parameters below.
                UserLogin.getInstance().setLocation(location.getLatitude(), location.getLongitude());
                final ProgressDialog progressProdList;

                // The dialog is new on each call, so isShowing is false and show always runs. The
                // callbacks dismiss it when they run with the fragment still added.
                progressProdList = new ProgressDialog(getActivity());
                progressProdList.setIndeterminate(true);
                progressProdList.setMessage(getResources().getString(R.string.loading_products));
                if (!progressProdList.isShowing()) {
                    progressProdList.show();
                }

                INetworkResult listenerCardapio = new INetworkResult() {
                    @Override
                    public void notifySuccess(String response) {
                        // Answers can arrive after the fragment has left its activity. isAdded
                        // skips the work in that case, because getContext and getView depend on
                        // the fragment being attached.
                        if (isAdded()) {
                            Log.e("RESPONSE NETWORK", response + "");
                            try {
                                progressProdList.dismiss();

                                // A good answer hides the empty view and shows the list again,
                                // undoing the state left by an earlier empty or failed load.
                                mRecyclerView.setVisibility(View.VISIBLE);
                                rl_empty_produtct_list.setVisibility(View.GONE);


                                JSONArray listCategories = null;

                                // A missing or null "list" key leaves listCategories null. That
                                // takes the empty branch below, the same as an empty array.
                                JSONObject json_resposta = new JSONObject(response);
                                if (!json_resposta.isNull("list")) {
                                    listCategories = json_resposta.getJSONArray("list");
                                }

                                if (listCategories != null && listCategories.length() != 0) {
                                    List<CategoryProduct> listCategoryProduct = new ArrayList<CategoryProduct>();
                                    for (int i = 0; i < listCategories.length(); i++) {
                                        Gson gson = new Gson();
                                        // Each array element is turned back into JSON text and
                                        // mapped to a CategoryProduct by Gson.
                                        CategoryProduct categoryProduct = gson.fromJson(listCategories.get(i).toString(), CategoryProduct.class);

                                        // Categories without products are dropped. For example, an
                                        // answer with three categories, one of them empty, adds
                                        // two rows.
                                        if (categoryProduct.getProdutos().size() > 0) {
                                            listCategoryProduct.add(categoryProduct);
                                        }

                                    }
                                    //atualiza adaptador
                                    adapter.addCategoryProduct(listCategoryProduct, "back", null);
                                    // If the recommendations row already arrived, it stays before
                                    // these categories. Whichever answer adds a row first attaches
                                    // the adapter, and the other answer sets it again.
                                    mRecyclerView.setAdapter(adapter);

                                } else {
                                    mRecyclerView.setVisibility(View.GONE);
                                    rl_empty_produtct_list.setVisibility(View.VISIBLE);
                                }

                                carregou_dados_corretamente = true;

                            } catch (JSONException e) {
                                // A body that is not the expected JSON is handled as a session
                                // problem. The stored "laravel_session" value is removed, and
                                // commit writes that removal before verifySession is called.
                                carregou_dados_corretamente = false;
                                //Corrigindo sessão
                                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ListProductsFragment.this.getContext());
                                SharedPreferences.Editor editor = pref.edit();
                                editor.remove("laravel_session");
                                editor.commit();

                                UserLogin.getInstance().getHttpServer().verifySession(ListProductsFragment.this.getContext());

                                // notifyError is reused, so a bad body shows the same empty view
                                // and no-connection view as a failed request. The JSON parse
                                // message becomes the error text.
                                notifyError(new VolleyError(e.getMessage()));
                                return;
                            }
                        }
                    }

                    @Override
                    public void notifyError(VolleyError error) {
                        if (isAdded()) {
                            // The flag is cleared first, so any failure, including one routed here
                            // from a parse error, marks the load as not loaded.
                            carregou_dados_corretamente = false;
                            if (progressProdList != null && progressProdList.isShowing()) {
                                progressProdList.dismiss();
                            }

                            if (error.networkResponse != null && error.networkResponse.data != null) {
                                try {
                                    new String(error.networkResponse.data, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }

                            }

                            // Both the empty view and the no-connection layout are shown.
                            // onRefresh hides the no-connection layout again before it starts the
                            // next load.
                            mRecyclerView.setVisibility(View.GONE);
                            rl_empty_produtct_list.setVisibility(View.VISIBLE);
                            RelativeLayout noConnectionLayout = (RelativeLayout) getView().findViewById(R.id.no_conection_layout);
                            noConnectionLayout.setVisibility(View.VISIBLE);

                        }
                    }

                };
                Map<String, String> params = new HashMap<>();
                // Coordinates are sent as decimal text, so a latitude of -23.5 is sent as "-23.5".
                params.put("latitude", location.getLatitude() + "");
                params.put("longitude", location.getLongitude() + "");

                // An empty or null postal code leaves "cep" out. "".equals(null) is false, and the
                // null check then stops the replace calls. Dashes and spaces are removed, so
                // "12345-678" is sent as "12345678".
                if (!"".equals(address.getCep()) && address.getCep() != null) {
                    params.put("cep", address.getCep().replace("-", "").replace(" ", ""));
                }
                String path = OnionUtil.URL_LARAVEL_LISTA_PRODUTOS;
                // This request runs only for a default address that has a location. Without one,
                // no products request is sent and the list keeps its previous adapter unless
                // recommendations add a row.
                UserLogin.getInstance().getHttpServer().postHttpLaravelWithStatusCode(getActivity(), listenerCardapio, path, params);
            }
        }


        // Reset before the request so recommendations from an earlier load are not kept, and
        // answers that arrive for an earlier load are dropped.
        recommendedProducts = new ArrayList<>();
        // The callbacks compare this captured reference with the static field by identity, not by
        // contents. After a new load the field points to another list, so the comparison fails.
        final List loadRecommendedProducts = recommendedProducts;
        //Pega os recomendados do usuário logado
        INetworkResult listenerRecomendados = new INetworkResult() {
            @Override
            public void notifySuccess(String response) {
                if (isAdded() && loadRecommendedProducts == recommendedProducts) {
                    try {
                        // The body must be a JSON array of objects with numeric "item" and
                        // "restaurant" ids. Any other shape throws JSONException, which is logged,
                        // and the code then builds the row from whatever products were added
                        // before the throw.
                        JSONArray jsonArray = new JSONArray(response);
                        RestaurantDAO restaurantDAO = new RestaurantDAO(getActivity());
                        restaurantDAO.open();

                        Log.e("OnionMenu-Request", "LIST INDICAÇÂO: " + jsonArray.toString());
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // For example, an entry with item 7 and restaurant 3 is looked up in
                            // restaurant 3's menu for the item whose id is 7.
                            final long itemID = jsonArray.getJSONObject(i).getLong("item");
                            final long restaurantID = jsonArray.getJSONObject(i).getLong("restaurant");

                            Log.e("OnionMenu-Request", "INDICAÇÂO restaurantID: " + restaurantID);
                            // Only restaurants in ListRestaurantFragment.listRestaurant are
                            // matched. A recommended restaurant that is missing from that list is
                            // passed over, and its item never shows.
                            for (Restaurant listedRestaurant : ListRestaurantFragment.listRestaurant) {
                                Log.e("OnionMenu-Request", "LIST Restaurante: " + listedRestaurant.getId() + " --- " + listedRestaurant.getName());
                                if (listedRestaurant.getId() == restaurantID) {

                                    final Restaurant restaurant = listedRestaurant; //Pegar o restaurante que possui as formas de pagamento

                                    // The menu cache is keyed by the restaurant id as text.
                                    // getRestaurantByJson fills it after an online fetch, so later
                                    // loads take this cached path.
                                    String dataJson = UserLogin.getInstance().getCardapio(getActivity(), String.valueOf(restaurantID));
                                    // Gson returns null for null JSON text. When nothing is
                                    // cached, the entry goes to the online fetch in the else
                                    // branch.
                                    final Restaurant restaurantFromCache = new Gson().fromJson(dataJson, Restaurant.class);

                                    if (restaurantFromCache != null) {
                                        Log.e("OnionMenu-Request", "Pegou restaurante do cache " + restaurantFromCache.getId() + " --- " + restaurantFromCache.getName());
                                        // Payment methods and currency are taken from the listed
                                        // restaurant and replace the values in the cached menu
                                        // copy.
                                        restaurantFromCache.setFormasPagamento(restaurant.getFormasPagamento());
                                        restaurantFromCache.setCurrency(restaurant.getCurrency());

                                        if (restaurantFromCache.getMenu() != null && restaurantFromCache.getMenu().getCategories() != null) {
                                            for (Category category : restaurantFromCache.getMenu().getCategories()) {
                                                if (category.getItens() != null) {
                                                    for (Item item : category.getItens()) {
                                                        // Every item with a matching id in any category
                                                        // becomes a product. An id that appears in two
                                                        // categories therefore adds two products.
                                                        if (item.getId() == itemID) {
                                                            Product product = new Product();
                                                            product.setItem(item);
                                                            product.setRestaurant(restaurantFromCache);

                                                            Log.e("OnionMenu-Request", "RESTAURANTE ESTÁ ACEITANDO PEDIDO: " + restaurant.isAcceptingOrder());
                                                            // Items from restaurants that are not accepting
                                                            // orders are not added.
                                                            if (restaurant.isAcceptingOrder()) {
                                                                Log.e("OnionMenu-Request", " ENTROU NO IF ");
                                                                recommendedProducts.add(product);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                    } else {
                                        // The menu URL template is filled with the restaurant id
                                        // and the fixed language "pt".
                                        String urlCardapio = OnionUtil.URL_CARDAPIO_S3 //Código pegando o cardápio pelo S3.
                                                .replace("<restaurant_id>", String.valueOf(restaurantID))
                                                .replace("<lang>", "pt");

                                        INetworkResult listenerMenu = new INetworkResult() {
                                            @Override
                                            public void notifySuccess(String response) {
                                                if (isAdded() && loadRecommendedProducts == recommendedProducts) {
                                                    // The online menu arrives after this loop has
                                                    // finished, so the row built below may already
                                                    // exist. getRestaurantByJson then either creates the
                                                    // row or refreshes it.
                                                    getRestaurantByJson(response, restaurantID, itemID, restaurant);
                                                }
                                            }

                                            @Override
                                            public void notifyError(VolleyError error) {
                                            }
                                        };

                                        UserLogin.getInstance().getHttpServer().getHttpLaravelWithStatusCode(getActivity(), listenerMenu, urlCardapio, null);
                                    }
                                }
                            }
                        }
                        restaurantDAO.close();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // At this point the list holds only products from cached menus. If none were
                    // cached, no row is added here, and getRestaurantByJson adds the row with the
                    // first online product.
                    if (recommendedProducts.size() != 0) {
                        CategoryProduct categoryProduct = new CategoryProduct();
                        categoryProduct.setTitulo("Recomendados para você");
                        categoryProduct.setLayout("TRES_COLUNAS");
                        categoryProduct.setProdutos(recommendedProducts);

                        List<CategoryProduct> listCategoryProduct = new ArrayList<CategoryProduct>();
                        listCategoryProduct.add(categoryProduct);
                        // "front" places the row before any product categories. The same title
                        // string is passed along with the row.
                        adapter.addCategoryProduct(listCategoryProduct, "front", "Recomendados para você");
                        mRecyclerView.setAdapter(adapter);
                    }
                }
            }

            @Override
            public void notifyError(VolleyError error) {
            }
        };

        // The replace call binds before +, so only the literal is changed. For user id 42, the
        // path ends in "json/recomendacao/user/user_42".
        String path = OnionUtil.BASE_URL_S3 + "json/recomendacao/user/user_<user_id>".replace("<user_id>", String.valueOf(UserLogin.getInstance().getUserID(getContext())));
        UserLogin.getInstance().getHttpServer().getHttpLaravelWithStatusCode(getContext(), listenerRecomendados, path, null, false);

    }

    @Override
    public void onRefresh() {
        // The indicator is switched off at the end of this method, right after the requests are
        // sent, so it does not wait for their answers. The products request shows its own progress
        // dialog.
        swipeRefreshLayout.setRefreshing(true);
        //Ao atualizar a página remove o no conection layout
        RelativeLayout noConnectionLayout = (RelativeLayout) getView().findViewById(R.id.no_conection_layout);
        // Hiding this layout before loading removes a failure left from an earlier load. A new
        // failure shows it again.
        noConnectionLayout.setVisibility(View.GONE);
        carregarDadosDeProdutos();
        showAddressView(layout_fragment);
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Handles a menu fetched online for one recommended item. The raw JSON is stored under
     * "RestaurantDataJsonKey" in "PersistentFile", which keeps only the last menu fetched. It is
     * also saved per restaurant id, so the next load finds it in the cache.
     */
    public void getRestaurantByJson(String dataJson, long restaurantID, long itemID, Restaurant restaurant) {
        Gson gson = new Gson();
        // When Gson returns null for the downloaded text, nothing is stored and no product is
        // added.
        Restaurant restaurantCache = gson.fromJson(dataJson, Restaurant.class);

        if (restaurantCache != null) {
            SharedPreferences localPreferences = this.getContext().getSharedPreferences("PersistentFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = localPreferences.edit();
            editor.putString("RestaurantDataJsonKey", dataJson);
            editor.apply();

            // Saving the menu under the restaurant id lets carregarDadosDeProdutos take the cached
            // path for this restaurant on the next load.
            UserLogin.getInstance().saveCardapio(getActivity(), String.valueOf(restaurantID), dataJson);

            // As in the cached path, payment methods and currency come from the listed restaurant
            // instead of the downloaded menu.
            restaurantCache.setFormasPagamento(restaurant.getFormasPagamento());
            restaurantCache.setCurrency(restaurant.getCurrency());

            if (restaurantCache.getMenu() != null && restaurantCache.getMenu().getCategories() != null) {
                for (Category category : restaurantCache.getMenu().getCategories()) {
                    if (category.getItens() != null) {
                        for (Item item : category.getItens()) {
                            // Matching follows the cached path: every item with this id becomes a
                            // product, and it is added only while the restaurant accepts orders.
                            if (item.getId() == itemID) {
                                Product product = new Product();
                                product.setItem(item);
                                product.setRestaurant(restaurantCache);
                                Log.e("OnionMenu-Request", "------------------------------------------------------------ ");
                                Log.e("OnionMenu-Request", "------------------------ ONLINE ---------------------------- ");
                                Log.e("OnionMenu-Request", "RESTAURANTE ESTÁ ACEITANDO PEDIDO: " + restaurant.isAcceptingOrder());
                                if (restaurant.isAcceptingOrder()) {
                                    Log.e("OnionMenu-Request", " ENTROU NO IF ONLINE");
                                    recommendedProducts.add(product);
                                }
                                Log.e("OnionMenu-Request", "------------------------ ONLINE ---------------------------- ");
                                Log.e("OnionMenu-Request", "------------------------------------------------------------ ");

                                // The row holds the shared list, so it is added once, with the first
                                // product, under the same title used by the cached path. Later
                                // products only refresh it.
                                if (recommendedProducts.size() == 1 && restaurant.isAcceptingOrder()) {
                                    CategoryProduct categoryProduct = new CategoryProduct();
                                    categoryProduct.setTitulo("Recomendados para você");
                                    categoryProduct.setLayout("TRES_COLUNAS");
                                    categoryProduct.setProdutos(recommendedProducts);
                                    List<CategoryProduct> listCategoryProduct = new ArrayList<CategoryProduct>();
                                    listCategoryProduct.add(categoryProduct);
                                    adapter.addCategoryProduct(listCategoryProduct, "front", "Recomendados para você");
                                    mRecyclerView.setAdapter(adapter);
                                } else {
                                    // Redraws the existing row so the shared list shows its new
                                    // product. It also runs when the product was not added because
                                    // the restaurant is not accepting orders.
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
