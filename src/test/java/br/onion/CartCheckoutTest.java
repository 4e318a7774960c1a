/*
 * Exercises the cart, order confirmation, payment choice, coupons, table QR code and order sending
 * through the app's activities under Robolectric, reading and seeding the backend's Store arrays
 * directly. enter and add build the UserLogin singleton's pending order, restaurant and service as
 * the screens would, so add must follow an enter that loaded the menu. Each test then opens an
 * activity, clicks views, pops started intents with forResult and feeds answers back with
 * receiveResult. Sent orders are checked by reading the last entry of the orders array.
 */
package br.onion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.widget.Spinner;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import backend.AccountRoutes;
import backend.Store;
import br.onion.manager.UserLogin;
import br.onion.model.Category;
import br.onion.controller.OrderController;
import br.onion.model.Complement;
import br.onion.model.Cupom;
import br.onion.model.Item;
import br.onion.model.Opcao;
import br.onion.model.Order;
import br.onion.model.OrderItem;
import br.onion.model.User;

/** Cart and checkout jobs through the app's screens against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class CartCheckoutTest extends AppTestSupport {

    /** User signed in, restaurant chosen with its menu, service kind, empty cart. */
    static void enter(int userId, int restaurantId, String service) {
        // Clearing the pending order lets a test call enter again midway and start from an empty
        // cart.
        signedIn(userId);
        chooseRestaurant(restaurantId);
        UserLogin.getInstance().setCurrentServiceKind(service);
        UserLogin.getInstance().getPendingOrder().clear();
        UserLogin.getInstance().getPendingOrder().setService(service);
    }

    /** Puts a line in the cart as the add screen does: the item with its chosen complements. */
    static void add(long itemId, int quantity, Long... complementIds) {
        // itemId must be on the current restaurant's menu; otherwise item stays null and the loop
        // over options throws.
        Item item = null;
        for (Category category : UserLogin.getInstance().getRestaurantCardapio().getMenu().getCategories()) {
            for (Item i : category.getItens()) {
                if (i.getId() == itemId) {
                    // A Gson round trip copies the item, so checking complements below leaves the
                    // menu's own item unchanged; if the id appears twice, the last match is used.
                    item = new Gson().fromJson(new Gson().toJson(i), Item.class);
                }
            }
        }
        ArrayList<Complement> chosen = new ArrayList<>();
        // Items without options get no complements.
        for (Opcao opcao : item.getOpcoes() == null ? new ArrayList<Opcao>() : item.getOpcoes()) {
            for (Complement complement : opcao.getComplements()) {
                // Each complement whose id is among complementIds is checked, counted on its
                // option and added to the line, as choosing it on screen would do.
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

    /**
     * Pops the next for-result start; a NullPointerException follows when nothing was started for
     * result.
     */
    static Intent forResult(Activity a) {
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    /**
     * Seeds a finished order of user 2 for the suggestion carousel; its id is the current count
     * plus one, and each line is one unit at 10.0.
     */
    static void pastOrder(int restaurantId, long... itemIds) {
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
    }

    /**
     * Opens the cart with only the restaurant_name extra.
     */
    static OrderActivity openCart() {
        return Robolectric.buildActivity(OrderActivity.class, new Intent().putExtra("restaurant_name", "Bella")).setup().get();
    }

    /** Job 1: lines and total, suggestions from past orders, editing a line, removing, empty next. */
    @Test
    public void cartShowsLinesSuggestsEditsAndRemoves() throws Exception {
        enter(1, 1, "delivery");
        // Past orders that pair item 101 with other items feed the suggestion carousel.
        pastOrder(1, 101, 122);
        pastOrder(1, 101, 122, 121);
        pastOrder(1, 201, 101);
        // Two pizzas with complements 5001 and 5004: row and total show 91,80, so one unit costs
        // 45,90.
        add(101, 2, 5001L, 5004L);
        ActivityController<OrderActivity> controller = Robolectric.buildActivity(OrderActivity.class,
                new Intent().putExtra("restaurant_name", "Bella")).setup();
        OrderActivity cart = controller.get();
        ListView list = (ListView) cart.findViewById(R.id.list_order_item);
        // Builds row 0 straight from the adapter rather than from laid-out children.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Pizza Margherita", text(row, R.id.textViewItem));
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageViewItem).getVisibility());
        assertEquals("Média  | Azeitonas  ", text(row, R.id.textViewOption));
        assertEquals("R$ 91,80", text(row, R.id.textViewPrice));
        assertEquals("R$ 91,80", text(cart, R.id.order_total));

        // Items ordered with the pizza at this restaurant, none of the pizzas' category.
        final RecyclerView carousel = (RecyclerView) cart.findViewById(R.id.rv_carousel);
        // Suggestions load asynchronously; two items qualify.
        waitFor(() -> carousel.getAdapter().getItemCount() == 2);
        assertEquals(View.VISIBLE, cart.findViewById(R.id.viewItemsSuggestion).getVisibility());
        // Creates and binds the card for position 1 by hand to read its name.
        RecyclerView.ViewHolder card = carousel.getAdapter().createViewHolder(carousel, 0);
        carousel.getAdapter().bindViewHolder(card, 1);
        assertEquals("Água mineral", text(card.itemView, R.id.item_recomendation_name));
        card.itemView.performClick();
        // Tapping a suggestion starts the add screen with the item as JSON in the item extra.
        Intent addSuggested = shadowOf(cart).getNextStartedActivity();
        assertEquals(122, new Gson().fromJson(addSuggested.getStringExtra("item"), Item.class).getId().longValue());

        // Edit: size Grande instead of Média; the row shows the edited complements.
        row.findViewById(R.id.order_edit).performClick();
        // The edit starts for result; the same start is also popped from the plain queue so the
        // later null check finds no leftover.
        Intent editIntent = forResult(cart);
        shadowOf(cart).getNextStartedActivity();
        AddItemActivity edit = Robolectric.buildActivity(AddItemActivity.class, editIntent).setup().get();
        ListView options = (ListView) edit.findViewById(R.id.list_complements);
        // Option 0 opens the size dialog, where the second size is picked and applied.
        options.getAdapter().getView(0, null, options).performClick();
        Dialog choose = ShadowDialog.getLatestDialog();
        ListView sizes = (ListView) choose.findViewById(R.id.listComplements);
        sizes.getAdapter().getView(0, null, sizes);
        sizes.getAdapter().getView(1, null, sizes).performClick();
        choose.findViewById(R.id.buttonAplicar).performClick();
        edit.findViewById(R.id.order_add).performClick();
        // Delivering the edit result updates the line: the total 111,80 against 91,80 means the
        // new size costs (111,80 − 91,80) / 2 = 10,00 more per unit.
        shadowOf(cart).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        row = list.getAdapter().getView(0, null, list);
        assertEquals("Grande  | Azeitonas  ", text(row, R.id.textViewOption));
        assertEquals("R$ 111,80", text(cart, R.id.order_total));

        // Remove asks first; the empty cart shows its notice and "next" only a toast.
        row.findViewById(R.id.order_remove).performClick();
        // Removing goes through a confirm dialog whose positive button deletes the line.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(cart.getString(R.string.excluir_item), text(confirm.findViewById(android.R.id.content), R.id.messageTextView));
        confirm.findViewById(R.id.positiveButton).performClick();
        assertEquals(0, UserLogin.getInstance().getPendingOrder().getCountOrderItem());
        assertEquals(View.VISIBLE, cart.findViewById(R.id.without_items).getVisibility());
        // With no lines, the next button only toasts and starts nothing.
        cart.findViewById(R.id.buttonConfirmarPedido).performClick();
        assertEquals(cart.getString(R.string.sem_pedido), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(cart).getNextStartedActivity());

        // A pizza and a drink keep both categories out; once the drink is removed, drinks are suggested again.
        add(101, 1, 5001L);
        add(121, 1);
        // Pausing and resuming the cart makes it work out the suggestions again for the new lines.
        controller.pause().resume();
        waitFor(() -> carousel.getAdapter().getItemCount() == 0);
        // Row 1 is the drink, added second.
        list.getAdapter().getView(1, null, list).findViewById(R.id.order_remove).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        controller.pause().resume();
        waitFor(() -> carousel.getAdapter().getItemCount() == 2);
    }

    /**
     * Wraps a JSON text as the EXTRA_TEXT result the tested screens read.
     */
    static Intent result(String json) {
        return new Intent().putExtra(Intent.EXTRA_TEXT, json);
    }

    /**
     * Returns the coupon's JSON from the store, or null when no code matches.
     */
    static String coupon(String code) {
        for (com.google.gson.JsonElement c : Store.array("coupons")) {
            if (code.equals(c.getAsJsonObject().get("coupon_code").getAsString())) {
                return c.toString();
            }
        }
        return null;
    }

    /** Job 2: fee from the distance, coupon and its minimum, comment, address change, the checks. */
    @Test
    public void confirmationShowsFeeCouponAndChecks() throws Exception {
        enter(1, 1, "delivery");
        add(101, 1, 5001L);
        OrderActivity cart = openCart();
        cart.findViewById(R.id.buttonConfirmarPedido).performClick();
        // The confirmation is started for result from the cart.
        Intent confirmIntent = forResult(cart);
        OrderConfirmationActivity confirm = Robolectric.buildActivity(OrderConfirmationActivity.class, confirmIntent).setup().get();
        assertEquals("Avenida Paulista, 1000 - Apto 52", text(confirm, R.id.enderecoEntregaTextView));

        // The fee arrives after a request; 42,90 for the line plus 5,00 gives 47,90.
        waitFor(() -> confirm.findViewById(R.id.taxaEntregaTextView).getVisibility() == View.VISIBLE);
        assertEquals("R$ 5,00", text(confirm, R.id.taxaEntregaTextView));
        assertEquals("R$ 47,90", text(confirm, R.id.totalTextView));
        assertEquals("40-50 min", text(confirm, R.id.tempoTextView));

        // A coupon below its minimum only warns; one that applies is taken off, also when a fee comes later.
        confirm.findViewById(R.id.editarCupom).performClick();
        Intent credits = forResult(confirm);
        assertEquals("TELA_CARRINHO", credits.getStringExtra("ORIGEM"));
        // ANA20 needs an order of 50,00, more than 47,90, so it only toasts and the total stays.
        shadowOf(confirm).receiveResult(credits, Activity.RESULT_OK, result(coupon("ANA20")));
        assertEquals(confirm.getString(R.string.msg_coupon_only_valid_on) + " R$ 50,00.", ShadowToast.getTextOfLatestToast());
        assertEquals("R$ 47,90", text(confirm, R.id.totalTextView));
        // PIZZA5 takes 5,00 off: 47,90 − 5,00 = 42,90.
        shadowOf(confirm).receiveResult(credits, Activity.RESULT_OK, result(coupon("PIZZA5")));
        assertEquals("- R$ 5,00", text(confirm, R.id.valorDescontoTextView));
        assertEquals("PIZZA5", text(confirm, R.id.cupomTextView));
        assertEquals("R$ 42,90", text(confirm, R.id.totalTextView));
        confirm.findViewById(R.id.editarEnderecoEntrega).performClick();
        Intent addresses = forResult(confirm);
        assertEquals("retornar_endereco", addresses.getStringExtra("mode"));
        JsonObject other = AccountRoutes.find("id", "3").getAsJsonArray("addresses").get(0).getAsJsonObject();
        // Another saved address triggers a new fee request; with the same fee and the coupon still
        // applied the total stays 42,90.
        shadowOf(confirm).receiveResult(addresses, Activity.RESULT_OK, result(other.toString()));
        waitFor(() -> confirm.findViewById(R.id.taxaEntregaTextView).getVisibility() == View.VISIBLE);
        assertEquals("Avenida Brigadeiro Faria Lima, 3477", text(confirm, R.id.enderecoEntregaTextView));
        assertEquals("R$ 42,90", text(confirm, R.id.totalTextView));

        confirm.findViewById(R.id.editarComentario).performClick();
        // The text typed in the comment dialog is shown on the confirmation after the positive
        // button and idle.
        AlertDialog comment = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) comment.findViewById(R.id.editComentario)).setText("Sem cebola");
        comment.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Sem cebola", text(confirm, R.id.comentarioTextView));

        // Sending without a payment method shows the missing-payment message.
        confirm.findViewById(R.id.buttonEnviarPedido).performClick();
        assertEquals(confirm.getString(R.string.msg_payment_method_missing), dialogMessage());

        // An address out of the delivery radius: no fee, the order can't go.
        confirm.findViewById(R.id.editarEnderecoEntrega).performClick();
        addresses = forResult(confirm);
        // A copy of the address moved to latitude -25.29 lies outside the delivery radius.
        JsonObject far = other.deepCopy();
        far.addProperty("latitude", -25.29);
        shadowOf(confirm).receiveResult(addresses, Activity.RESULT_OK, result(far.toString()));
        waitFor(() -> confirm.findViewById(R.id.taxaEntregaTextView).getVisibility() == View.VISIBLE);
        assertEquals(confirm.getString(R.string.unavailable), text(confirm, R.id.taxaEntregaTextView));
        confirm.findViewById(R.id.editarFormaPagamento).performClick();
        shadowOf(confirm).receiveResult(forResult(confirm), Activity.RESULT_OK, result("{\"name\":\"Cartão de crédito\"}"));
        confirm.findViewById(R.id.buttonEnviarPedido).performClick();
        assertEquals(confirm.getString(R.string.msg_unavailable_delivery_region), dialogMessage());
        // With no fee the total is 42,90 − 5,00 = 37,90, the coupon still applied, and the screen
        // stays open.
        assertEquals("R$ 37,90", text(confirm, R.id.totalTextView));
        assertFalse(confirm.isFinishing());
    }

    /** Job 2: switching service asks the server whether the cart's items may go that way. */
    @Test
    public void serviceSwitchChecksItemsWithServer() throws Exception {
        // User 3 at restaurant 2 as take-out: no address row, and the take-out time shown.
        enter(3, 2, "take-out");
        add(202, 1, 6001L);
        OrderConfirmationActivity confirm = Robolectric.buildActivity(OrderConfirmationActivity.class).setup().get();
        assertEquals(View.GONE, confirm.findViewById(R.id.enderecoEntregaLayout).getVisibility());
        assertEquals("30 min", text(confirm, R.id.tempoTextView));
        confirm.findViewById(R.id.tipoServicoLayout).performClick();
        AlertDialog kinds = ShadowAlertDialog.getLatestAlertDialog();
        kinds.findViewById(R.id.delivery_button).performClick();
        // The switch depends on the server's answer, so the test waits for both the service kind
        // and the fee view.
        waitFor(() -> "delivery".equals(UserLogin.getInstance().getCurrentServiceKind())
                && confirm.findViewById(R.id.taxaEntregaTextView).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.enderecoEntregaLayout).getVisibility());
        // Itaim Bibi is beyond the bistro's 3 km.
        assertEquals(confirm.getString(R.string.unavailable), text(confirm, R.id.taxaEntregaTextView));
        confirm.findViewById(R.id.editarFormaPagamento).performClick();
        shadowOf(confirm).receiveResult(forResult(confirm), Activity.RESULT_OK, result("{\"name\":\"Vale-refeição\"}"));
        confirm.findViewById(R.id.buttonEnviarPedido).performClick();
        AlertDialog region = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(confirm.getString(R.string.msg_unavailable_delivery_region), shadowOf(region).getMessage());
        // An empty coupon result leaves the delivery layout as it was.
        confirm.findViewById(R.id.editarCupom).performClick();
        shadowOf(confirm).receiveResult(forResult(confirm), Activity.RESULT_OK, result(""));
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.enderecoEntregaLayout).getVisibility());

        // With Bruschetta in the cart the server refuses take-out; kinds is the same service
        // dialog as before, tapped again.
        add(201, 1);
        kinds.findViewById(R.id.take_out_button).performClick();
        // Waits until a newer dialog replaces the region message.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != region);
        assertEquals("Bruschetta não está disponível para take-out.", dialogMessage());
        assertEquals("delivery", UserLogin.getInstance().getPendingOrder().getService());
    }

    /** Job 2: a check the server can't answer switches nothing; after a switch to take-out no delivery fee goes. */
    @Test
    public void failedServiceCheckKeepsTheServiceAndTakeOutDropsTheFee() throws Exception {
        enter(1, 1, "delivery");
        add(101, 1, 5001L);
        OrderConfirmationActivity confirm = Robolectric.buildActivity(OrderConfirmationActivity.class).setup().get();
        waitFor(() -> confirm.findViewById(R.id.taxaEntregaTextView).getVisibility() == View.VISIBLE);
        assertEquals("R$ 5,00", text(confirm, R.id.taxaEntregaTextView));
        confirm.findViewById(R.id.tipoServicoLayout).performClick();
        AlertDialog kinds = ShadowAlertDialog.getLatestAlertDialog();
        // With no server reachable the take-out check fails, toasts and keeps delivery.
        noServer();
        kinds.findViewById(R.id.take_out_button).performClick();
        waitFor(() -> confirm.getString(R.string.msg_oops_problem_try_later).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("delivery", UserLogin.getInstance().getPendingOrder().getService());

        // Requests reach the backend again, so the same switch now succeeds.
        server.useAsProxy();
        kinds.findViewById(R.id.take_out_button).performClick();
        waitFor(() -> "take-out".equals(UserLogin.getInstance().getCurrentServiceKind()));
        confirm.findViewById(R.id.editarFormaPagamento).performClick();
        shadowOf(confirm).receiveResult(forResult(confirm), Activity.RESULT_OK, result("{\"name\":\"Cartão de crédito\"}"));
        confirm.findViewById(R.id.buttonEnviarPedido).performClick();
        // The take-out result carries a fee of 0.0, though 5,00 had been shown for delivery.
        assertEquals("0.0", shadowOf(confirm).getResultIntent().getStringExtra("taxa_entrega"));
    }

    /** Job 2 without a saved address: take-out returns its payment; a registered address gets its fee, or shows it can't be had. */
    @Test
    public void withoutSavedAddressPaymentGoesAndARegisteredAddressGetsItsFee() throws Exception {
        // User 2 has no saved address; take-out still returns the chosen payment.
        enter(2, 1, "take-out");
        add(101, 1, 5001L);
        OrderConfirmationActivity takeOut = Robolectric.buildActivity(OrderConfirmationActivity.class).setup().get();
        takeOut.findViewById(R.id.editarFormaPagamento).performClick();
        shadowOf(takeOut).receiveResult(forResult(takeOut), Activity.RESULT_OK, result("{\"name\":\"Cartão de crédito\"}"));
        takeOut.findViewById(R.id.buttonEnviarPedido).performClick();
        assertTrue(shadowOf(takeOut).getResultIntent().getStringExtra("payment").contains("Cartão de crédito"));

        enter(2, 1, "delivery");
        add(101, 1, 5001L);
        OrderConfirmationActivity confirm = Robolectric.buildActivity(OrderConfirmationActivity.class).setup().get();
        // Delivery without an address shows the fee as not available, and editing the address
        // opens registration rather than the list.
        assertEquals(confirm.getString(R.string.not_available), text(confirm, R.id.taxaEntregaTextView));
        confirm.findViewById(R.id.editarEnderecoEntrega).performClick();
        Intent register = forResult(confirm);
        assertEquals(CadastroEnderecoActivity.class.getName(), register.getComponent().getClassName());
        shadowOf(confirm).receiveResult(register, Activity.RESULT_OK,
                result(AccountRoutes.find("id", "1").getAsJsonArray("addresses").get(0).toString()));
        waitFor(() -> confirm.findViewById(R.id.taxaEntregaTextView).getVisibility() == View.VISIBLE);
        // The registered address gets the 5,00 fee: 42,90 + 5,00 = 47,90.
        assertEquals("R$ 5,00", text(confirm, R.id.taxaEntregaTextView));
        assertEquals("R$ 47,90", text(confirm, R.id.totalTextView));

        // The fee request gets no answer: no spinner left, the fee not available, a toast.
        noServer();
        confirm.findViewById(R.id.editarEnderecoEntrega).performClick();
        shadowOf(confirm).receiveResult(forResult(confirm), Activity.RESULT_OK,
                result(AccountRoutes.find("id", "3").getAsJsonArray("addresses").get(0).toString()));
        waitFor(() -> confirm.findViewById(R.id.taxaEntregaTextView).getVisibility() == View.VISIBLE);
        assertEquals(confirm.getString(R.string.not_available), text(confirm, R.id.taxaEntregaTextView));
        assertEquals(confirm.getString(R.string.msg_oops_problem_try_later), ShadowToast.getTextOfLatestToast());
    }

    /** Job 3: cash asks the change (not below the total), or none; another currency is converted. */
    @Test
    public void paymentAsksChangeForCashAndConvertsCurrency() throws Exception {
        enter(1, 1, "delivery");
        add(101, 1, 5001L);
        // Fee and coupon are set directly, so the total offered for change is 42,90 + 5,00 − 5,00
        // = 42,90.
        UserLogin.getInstance().getPendingOrder().setTaxaEntrega(5);
        UserLogin.getInstance().getPendingOrder().setCupom(new Gson().fromJson(coupon("PIZZA5"), Cupom.class));
        Intent mode = new Intent().putExtra("mode", "retornar_forma_pgto");
        SelecionarFormaPgtoActivity pay = Robolectric.buildActivity(SelecionarFormaPgtoActivity.class, mode).setup().get();
        ListView methods = (ListView) pay.findViewById(R.id.formaPgtoListView);
        // Three methods are listed; the first asks for change.
        assertEquals(3, methods.getAdapter().getCount());
        methods.getAdapter().getView(0, null, methods).performClick();
        idle();
        AlertDialog change = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Total: R$ 42,90", text(change.findViewById(R.id.tvTotal), R.id.tvTotal));
        TextView typed = (TextView) change.findViewById(R.id.editTroco);
        // Typed digits are read as cents: 4000 is R$ 40,00, below 42,90, so a warning shows and
        // the screen stays open.
        typed.setText("4000");
        change.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(View.VISIBLE, change.findViewById(R.id.tvAlertIncreaseChange).getVisibility());
        assertFalse(pay.isFinishing());
        // 100000 is R$ 1.000,00, enough, so the screen finishes and returns it as trocoPara.
        typed.setText("100000");
        change.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(pay.isFinishing());
        assertEquals("R$ 1.000,00", new Gson().fromJson(shadowOf(pay).getResultIntent().getStringExtra(Intent.EXTRA_TEXT), br.onion.model.FormaPgto.class).getTrocoPara());

        pay = Robolectric.buildActivity(SelecionarFormaPgtoActivity.class, mode).setup().get();
        methods = (ListView) pay.findViewById(R.id.formaPgtoListView);
        methods.getAdapter().getView(0, null, methods).performClick();
        idle();
        // Declining change returns the method marked as not needing it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(shadowOf(pay).getResultIntent().getStringExtra(Intent.EXTRA_TEXT).contains(pay.getString(R.string.change_not_needed)));

        // Reais at a guarani restaurant: the confirmation shows the converted total.
        enter(1, 4, "take-out");
        add(401, 1);
        OrderConfirmationActivity confirm = Robolectric.buildActivity(OrderConfirmationActivity.class).setup().get();
        // Item 401 alone totals G$ 35.000 at restaurant 4.
        assertEquals("G$ 35.000", text(confirm, R.id.totalTextView));
        confirm.findViewById(R.id.editarFormaPagamento).performClick();
        // A method carrying a currency with id 1 and prefix R$ makes the screen show a converted
        // total, which appears asynchronously and is awaited.
        shadowOf(confirm).receiveResult(forResult(confirm), Activity.RESULT_OK, result("{\"name\":\"Reales\",\"currency\":{\"id\":1,\"prefix\":\"R$\"}}"));
        waitFor(() -> text(confirm, R.id.totalTextView).equals("R$ 23,80"));
        assertEquals("Reales", text(confirm, R.id.formaPgtoTextView));
        // Then a method in guaranis: their total again, and no converted total goes with the order.
        confirm.findViewById(R.id.editarFormaPagamento).performClick();
        shadowOf(confirm).receiveResult(forResult(confirm), Activity.RESULT_OK, result("{\"name\":\"Tarjeta de crédito\"}"));
        assertEquals("G$ 35.000", text(confirm, R.id.totalTextView));
        confirm.findViewById(R.id.buttonEnviarPedido).performClick();
        // No totalExchange extra goes out once a guarani method replaces the reais one.
        assertFalse(shadowOf(confirm).getResultIntent().hasExtra("totalExchange"));
    }

    /** Job 4: the user's unused coupons, typed codes checked by the server, the chosen one returned. */
    @Test
    public void couponsInCartModeAreListedValidatedAndReturned() throws Exception {
        enter(1, 1, "delivery");
        // Opened from the cart with ORIGEM TELA_CARRINHO, the list shows user 1's two unused
        // coupons once loaded.
        MyCreditsActivity credits = Robolectric.buildActivity(MyCreditsActivity.class,
                new Intent().putExtra("ORIGEM", "TELA_CARRINHO")).setup().get();
        final RecyclerView list = (RecyclerView) credits.findViewById(R.id.rcListaCreditos);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getItemCount());
        TextView code = (TextView) credits.findViewById(R.id.etCupomAvulso);
        // The padded lower-case code is answered as already used, not as not found.
        code.setText(" amigo15 ");
        credits.findViewById(R.id.btnGeneric).performClick();
        waitFor(() -> "Este cupom já foi usado.".equals(ShadowToast.getTextOfLatestToast()));
        code.setText("PIZZA5");
        // The restaurant changes between typing and tapping, so the check uses the restaurant
        // current at the tap.
        enter(1, 2, "delivery");
        credits.findViewById(R.id.btnGeneric).performClick();
        waitFor(() -> "Este cupom não vale neste estabelecimento.".equals(ShadowToast.getTextOfLatestToast()));
        code.setText("NADA");
        credits.findViewById(R.id.btnGeneric).performClick();
        waitFor(() -> "Cupom não encontrado.".equals(ShadowToast.getTextOfLatestToast()));

        // Back at restaurant 1, where PIZZA5 applies; row 1 is bound by hand and tapping it
        // returns that coupon.
        enter(1, 1, "delivery");
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 1);
        assertEquals("R$ 5,00", text(row.itemView, R.id.txtValorCupom));
        row.itemView.findViewById(R.id.rlContainer).performClick();
        waitFor(credits::isFinishing);
        assertEquals("PIZZA5", new Gson().fromJson(shadowOf(credits).getResultIntent().getStringExtra(Intent.EXTRA_TEXT), Cupom.class).getCoupon_code());
    }

    /**
     * The order stored last; an empty orders array makes get throw.
     */
    static JsonObject lastOrder() {
        return Store.array("orders").get(Store.array("orders").size() - 1).getAsJsonObject();
    }

    /** Job 5: a delivery order goes to the server with all it carries; the cart empties, my orders open. */
    @Test
    public void deliveryOrderIsSentAndStored() throws Exception {
        enter(1, 1, "delivery");
        // One pizza with complements 5001 and 5004 comes to 45,90.
        add(101, 1, 5001L, 5004L);
        OrderActivity cart = openCart();
        cart.findViewById(R.id.buttonConfirmarPedido).performClick();
        Intent confirmIntent = forResult(cart);
        OrderConfirmationActivity confirm = Robolectric.buildActivity(OrderConfirmationActivity.class, confirmIntent).setup().get();
        waitFor(() -> confirm.findViewById(R.id.taxaEntregaTextView).getVisibility() == View.VISIBLE);
        confirm.findViewById(R.id.editarCupom).performClick();
        shadowOf(confirm).receiveResult(forResult(confirm), Activity.RESULT_OK, result(coupon("PIZZA5")));
        confirm.findViewById(R.id.editarFormaPagamento).performClick();
        shadowOf(confirm).receiveResult(forResult(confirm), Activity.RESULT_OK,
                result("{\"name\":\"Dinheiro\",\"trocoPara\":\"R$ 50,00\"}"));
        // The payment line appends the change text to the method name.
        assertEquals("Dinheiro " + confirm.getString(R.string.change_for) + " R$ 50,00", text(confirm, R.id.formaPgtoTextView));
        confirm.findViewById(R.id.buttonEnviarPedido).performClick();
        assertTrue(confirm.isFinishing());
        // Handing the confirmation's result to the cart makes the cart send the order.
        shadowOf(cart).receiveResult(confirmIntent, Activity.RESULT_OK, shadowOf(confirm).getResultIntent());

        // After sending, the cart finishes, toasts, opens my orders and empties the pending order.
        waitFor(cart::isFinishing);
        assertEquals(cart.getString(R.string.order_sent), ShadowToast.getTextOfLatestToast());
        assertEquals(MyOrdersActivity.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, UserLogin.getInstance().getPendingOrder().getCountOrderItem());
        JsonObject sent = lastOrder();
        // For delivery the table field carries the service name.
        assertEquals("delivery", sent.get("table").getAsString());
        assertEquals("Dinheiro", sent.get("payment").getAsString());
        assertEquals("R$ 50,00", sent.get("exchange").getAsString());
        assertEquals(5.0, sent.get("taxa_entrega").getAsDouble(), 0);
        assertEquals("PIZZA5", sent.get("cupom_code").getAsString());
        assertEquals(5.0, sent.get("cupom_desconto").getAsDouble(), 0);
        assertEquals("Avenida Paulista", sent.getAsJsonObject("delivery_address").get("logradouro").getAsString());
        JsonObject line = sent.getAsJsonArray("listItemPedido").get(0).getAsJsonObject();
        // Line and order total are both 45,90, while fee and coupon go as separate fields of 5,00
        // each.
        assertEquals(45.9, line.get("total").getAsDouble(), 0.001);
        assertEquals(2, line.getAsJsonArray("complements_order").size());
        assertEquals(45.9, sent.get("total").getAsDouble(), 0.001);
        // The second coupon in the store records one use after the order.
        assertEquals(1, Store.array("coupons").get(1).getAsJsonObject().getAsJsonArray("used_by").size());
    }

    /**
     * Draws a 240×240 black-and-white picture of qrText's QR code; null gives an all-white picture
     * with no code in it.
     */
    static Bitmap picture(String qrText) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        BitMatrix code = qrText == null ? new BitMatrix(240) : new QRCodeWriter().encode(qrText, BarcodeFormat.QR_CODE, 240, 240);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                bitmap.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    /**
     * Runs the scanner for the cart's pending for-result start: the camera capture is answered
     * with the picture in the data extra, the scanner finishes and its result goes back to the
     * cart, and that result is returned.
     */
    static Intent scan(Activity cart, String qrText) throws Exception {
        Intent scannerIntent = forResult(cart);
        QRCodeScannerActivity scanner = Robolectric.buildActivity(QRCodeScannerActivity.class, scannerIntent).setup().get();
        Intent camera = forResult(scanner);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(scanner).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture(qrText)));
        assertTrue(scanner.isFinishing());
        shadowOf(cart).receiveResult(scannerIntent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        return shadowOf(scanner).getResultIntent();
    }

    /** Job 6 and the phone of job 5: the table's QR code sends an indoor order, resent after the phone. */
    @Test
    public void indoorOrderByTableQrCode() throws Exception {
        // The spinner then picks as on a device: after layout, with the row's view.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        enter(3, 2, "indoor");
        add(202, 2, 6002L);
        OrderActivity cart = openCart();
        cart.findViewById(R.id.buttonConfirmarPedido).performClick();
        // A blank picture yields a null result and the not-found toast.
        assertNull(scan(cart, null));
        assertEquals(cart.getString(R.string.qrcode_not_found), ShadowToast.getTextOfLatestToast());

        cart.findViewById(R.id.buttonConfirmarPedido).performClick();
        // The QR text names restaurant 2 and table 7, matching the cart, so the phone dialog
        // follows.
        scan(cart, "http://foodapp.example/mesa?restaurant=2&table=7");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editPhoneNumber) != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        Spinner country = (Spinner) ask.findViewById(R.id.spinnerCountryCode);
        TextView number = (TextView) ask.findViewById(R.id.editPhoneNumber);
        // Country 1 rejects the five-digit number with its message; country 0 then takes an
        // 11-digit number, shown masked as (11) 987654321.
        country.setSelection(1);
        idle();
        number.setText("98112");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(cart.getString(R.string.msg_invalid_number_py), ShadowToast.getTextOfLatestToast());
        country.setSelection(0);
        idle();
        number.setText("11987654321");
        assertEquals("(11) 987654321", number.getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Cleared so that later tests keep the default spinner behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");

        waitFor(cart::isFinishing);
        // An indoor order finishes the cart without opening my orders.
        for (Intent next; (next = shadowOf(cart).getNextStartedActivity()) != null; ) {
            assertFalse(String.valueOf(next.getComponent()).contains("MyOrders"));
        }
        JsonObject sent = lastOrder();
        assertEquals("indoor", sent.get("service").getAsString());
        // The table from the QR query goes with the raw QR text and the phone digits without their
        // mask.
        assertEquals("7", sent.get("table").getAsString());
        assertEquals("http://foodapp.example/mesa?restaurant=2&table=7", sent.get("qrcode_data").getAsString());
        assertEquals("11987654321", sent.get("phone").getAsString());
        assertFalse(sent.has("payment"));
        // No payment goes for indoor; the total 116,00 is one line of two units of item 202 with
        // 6002, 58,00 each.
        assertEquals(116.0, sent.get("total").getAsDouble(), 0.001);
    }

    /** QR text parsing: another restaurant's code, a code without table, a text without query. */
    @Test
    public void wrongQrCodesAreRefused() throws Exception {
        enter(3, 2, "indoor");
        add(202, 1, 6001L);
        OrderActivity cart = openCart();
        // The cart's first fragment handles the scanner result and is called directly with each
        // text.
        OrderItemFragment fragment = (OrderItemFragment) cart.getSupportFragmentManager().getFragments().get(0);
        // Another restaurant's id gives order_invalid_qrcode; an empty table, no restaurant or no
        // query at all give invalid_qrcode.
        Object[][] cases = {{"x?restaurant=1&table=7", R.string.order_invalid_qrcode}, {"x?restaurant=2&table=", R.string.invalid_qrcode},
                {"x?table=7", R.string.invalid_qrcode}, {"restaurant=2&table=7", R.string.invalid_qrcode}};
        for (Object[] c : cases) {
            // Request code 1 stands for the scanner's request in these direct calls.
            fragment.onActivityResult(1, Activity.RESULT_OK, result((String) c[0]));
            assertEquals(cart.getString((Integer) c[1]), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        }
        // No order was sent and the cart still holds its one line.
        assertEquals(0, Store.array("orders").size());
        assertEquals(1, UserLogin.getInstance().getPendingOrder().getCountOrderItem());
    }

    /** Rules: the order total, coupon discount and minimum, what a take-out order carries. */
    @Test
    public void orderRulesTotalsCouponsAndTakeOutPayload() throws Exception {
        enter(1, 1, "take-out");
        add(102, 1, 5006L, 5007L);
        add(121, 2, 5009L, 5010L);
        Order order = UserLogin.getInstance().getPendingOrder();
        // The lines' subtotals summed: half-and-half 52.90 + two with extras 13.00.
        assertEquals(65.9, order.getTotal(), 0.001);

        // BEMVINDO10 takes 10 percent, 6,59 of 65,90, and needs at least 30,00; PIZZA5 takes 5,00
        // whatever the total.
        Cupom relative = new Gson().fromJson(coupon("BEMVINDO10"), Cupom.class);
        assertEquals(6.59, relative.calculateDiscount((float) order.getTotal()), 0.001);
        assertTrue(relative.isOrderValueEnough(30f));
        assertFalse(relative.isOrderValueEnough(29.99f));
        Cupom fixed = new Gson().fromJson(coupon("PIZZA5"), Cupom.class);
        assertEquals(5f, fixed.calculateDiscount(100f), 0);

        // Take-out sends payment and change, never the address or a delivery fee.
        order.setTaxaEntrega(5);
        order.setPayment("Dinheiro");
        order.setExchange("Não preciso de troco");
        order.setDeliveryAddress(UserLogin.getInstance().getDefaultUserAddress(app()));
        order.setCupom(fixed);
        OrderActivity cart = openCart();
        // Sends the take-out order straight through the controller with the cart's fragment.
        OrderController.submitOrder(cart, "take-out", 1, (OrderItemFragment) cart.getSupportFragmentManager().getFragments().get(0), null);
        waitFor(cart::isFinishing);
        JsonObject sent = lastOrder();
        assertEquals("take-out", sent.get("table").getAsString());
        assertEquals("Dinheiro", sent.get("payment").getAsString());
        assertEquals("Não preciso de troco", sent.get("exchange").getAsString());
        assertEquals(0.0, sent.get("taxa_entrega").getAsDouble(), 0);
        assertFalse(sent.has("delivery_address"));
        // The sent total is 65,90 − 5,00 coupon = 60,90, with no fee added although 5 was set.
        assertEquals(60.9, sent.get("total").getAsDouble(), 0.001);
        assertEquals(2, sent.getAsJsonArray("listItemPedido").get(1).getAsJsonObject().get("quantidade").getAsInt());

        // A line without a complement list goes with an empty one.
        add(122, 1);
        UserLogin.getInstance().getPendingOrder().getListOrderItem().get(0).setComplementList(null);
        JsonObject payload = new Gson().toJsonTree(OrderController.OrderToPost.getOrderToPost(
                UserLogin.getInstance().getPendingOrder(), "take-out", 1, 1, null)).getAsJsonObject();
        assertEquals(0, payload.getAsJsonArray("listItemPedido").get(0).getAsJsonObject().getAsJsonArray("complements_order").size());
    }
}
