/*
 * Lets the user set up one menu item for the order, either as a new line or as an edit of an
 * existing line. onCreate reads the item, and optionally the order item, as JSON extras, then
 * wires the quantity stepper, the complement list and the confirm button. The stepper and the
 * confirm button both go through updatePrice(), which copies the screen state into orderItem and
 * refreshes the subtotal. Confirming either adds orderItem to the order or edits the pending order
 * and returns the line to the caller. QR scan results for calling the waiter or closing the bill
 * are handled here too.
 */
package br.onion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.onion.controller.OrderController;
import br.onion.controller.OrderItemController;
import br.onion.manager.OnionMenu;
import br.onion.manager.UserLogin;
import br.onion.model.Complement;
import br.onion.model.Item;
import br.onion.model.Opcao;
import br.onion.model.OrderItem;
import br.onion.model.Restaurant;
import br.onion.util.FlurryUtils;
import br.onion.util.OnionUtil;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;

public class AddItemActivity extends AppCompatActivity {
    /**
     * The line being built or edited; its quantity, complements and observation are overwritten
     * from the screen before it is added or returned.
     */
    OrderItem orderItem;
    /**
     * Menu item parsed from the "item" extra; its options hold the checked-complement state that
     * updatePrice() reads.
     */
    Item item;
    Restaurant restaurant;
    /**
     * True when an "order_item" extra was parsed; it switches the titles, prefills the form and
     * makes confirming return a result instead of adding to the order.
     */
    Boolean ehEdicao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_item);
        OnionUtil.setDisplayHomeAsUpEnabled(this, true);

        // On recreation the login singleton's state is restored first, so the getRestaurant call
        // below sees the saved restaurant.
        if (savedInstanceState != null) {
            UserLogin.getInstance().restoreInstanceState(this);
        }

        restaurant = UserLogin.getInstance().getRestaurant(this);

        // A malformed JSON extra only shows a toast with the parser message, and the value stays
        // null.
        Item parsedItem = null;
        if (getIntent().hasExtra("item")) {
            try {
                parsedItem = new Gson().fromJson(getIntent().getStringExtra("item"), Item.class);
            } catch (JsonSyntaxException e) {
                Toast.makeText(this, getString(R.string.oops_we_found_a_problem) + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        OrderItem parsedOrderItem = null;
        if (getIntent().hasExtra("order_item")) {
            try {
                parsedOrderItem = new Gson().fromJson(getIntent().getStringExtra("order_item"), OrderItem.class);
            } catch (JsonSyntaxException e) {
                Toast.makeText(this, getString(R.string.oops_we_found_a_problem) + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        this.item = parsedItem;
        this.orderItem = parsedOrderItem;
        // Without an item nothing is set up: no fields are filled, no listeners are attached and
        // the keyboard mode below is not applied.
        if (this.item == null)
            return;

        FlurryUtils.addOrderItem(restaurant.getId() + "", this.item.getId() + "");

        String title = getString(R.string.btnAdicionarAoPedido);

        ehEdicao = false;
        if (this.orderItem != null) {
            title = getString(R.string.modify_order);
            ehEdicao = true;
            // The edits go to this.item, so the edited order item carries it.
            this.orderItem.setItem(this.item);
        } else {
            // A new line starts at quantity 1 around the parsed item.
            this.orderItem = new OrderItem();
            this.orderItem.setItem(this.item);
            this.orderItem.setQtde(1);
        }

        if (restaurant != null)
            OnionUtil.actionBarSetTitle(this, title, "");


        // Ordering is switched on or off per restaurant; when it is off, only a feature-disabled
        // toast is shown and the form stays unwired.
        if (UserLogin.getInstance().getRestaurant(AddItemActivity.this).podeFazerPedido()) {

            final TextView name = (TextView) findViewById(R.id.detail_label);
            final TextView description = (TextView) findViewById(R.id.detail_description);
            final TextView price = (TextView) findViewById(R.id.detail_price);
            final ImageButton minus = (ImageButton) findViewById(R.id.order_minus);
            final ImageButton plus = (ImageButton) findViewById(R.id.order_plus);
            final TextView quantity = (TextView) findViewById(R.id.order_quantity);
            final Button btnAdd = (Button) findViewById(R.id.order_add);
            final TextView obs = (TextView) findViewById(R.id.order_obs);

            name.setText(this.item.getName());
            description.setText(this.item.getSmallDescription());
            // Initial subtotal with the restaurant's currency prefix, shown before anything is
            // read back from the screen.
            price.setText(orderItem.getSubtotalStr(restaurant.getCurrency().getPrefix()));

            ListView listComplements = (ListView) findViewById(R.id.list_complements);

            // In edit mode the form is prefilled from the existing line; checked complements are
            // pushed into the item's options only when it has options, so the adapter below shows
            // them ticked.
            if (ehEdicao) {
                quantity.setText(orderItem.getQtde() + "");
                if (this.item.getOpcoes() != null && this.item.getOpcoes().size() != 0) {
                    this.item.setCheckedComplements(orderItem.getComplements());
                }
                obs.setText(orderItem.getObservation());
                btnAdd.setText(R.string.modify_order);
            }

            // The complement list appears only for items with at least one option; otherwise it is
            // hidden.
            if (this.item.getOpcoes() != null && this.item.getOpcoes().size() > 0) {
                listComplements.setAdapter(new ComplementAdapter(AddItemActivity.this, R.layout.complement_item, this.item));
            } else
                listComplements.setVisibility(View.GONE);


            minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String quantityStr = quantity.getText().toString();

                    // An emptied field is reset to "1" instead of being decremented.
                    if (quantityStr.isEmpty()) // this is just in case when u erase the text
                        quantity.setText("1");

                    else {
                        int qtd = Integer.parseInt(quantityStr);
                        // The quantity never drops below 1: "3" becomes "2", and "1" stays "1".
                        if(qtd > 1)
                            quantity.setText(String.valueOf(qtd - 1));
                    }

                    updatePrice();
                }

            });

            plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String quantityStr = quantity.getText().toString();

                    if (quantityStr.isEmpty()) // this is just in case when u erase the text
                        quantity.setText("1");
                    else {
                        int qtd = Integer.parseInt(quantityStr);
                        // The quantity is capped at 99: "98" becomes "99", and "99" stays.
                        if (qtd < 99)
                            quantity.setText(String.valueOf(qtd + 1));

                    }
                    updatePrice();
                }

            });

            // The quantity in the field (typed or stepped), the observation and the checked
            // complements are copied into orderItem before isReady() is asked. On failure the
            // screen stays open with a message.
            btnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // updatePrice() copies the quantity and the currently checked complements.
                    updatePrice();
                    orderItem.setObservation(obs.getText().toString());

                    // When isReady() is false, a long toast asks for the options that were not
                    // chosen, and nothing is saved.
                    if (orderItem.isReady()) {
                        String message = getString(R.string.add_order);
                        if (!ehEdicao) {
                            // A new line goes straight into the order. It is followed by an
                            // analytics event and, when help is enabled, a flag marking that an
                            // item was added.
                            OrderItemController.addToOrder(orderItem, AddItemActivity.this);

                            // Get tracker.
                            Tracker tracker = ((OnionMenu) AddItemActivity.this.getApplicationContext()).getTracker(
                                    OnionMenu.TrackerName.APP_TRACKER);

                            // Send the event.
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Pedido")
                                    .setAction("Adicionar ao carrinho")
                                    .build());

                            if (UserLogin.getInstance().getMostrarAjuda(AddItemActivity.this)) {
                                UserLogin.getInstance().setNewItemAdded(AddItemActivity.this);
                            }
                        } else {
                            // An edit replaces the line in the pending order at the "position"
                            // extra, or -1 when it is absent. It also hands the edited line back
                            // as JSON under "order_item_modified" with RESULT_OK.
                            message = getString(R.string.modified_order);
                            Intent result = new Intent();
                            result.putExtra("order_item_modified", new Gson().toJson(orderItem));
                            int position = -1;
                            if (getIntent().hasExtra("position")) position = getIntent().getIntExtra("position", -1);
                            OrderController.getPendingOrder().editOrderItem(orderItem, position);
                            AddItemActivity.this.setResult(Activity.RESULT_OK, result);
                        }
                        // The toast uses the application context because this activity is already
                        // finishing.
                        AddItemActivity.this.finish();
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(AddItemActivity.this, getString(R.string.there_are_not_chosen_options), Toast.LENGTH_LONG).show();
                }

            });
        } else {
            OnionUtil.createToastFeatureDisable(this);
        }

        // Asks for the soft keyboard to stay hidden when the window gains focus, so it does not
        // open on entry.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no items; returning true still lets the menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The up arrow enabled in onCreate behaves exactly like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // This method updates the price whenever is triggered
    public void updatePrice() {

        // Views are looked up on each call, so any listener can call this without holding
        // references.
        final TextView price = (TextView) findViewById(R.id.detail_price);
        final TextView quantity = (TextView) findViewById(R.id.order_quantity);

        String quantityStr = quantity.getText().toString();

        // An empty field counts as 1 for the price, but the field itself is left empty.
        if (quantityStr.isEmpty()) // this is just in case when u erase the text
            quantityStr = "1";

        //Create list of complements from opcoes
        ArrayList<Complement> complementList = new ArrayList<Complement>();
        // The list is rebuilt from scratch in option order. If the options hold checked A, B and
        // C, it becomes [A, B, C] and replaces whatever orderItem held before.
        if (item.getOpcoes() != null) {
            for (Opcao opcao : item.getOpcoes()) {
                for (Complement complement : opcao.getCheckedComplements()) {
                    complementList.add(complement);
                }
            }
        }
        orderItem.setComplementList(complementList);
        // Quantity and complements are stored on orderItem before its subtotal string is read.
        orderItem.setQtde(Integer.parseInt(quantityStr));
        price.setText(orderItem.getSubtotalStr(restaurant.getCurrency().getPrefix()));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Request code 2 handles a QR scan for calling the waiter and 3 one for closing the bill;
        // both read the scanned text the same way.
        if (requestCode == 2) {
            // "invalid" marks a parameter that was not found; both must be replaced for the
            // request to go ahead.
            String restaurant = "invalid";
            String table = "invalid";
            if (resultCode == Activity.RESULT_OK) {
                String contents = intent.getStringExtra(Intent.EXTRA_TEXT);
                // Only the text after the first "?" is read, split on "&" and then on "=". For
                // "scan?restaurant=12&table=4" this gives restaurant "12" and table "4". A later
                // duplicate key wins, and a key with no value keeps "invalid".
                String urlParts[] = contents.split("\\?");

                if (urlParts.length > 1) {
                    String pairs[] = urlParts[1].split("&");

                    for (String str : pairs) {
                        String param[] = str.split("=");
                        if (param[0].equals("restaurant")) {
                            if (param.length > 1)
                                restaurant = param[1];
                        }
                        if (param[0].equals("table")) {
                            if (param.length > 1)
                                table = param[1];
                        }
                    }
                }

                if (!restaurant.equals("invalid") && !table.equals("invalid")) {
                    // The restaurant id is compared as text with the current restaurant's id; a
                    // code for another restaurant only shows the order_invalid_qrcode dialog.
                    if (!restaurant.equals(UserLogin.getInstance().getRestaurantID(this))) {
                        new AlertDialog.Builder(this).setTitle(R.string.order_invalid_qrcode).setMessage(
                                R.string.choose_restaurant_qrcode)
                                .setNeutralButton(R.string.btnOk, null).create().show();
                    } else {
                        // The table stays a string, the restaurant id is parsed to int, and the
                        // full scanned text is passed along.
                        OrderController.ChamarGarcom(this, table, Integer.parseInt(restaurant), contents);
                    }
                } else {
                    // A text without "?", or one missing either parameter, shows the invalid-QR
                    // dialog.
                    new AlertDialog.Builder(this).setTitle(R.string.invalid_qrcode).setMessage(R.string.read_qrcode)
                            .setNeutralButton(R.string.btnOk, null).create().show();
                }
            }
        } else if (requestCode == 3) {
            // Same parsing and checks as for code 2, ending in FecharConta instead of
            // ChamarGarcom.
            String restaurant = "invalid";
            String table = "invalid";
            if (resultCode == Activity.RESULT_OK) {
                String contents = intent.getStringExtra(Intent.EXTRA_TEXT);
                String urlParts[] = contents.split("\\?");

                if (urlParts.length > 1) {
                    String pairs[] = urlParts[1].split("&");

                    for (String str : pairs) {
                        String param[] = str.split("=");
                        if (param[0].equals("restaurant")) {
                            if (param.length > 1)
                                restaurant = param[1];
                        }

                        if (param[0].equals("table")) {
                            if (param.length > 1)
                                table = param[1];
                        }
                    }
                }


                if (!restaurant.equals("invalid") && !table.equals("invalid")) {
                    if (!restaurant.equals(UserLogin.getInstance().getRestaurantID(this))) {
                        new AlertDialog.Builder(this).setTitle(R.string.order_invalid_qrcode).setMessage(
                                R.string.choose_restaurant_qrcode)
                                .setNeutralButton(R.string.btnOk, null).create().show();
                    } else {
                        OrderController.FecharConta(this, table, Integer.parseInt(restaurant), contents);
                    }
                } else {
                    new AlertDialog.Builder(this).setTitle(R.string.invalid_qrcode).setMessage(R.string.read_qrcode)
                            .setNeutralButton(R.string.btnOk, null).create().show();
                }
            }
        }

    }
}
