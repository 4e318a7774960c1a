/*
 * Fetches the user's orders from the user/{id}/orders endpoint and lists them, each row with
 * restaurant, date and time, total in the restaurant's currency and a coloured status. Rows whose
 * order still carries rating_params show a button that opens RatingActivity with that order's
 * data; whenever that screen returns, loadOrders runs again so the list shows the new state. When
 * started from a notification, its text is shown in a dialog before the list loads.
 */
package br.onion;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.onion.manager.UserLogin;
import br.onion.model.Restaurant;
import br.onion.model.Status;
import br.onion.network.INetworkResult;
import br.onion.util.FlurryUtils;
import br.onion.util.NavigationDrawer;
import br.onion.util.OnionUtil;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;

/**
 * The user's orders and their status, newest first. A delivered order not yet rated offers the
 * rating screen. Opened from the side menu, after a delivery or take-out order, and from order
 * push notifications ("click_notification", "title", "body", "id"), whose text is shown in a
 * dialog.
 */
public class MyOrdersActivity extends AppCompatActivity {

    /**
     * Request code for RatingActivity; onActivityResult reloads only for this code.
     */
    private static final int RATING = 1;
    NavigationDrawer navigationDrawer;

    /**
     * One order as GET user/{id}/orders lists it; rating_params is present while it awaits its
     * rating.
     */
    static class Pedido {
        /**
         * Field names must match the JSON keys, since Gson fills fields by name.
         */
        int id;
        Restaurant restaurant;
        String created_at;
        double total;
        Status status;
        Map<String, String> rating_params;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlurryUtils.myOrders();
        setContentView(R.layout.activity_my_orders);

        navigationDrawer = new NavigationDrawer(this, R.id.drawer_layout);

        if (getIntent().getBooleanExtra("click_notification", false)) {
            String title = getIntent().getStringExtra("title");
            String body = getIntent().getStringExtra("body");
            FlurryUtils.clickNotification(title, body, getIntent().getStringExtra("id"));

            // A null listener on the neutral button just closes the dialog.
            AlertDialog dialog = new AlertDialog.Builder(this).setNeutralButton("Ok", null).create();
            dialog.setTitle(title);
            dialog.setMessage(body);
            dialog.show();
        }

        loadOrders();
    }

    private void loadOrders() {
        final ListView listaPedidos = (ListView) findViewById(R.id.listaPedidos);
        final TextView txtNenhumPedido = (TextView) findViewById(R.id.txtNenhumPedido);
        // Built from the stored user id; each call sends the request again.
        String urlWeb = OnionUtil.BASE_LARAVEL_URL + "user/" + UserLogin.getInstance().getUserID(this) + "/orders";

        INetworkResult callback = new INetworkResult() {
            @Override
            public void notifySuccess(String response) {
                // A TypeToken is needed because a plain class literal can't carry the ArrayList's
                // Pedido element type.
                Type listType = new TypeToken<ArrayList<Pedido>>() {}.getType();
                ArrayList<Pedido> pedidos = new Gson().fromJson(response, listType);
                // An empty list shows the no-orders text and still sets an empty adapter.
                txtNenhumPedido.setVisibility(pedidos.isEmpty() ? View.VISIBLE : View.GONE);
                listaPedidos.setAdapter(new ArrayAdapter<Pedido>(MyOrdersActivity.this, R.layout.object_my_order, pedidos) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // Reuses a recycled row when given one; every view is set again below.
                        View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.object_my_order, parent, false);
                        // The time shown is created_at.substring(11, 16), characters 11 to 15, so
                        // created_at needs at least 16 characters; in a yyyy-MM-dd HH:mm:ss value
                        // these are the hours and minutes.
                        final Pedido pedido = getItem(position);
                        ((TextView) row.findViewById(R.id.txtRestaurante)).setText(pedido.restaurant.getName());
                        ((TextView) row.findViewById(R.id.txtData)).setText(OnionUtil.formatDate(pedido.created_at) + " " + pedido.created_at.substring(11, 16));
                        ((TextView) row.findViewById(R.id.txtTotal)).setText(OnionUtil.convertPriceToString(pedido.total, pedido.restaurant.getCurrency().getPrefix()));
                        TextView txtStatus = (TextView) row.findViewById(R.id.txtStatus);
                        txtStatus.setText(pedido.status.getName());
                        txtStatus.setTextColor(pedido.status.getColor(MyOrdersActivity.this));

                        Button btnAvaliar = (Button) row.findViewById(R.id.btnAvaliar);
                        // Visibility is set for every row, since a recycled row may come from an
                        // order that showed the button.
                        btnAvaliar.setVisibility(pedido.rating_params != null ? View.VISIBLE : View.GONE);
                        // A new listener on each bind captures this row's pedido; a recycled view
                        // would otherwise open the previous order.
                        btnAvaliar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(MyOrdersActivity.this, RatingActivity.class);
                                intent.putExtra("restaurant_id", String.valueOf(pedido.restaurant.getId()));
                                intent.putExtra("pedido_id", String.valueOf(pedido.id));
                                intent.putExtra("restaurant_name", pedido.restaurant.getName());
                                // rating_params travels as JSON text, since the Map is not put in
                                // the intent directly.
                                intent.putExtra("rating_params", new Gson().toJson(pedido.rating_params));
                                startActivityForResult(intent, RATING);
                            }
                        });
                        return row;
                    }
                });
            }

            @Override
            public void notifyError(VolleyError error) {
                // An error only shows a toast; any list already shown stays.
                Toast.makeText(MyOrdersActivity.this, R.string.unexpected_error_message, Toast.LENGTH_LONG).show();
            }
        };
        UserLogin.getInstance().getHttpServer().getHttpLaravelWithStatusCode(getApplicationContext(), callback, urlWeb, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloaded whatever the result: a rating sent from the recommend dialog's "yes" comes
        // back as RESULT_CANCELED.
        if (requestCode == RATING) {
            loadOrders();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer toggle's icon with the drawer's state once the activity's state has
        // been restored.
        navigationDrawer.getDrawerToggle().syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle sees menu items first, so the home button opens or closes the drawer.
        return navigationDrawer.getDrawerToggle().onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
