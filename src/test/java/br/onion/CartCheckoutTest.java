package br.onion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.AccountRoutes;
import backend.RestaurantRoutes;
import backend.Store;
import br.onion.manager.UserLogin;
import br.onion.model.Address;
import br.onion.model.Category;
import br.onion.model.Complement;
import br.onion.model.Item;
import br.onion.model.Opcao;
import br.onion.model.OrderItem;
import br.onion.model.Restaurant;

/** Cart and checkout jobs through the app's screens against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class CartCheckoutTest extends AppTestSupport {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** User signed in, restaurant chosen with its menu, service kind, empty cart. */
    static Restaurant enter(int userId, int restaurantId, String service) {
        UserLogin.saveLoginState(app(), true, userId);
        Restaurant restaurant = new Gson().fromJson(RestaurantRoutes.find(restaurantId), Restaurant.class);
        UserLogin.getInstance().setRestaurantID(app(), String.valueOf(restaurantId));
        UserLogin.getInstance().setRestaurant(restaurant, app());
        UserLogin.getInstance().setRestaurantCardapio(restaurant);
        UserLogin.getInstance().setCurrentServiceKind(service);
        UserLogin.getInstance().getPendingOrder().clear();
        JsonArray addresses = AccountRoutes.find("id", String.valueOf(userId)).getAsJsonArray("addresses");
        UserLogin.getInstance().setUserAddresses(new Gson().<List<Address>>fromJson(addresses, new TypeToken<List<Address>>() { }.getType()), app());
        return restaurant;
    }

    /** Puts a line in the cart as the add screen does: the item with its chosen complements. */
    static void add(long itemId, int quantity, Long... complementIds) {
        Item item = null;
        for (Category category : UserLogin.getInstance().getRestaurantCardapio().getMenu().getCategories()) {
            for (Item i : category.getItens()) {
                if (i.getId() == itemId) {
                    item = new Gson().fromJson(new Gson().toJson(i), Item.class);
                }
            }
        }
        ArrayList<Complement> chosen = new ArrayList<>();
        for (Opcao opcao : item.getOpcoes() == null ? new ArrayList<Opcao>() : item.getOpcoes()) {
            for (Complement complement : opcao.getComplements()) {
                if (Arrays.asList(complementIds).contains(complement.getId())) {
                    complement.setChecked(true);
                    opcao.addChosenQuantity();
                    chosen.add(complement);
                }
            }
        }
        OrderItem line = new OrderItem();
        line.setItem(item);
        line.setQtde(quantity);
        line.setComplementList(chosen);
        UserLogin.getInstance().getPendingOrder().addOrderItem(line);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static JsonObject pastOrder(int restaurantId, long... itemIds) {
        JsonObject order = new JsonObject();
        order.addProperty("id", Store.array("orders").size() + 1);
        order.addProperty("userId", 2);
        order.addProperty("restaurantId", restaurantId);
        JsonArray lines = new JsonArray();
        for (long id : itemIds) {
            JsonObject line = new JsonObject();
            line.addProperty("item_id", id);
            line.addProperty("quantidade", 1);
            line.addProperty("total", 10.0);
            lines.add(line);
        }
        order.add("listItemPedido", lines);
        Store.array("orders").add(order);
        return order;
    }

    static OrderActivity openCart() {
        return Robolectric.buildActivity(OrderActivity.class, new Intent().putExtra("restaurant_name", "Bella")).setup().get();
    }

    /** Job 1: lines and total, suggestions from past orders, editing a line, removing, empty next. */
    @Test
    public void cartShowsLinesSuggestsEditsAndRemoves() throws Exception {
        enter(1, 1, "delivery");
        pastOrder(1, 101, 122);
        pastOrder(1, 101, 122, 121);
        pastOrder(1, 201, 101);
        add(101, 2, 5001L, 5004L);
        OrderActivity cart = openCart();
        ListView list = (ListView) cart.findViewById(R.id.list_order_item);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Pizza Margherita", text(row, R.id.textViewItem));
        assertEquals("Média  | Azeitonas  ", text(row, R.id.textViewOption));
        assertEquals("x2", text(row, R.id.textViewQtd));
        assertEquals("R$ 91,80", text(row, R.id.textViewPrice));
        assertEquals("R$ 91,80", text(cart, R.id.order_total));

        // Items ordered with the pizza at this restaurant, none of the pizzas' category.
        final RecyclerView carousel = (RecyclerView) cart.findViewById(R.id.rv_carousel);
        waitFor(() -> carousel.getAdapter().getItemCount() == 2);
        assertEquals(View.VISIBLE, cart.findViewById(R.id.viewItemsSuggestion).getVisibility());
        RecyclerView.ViewHolder card = carousel.getAdapter().createViewHolder(carousel, 0);
        carousel.getAdapter().bindViewHolder(card, 1);
        assertEquals("Água mineral", text(card.itemView, R.id.item_recomendation_name));
        card.itemView.performClick();
        Intent addSuggested = shadowOf(cart).getNextStartedActivity();
        assertEquals(AddItemActivity.class.getName(), addSuggested.getComponent().getClassName());
        assertEquals(122, new Gson().fromJson(addSuggested.getStringExtra("item"), Item.class).getId().longValue());

        // Edit: size Grande instead of Média; the row shows the edited complements.
        row.findViewById(R.id.order_edit).performClick();
        Intent editIntent = shadowOf(cart).getNextStartedActivityForResult().intent;
        shadowOf(cart).getNextStartedActivity();
        AddItemActivity edit = Robolectric.buildActivity(AddItemActivity.class, editIntent).setup().get();
        ListView options = (ListView) edit.findViewById(R.id.list_complements);
        options.getAdapter().getView(0, null, options).performClick();
        Dialog choose = ShadowDialog.getLatestDialog();
        ListView sizes = (ListView) choose.findViewById(R.id.listComplements);
        sizes.getAdapter().getView(0, null, sizes);
        sizes.getAdapter().getView(1, null, sizes).performClick();
        choose.findViewById(R.id.buttonAplicar).performClick();
        edit.findViewById(R.id.order_add).performClick();
        shadowOf(cart).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        row = list.getAdapter().getView(0, null, list);
        assertEquals("Grande  | Azeitonas  ", text(row, R.id.textViewOption));
        assertEquals("R$ 111,80", text(cart, R.id.order_total));

        // Remove asks first; the empty cart shows its notice and "next" only a toast.
        row.findViewById(R.id.order_remove).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(cart.getString(R.string.excluir_item), text(confirm.findViewById(android.R.id.content), R.id.messageTextView));
        confirm.findViewById(R.id.positiveButton).performClick();
        assertEquals(0, UserLogin.getInstance().getPendingOrder().getCountOrderItem());
        assertEquals(View.VISIBLE, cart.findViewById(R.id.without_items).getVisibility());
        cart.findViewById(R.id.buttonConfirmarPedido).performClick();
        assertEquals(cart.getString(R.string.sem_pedido), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(cart).getNextStartedActivity());
    }
}
