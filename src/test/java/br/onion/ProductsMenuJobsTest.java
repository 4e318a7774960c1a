/*
 * Robolectric tests of the ordering flow: the products tab of FirstActivity, MenuActivity category
 * pages, AddItemActivity with its complement dialogs, and the pricing rules of OrderItem and
 * OnionUtil. Each test seeds state through the UserLogin singleton, the static
 * ListRestaurantFragment.listRestaurant list and the Store "orders" array. It then drives real
 * views by clicking and waits for asynchronous layout before reading them. The private helpers
 * find items by exact name, append orders, locate a menu page by its first item and tap list rows
 * once they have been drawn.
 */
package br.onion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Store;
import br.onion.cardapio.DetalheDialog;
import br.onion.cardapio.MenuActivity;
import br.onion.cardapio.MenuAdapterItemList;
import br.onion.manager.UserLogin;
import br.onion.model.Address;
import br.onion.model.Category;
import br.onion.model.Complement;
import br.onion.model.Item;
import br.onion.model.Opcao;
import br.onion.model.OrderItem;
import br.onion.model.Restaurant;
import br.onion.util.OnionUtil;

/** Products tab, menu by category, adding an item with complements and the cart help (issue 6). */
@RunWith(RobolectricTestRunner.class)
public class ProductsMenuJobsTest extends AppTestSupport {

    /**
     * Application context, used to resolve string resources and read shared preferences in
     * assertions.
     */
    private Context c;

    /**
     * Runs before every test; the pending orders and the restaurant list live in static or
     * singleton state, so without this reset one test's cart or restaurants would carry into the
     * next.
     */
    @Before
    public void clearState() {
        c = RuntimeEnvironment.getApplication();
        UserLogin.getInstance().setListPendingOrders(new HashMap<>());
        ListRestaurantFragment.listRestaurant = new ArrayList<>();
    }

    // ---- helpers

    private static Item item(Restaurant r, String name) {
        // Linear search over every category; returns the first item whose name matches exactly.
        for (Category category : r.getMenu().getCategories()) {
            for (Item i : category.getItens()) {
                if (i.getName().equals(name)) {
                    return i;
                }
            }
        }
        // Failing with the searched name makes a wrong fixture name show up directly in the
        // failure message.
        throw new AssertionError(name);
    }

    /**
     * Appends one order holding a single line to the Store "orders" array; the id is the array
     * size plus one, so on an empty store the first call gets id 1, the next id 2, and so on.
     */
    private static void order(int userId, int restaurantId, int itemId, int quantity) {
        JsonObject line = new JsonObject();
        line.addProperty("item_id", itemId);
        line.addProperty("quantidade", quantity);
        JsonObject o = new JsonObject();
        o.addProperty("id", Store.array("orders").size() + 1);
        o.addProperty("userId", userId);
        o.addProperty("restaurantId", restaurantId);
        // The line array is created empty and then filled, so each order carries exactly one item
        // line.
        o.add("listItemPedido", new JsonArray());
        o.getAsJsonArray("listItemPedido").add(line);
        Store.array("orders").add(o);
    }

    /**
     * Every complement dialog uses the same list id, so one lookup serves the size, extras,
     * flavour and stepper dialogs.
     */
    private static ListView dialogList(Dialog d) {
        return (ListView) d.findViewById(R.id.listComplements);
    }

    /** Draws and taps row i of a list as the user would. */
    private static void tapRow(ListView list, int i) throws Exception {
        // A ListView creates child views only on layout, so getChildAt(i) would return null until
        // more than i rows exist.
        waitFor(() -> list.getChildCount() > i);
        list.getChildAt(i).performClick();
        // Lets work posted by the click, such as opening a dialog or refreshing an adapter, run
        // before the caller asserts.
        idle();
    }

    /**
     * Pages are matched by the name of their first item rather than by position in the fragment
     * manager. Every fragment there is cast to ListFragment, so the menu must hold only list
     * pages.
     */
    private static ListView menuPage(MenuActivity menu, String itemName) {
        for (Fragment f : menu.getSupportFragmentManager().getFragments()) {
            ListFragment page = (ListFragment) f;
            if (((Item) page.getListAdapter().getItem(0)).getName().equals(itemName)) {
                return page.getListView();
            }
        }
        throw new AssertionError(itemName);
    }

    // ---- jobs

    @Test
    public void productsTabShowsNearbyRowsAndRecommendationsAndTapOpensAddItem() throws Exception {
        // User 1 has three orders covering items 202, 121 and 101; the order by user 3 must not
        // count, which is why the recommended row below expects exactly three cards.
        signedIn(1);
        order(1, 2, 202, 3);
        order(1, 1, 121, 2);
        order(1, 1, 101, 1);
        order(3, 1, 102, 5);
        // Restaurants 1 and 2 are listed with their menus cleared, so the products tab has to
        // fetch them; the cache assertions further down depend on that fetch.
        for (long id = 1; id <= 2; id++) {
            Restaurant listed = restaurant(id);
            listed.setMenu(null);
            ListRestaurantFragment.listRestaurant.add(listed);
        }

        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        ((ViewPager) first.findViewById(R.id.pager_lists)).setCurrentItem(1);
        // The row list is captured before waiting because its children appear only after the
        // asynchronous load and layout.
        final RecyclerView rows = (RecyclerView) first.findViewById(R.id.rcCategoriesProducts);
        assertEquals(c.getString(R.string.places_next_to_you), text(first.getWindow().getDecorView(), R.id.txtAddressTitle));
        // Five category rows, and three cards in the first row, show that both the menus and the
        // recommendations have been drawn.
        waitFor(() -> rows.getChildCount() == 5
                && ((RecyclerView) rows.getChildAt(0).findViewById(R.id.rcProducts)).getChildCount() == 3);

        List<String> titles = new ArrayList<>();
        // Collects each row's title in display order, so the assertion below also checks the
        // ordering of the rows.
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(text(rows.getChildAt(i), R.id.txtTitleCategory));
        }
        // Near Av. Paulista: Bella Napoli and Bistrô Jardim (Café Central takes no orders),
        // unavailable Sobremesas left out; one recommended row for the three items ordered.
        assertEquals("[Recomendados para você, Pizzas, Bebidas, Entradas, Pratos]", titles.toString());
        List<String> recommended = new ArrayList<>();
        // The order of the recommended cards is not fixed, so only their membership is checked.
        RecyclerView recs = (RecyclerView) rows.getChildAt(0).findViewById(R.id.rcProducts);
        for (int i = 0; i < 3; i++) {
            recommended.add(text(recs.getChildAt(i), R.id.product_name));
        }
        assertTrue(recommended.containsAll(Arrays.asList("Risoto de cogumelos", "Refrigerante lata", "Pizza Margherita")));
        // The fetched menus are cached and the last one kept where UserLogin reads it.
        assertFalse(UserLogin.getInstance().getCardapio(c, "2").isEmpty());
        // The last fetched restaurant must also be persisted in the "PersistentFile" preferences
        // under "RestaurantDataJsonKey".
        assertNotEquals("", c.getSharedPreferences("PersistentFile", 0).getString("RestaurantDataJsonKey", ""));

        // Row 1 is Pizzas, per the title assertion; its first card is the Margherita.
        View pizza = ((RecyclerView) rows.getChildAt(1).findViewById(R.id.rcProducts)).getChildAt(0);
        assertEquals("R$ 42,90", text(pizza, R.id.product_price));
        pizza.performClick();
        Intent add = waitForStarted();
        assertEquals(AddItemActivity.class.getName(), add.getComponent().getClassName());
        // The item travels to the add screen as a JSON string in the "item" extra.
        assertEquals("Pizza Margherita", new Gson().fromJson(add.getStringExtra("item"), Item.class).getName());
        // Tapping a card also makes that card's restaurant the current one, including its payment
        // methods.
        assertEquals("1", UserLogin.getInstance().getRestaurantID(c));
        assertEquals("Dinheiro", UserLogin.getInstance().getRestaurant(c).getFormasPagamento().get(0).getName());
    }

    @Test
    public void productsTabHeaderEmptyListAndNetworkError() throws Exception {
        // With user 2 the header shows the add-address prompt, and tapping it opens the address
        // list.
        signedIn(2);
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        ((ViewPager) first.findViewById(R.id.pager_lists)).setCurrentItem(1);
        // Index 1 in the fragment manager is taken to be the products page, matching pager page 1.
        ListProductsFragment products = (ListProductsFragment) first.getSupportFragmentManager().getFragments().get(1);
        View root = products.getView();
        assertEquals(c.getString(R.string.addNewAddress), text(root, R.id.txtAddressTitle));
        assertEquals(c.getString(R.string.just_add), text(root, R.id.txtTrocar));
        root.findViewById(R.id.layoutTrocar).performClick();
        assertEquals(MyAddressesActivity.class.getName(), waitForStarted().getComponent().getClassName());

        // An address with no restaurant near: the empty notice.
        UserLogin.getInstance().setUserAddresses(Arrays.asList(new Gson().fromJson(
                "{id:9,full_address:'Esplanada, Brasília',is_default:true,latitude:-15.79,longitude:-47.88}", Address.class)), c);
        // Refreshing picks up the new default address, which has no restaurant nearby.
        products.onRefresh();
        assertEquals("Esplanada, Brasília", text(root, R.id.txtAddress));
        assertEquals(c.getString(R.string.change_address), text(root, R.id.txtTrocar));
        // With the server reachable but no match, only the empty notice is visible.
        waitFor(() -> root.findViewById(R.id.rl_empty_produtct_list).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, root.findViewById(R.id.no_conection_layout).getVisibility());

        // No server: the no-connection notice too.
        noServer();
        products.onRefresh();
        waitFor(() -> root.findViewById(R.id.no_conection_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, root.findViewById(R.id.rl_empty_produtct_list).getVisibility());
    }

    @Test
    public void productsTabOpenedByTheStartingIntentLoadsItsList() throws Exception {
        signedIn(1);
        // The "PAGINA" extra set to "TELA_PRODUTOS" should open the pager on the products page and
        // start loading it.
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class,
                new Intent(c, FirstActivity.class).putExtra("PAGINA", "TELA_PRODUTOS")).setup().get();
        idle();
        assertEquals(1, ((ViewPager) first.findViewById(R.id.pager_lists)).getCurrentItem());
        ListProductsFragment products = (ListProductsFragment) first.getSupportFragmentManager().getFragments().get(1);
        final RecyclerView rows = (RecyclerView) products.getView().findViewById(R.id.rcCategoriesProducts);
        waitFor(() -> rows.getChildCount() > 0);
    }

    /**
     * The extra "br.onion.message.poscategory" is the page to show first; passing false for
     * "isCategoryAvailable" makes the menu show the unavailable-category alert.
     */
    private MenuActivity openMenu(int page, boolean available) {
        Intent i = new Intent(c, MenuActivity.class);
        i.putExtra("br.onion.message.poscategory", page);
        i.putExtra("isCategoryAvailable", available);
        return Robolectric.buildActivity(MenuActivity.class, i).setup().get();
    }

    @Test
    public void menuPagesByCategoryWithRowsBadgePictureAndClosedDialog() throws Exception {
        // One pending line of two waters makes the cart badge read "1", so the badge counts lines,
        // not units.
        Restaurant r = chooseRestaurant(1);
        OrderItem pending = new OrderItem();
        pending.setItem(item(r, "Água mineral"));
        pending.setQtde(2);
        UserLogin.getInstance().getPendingOrder().addOrderItem(pending);

        MenuActivity menu = openMenu(1, false);
        // The alert exists because openMenu was called with available set to false.
        AlertDialog unavailable = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(c.getString(R.string.unavailable_category_title), shadowOf(unavailable).getTitle().toString());
        unavailable.dismiss();
        ViewPager pager = (ViewPager) menu.findViewById(R.id.pager);
        // Three category pages, opened on page 1, which is titled Pizzas.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Pizzas", pager.getAdapter().getPageTitle(1));
        TextView badge = (TextView) menu.findViewById(R.id.hotlist_hot);
        assertEquals("1", badge.getText().toString());

        ListView pizzas = menuPage(menu, "Pizza Margherita");
        // The Pizzas page has two rows; the Margherita is row 0.
        waitFor(() -> pizzas.getChildCount() == 2);
        View margherita = pizzas.getChildAt(0);
        // Tapping the picture opens the DetalheDialog instead of the add screen.
        margherita.findViewById(R.id.item_list_image).performClick();
        Dialog picture = ShadowDialog.getLatestDialog();
        assertTrue(picture instanceof DetalheDialog);
        assertEquals("Pizza Margherita", text(picture.getWindow().getDecorView(), R.id.detalhe_item_name));
        picture.dismiss();

        margherita.performClick();
        Intent add = waitForStarted();
        assertEquals(AddItemActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(Long.valueOf(101), new Gson().fromJson(add.getStringExtra("item"), Item.class).getId());

        ((View) badge.getParent()).performClick();
        // The badge's parent view opens the cart, passing the restaurant name as an extra.
        Intent cart = waitForStarted();
        assertEquals(OrderActivity.class.getName(), cart.getComponent().getClassName());
        assertEquals("Pizzaria Bella Napoli", cart.getStringExtra("restaurant_name"));

        // Once the current restaurant stops accepting orders, a row tap shows the closed alert and
        // starts no activity; the null check holds because the earlier intents were already
        // consumed.
        UserLogin.getInstance().getRestaurant(c).setIsAcceptingOrder(false);
        margherita.performClick();
        assertEquals(c.getString(R.string.we_are_closed_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() == null);
    }

    @Test
    public void menuWithoutStoredRestaurantClosesInsteadOfCrashing() {
        // An empty stored menu string makes MenuActivity finish at creation.
        chooseRestaurant(1);
        UserLogin.getInstance().setRestaurantCardapioString("", c);
        assertTrue(openMenu(1, true).isFinishing());
    }

    @Test
    public void addItemWithComplementsFromMenuThenCartHelp() throws Exception {
        // The water costs 4.00, so the cart total after adding one unit is 4.0; that cart line
        // stays at index 0.
        Restaurant r = chooseRestaurant(1);
        // An item without options: no option list, added as it is.
        AddItemActivity water = addScreen(r, "Água mineral");
        assertEquals(View.GONE, water.findViewById(R.id.list_complements).getVisibility());
        water.findViewById(R.id.order_add).performClick();
        assertEquals(4.0, UserLogin.getInstance().getPendingOrder().getTotal(), 0.001);
        // The controller is kept so the menu can be paused while the add screen is in front and
        // resumed afterwards.
        ActivityController<MenuActivity> menuController = Robolectric.buildActivity(MenuActivity.class,
                new Intent(c, MenuActivity.class).putExtra("br.onion.message.poscategory", 1)).setup();
        ListView pizzas = menuPage(menuController.get(), "Pizza Margherita");
        tapRow(pizzas, 0);
        // Stopping the menu before launching AddItemActivity reproduces leaving the menu, so the
        // later resume runs its return path.
        menuController.pause().stop();
        AddItemActivity add = launch(waitForStarted());
        TextView price = (TextView) add.findViewById(R.id.detail_price);
        assertEquals("R$ 42,90", price.getText().toString());

        // The size is mandatory.
        add.findViewById(R.id.order_add).performClick();
        // Adding without picking the mandatory size is refused with a toast, and the screen stays
        // open.
        assertEquals(c.getString(R.string.there_are_not_chosen_options), ShadowToast.getTextOfLatestToast());

        ListView options = (ListView) add.findViewById(R.id.list_complements);
        // Row 0 opens the size dialog; its second choice is Grande, and Apply closes the dialog.
        tapRow(options, 0);
        Dialog size = ShadowDialog.getLatestDialog();
        tapRow(dialogList(size), 1);
        size.findViewById(R.id.buttonAplicar).performClick();
        assertFalse(size.isShowing());
        // Row 1 opens the extras dialog, where two choices are ticked.
        tapRow(options, 1);
        Dialog extras = ShadowDialog.getLatestDialog();
        tapRow(dialogList(extras), 0);
        tapRow(dialogList(extras), 1);
        extras.findViewById(R.id.buttonAplicar).performClick();
        idle();
        assertEquals("Grande", text(options.getChildAt(0), R.id.complementTextView));
        assertEquals("Borda de catupiry, Azeitonas", text(options.getChildAt(1), R.id.complementTextView));
        // The extras cost 11.00, yet the total rises from 42.90 to 63.90, so the chosen size
        // accounts for the other 10.00.
        assertEquals("+ R$ 11,00", text(options.getChildAt(1), R.id.priceTextView));
        assertEquals("R$ 63,90", price.getText().toString());

        TextView quantity = (TextView) add.findViewById(R.id.order_quantity);
        // Minus at 1 leaves the quantity at 1; it never drops below one.
        add.findViewById(R.id.order_minus).performClick();
        assertEquals("1", quantity.getText().toString());
        // Plus at 99 leaves the quantity unchanged, so 99 is the upper limit.
        quantity.setText("99");
        add.findViewById(R.id.order_plus).performClick();
        assertEquals("99", quantity.getText().toString());
        // From 1, plus gives 2, and 2 × 63.90 = 127.80.
        quantity.setText("1");
        add.findViewById(R.id.order_plus).performClick();
        assertEquals("R$ 127,80", price.getText().toString());
        ((TextView) add.findViewById(R.id.order_obs)).setText("Sem orégano");
        add.findViewById(R.id.order_add).performClick();
        assertTrue(add.isFinishing());
        assertEquals(c.getString(R.string.add_order), ShadowToast.getTextOfLatestToast());
        OrderItem added = UserLogin.getInstance().getPendingOrder().getListOrderItem().get(1);
        assertEquals(2, added.getQtde());
        assertEquals("Sem orégano", added.getObservation());
        assertEquals(3, added.getComplements().size());
        assertEquals(127.8, added.getSubtotal(), 0.001);

        // Back on the menu: the badge counts it and the cart help shows once.
        menuController.start().resume();
        // The badge now counts two lines: the water and the pizza.
        assertEquals("2", text(menuController.get(), R.id.hotlist_hot));
        // Returning to the menu with items in the cart shows the cart help dialog.
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help instanceof VerificaCarrinhoDialog && help.isShowing());
        ((CheckBox) help.findViewById(R.id.ckb_nao_mostrar_ajuda)).setChecked(true);
        // Finishing from the help dialog opens the cart and stores the "don't show again" tick.
        help.findViewById(R.id.btn_finalizar_pedido).performClick();
        assertEquals(OrderActivity.class.getName(), waitForStarted().getComponent().getClassName());
        // The stored preference is now false, so the help is not offered again.
        assertFalse(UserLogin.getInstance().getMostrarAjuda(c));
        menuController.pause().resume();
        // After another pause and resume the latest dialog is still the old one, so no new help
        // dialog appeared.
        assertTrue(ShadowDialog.getLatestDialog() == help);
    }

    // ---- rules

    private AddItemActivity addScreen(Restaurant r, String name) throws Exception {
        // Opens the add screen for a named item of restaurant r, serialised the same way the menu
        // passes it.
        return launch(new Intent(c, AddItemActivity.class).putExtra("item", new Gson().toJson(item(r, name))));
    }

    @Test
    public void typedQuantityIsAddedAndStepsWorkWithoutOptionList() throws Exception {
        Restaurant r = chooseRestaurant(1);
        Item water = item(r, "Água mineral");
        AddItemActivity add = launch(new Intent(c, AddItemActivity.class).putExtra("item", new Gson().toJson(water)));
        // A typed quantity of 5 is used as it is when the item is added.
        type(add, R.id.order_quantity, "5");
        add.findViewById(R.id.order_add).performClick();
        assertTrue(add.isFinishing());
        List<OrderItem> lines = UserLogin.getInstance().getPendingOrder().getListOrderItem();
        assertEquals(5, lines.get(lines.size() - 1).getQtde());

        // With null options the screen still works: plus doubles the 4.00 water to 8,00 and adding
        // finishes.
        water.setOpcoes(null);
        AddItemActivity bare = launch(new Intent(c, AddItemActivity.class).putExtra("item", new Gson().toJson(water)));
        bare.findViewById(R.id.order_plus).performClick();
        assertEquals("R$ 8,00", text(bare, R.id.detail_price));
        bare.findViewById(R.id.order_add).performClick();
        assertTrue(bare.isFinishing());
    }

    @Test
    public void complementRowsOfAnEmptyBuiltAdapterAndAnUnseenRadioChoice() throws Exception {
        Restaurant r = chooseRestaurant(1);
        AddItemActivity pizza = addScreen(r, "Pizza Margherita");
        // The screen's item field is read directly; its first option is the pizza size.
        Opcao sizes = pizza.item.getOpcoes().get(0);
        // The adapter is built empty and gets one option afterwards; its row must still open the
        // choice dialog.
        ComplementAdapter rows = new ComplementAdapter(pizza, R.layout.complement_item);
        rows.add(sizes);
        rows.getView(0, null, null).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The size chosen before lies below the rows drawn; tapping the first row leaves one choice.
        sizes.getComplements().get(1).setChecked(true);
        // With the second size pre-checked but only row 0 drawn, tapping row 0 must still clear
        // the hidden choice, leaving exactly one.
        ChooseComplementRadioButtonAdapter radio = new ChooseComplementRadioButtonAdapter(pizza, R.layout.complement_choose_radiobutton_item, sizes);
        radio.getView(0, null, null).performClick();
        assertEquals(Arrays.asList(sizes.getComplements().get(0)), sizes.getCheckedComplements());
    }

    /**
     * Reads the check state of a compound button inside a drawn row.
     */
    private static boolean checked(ListView list, int row, int box) {
        return ((CompoundButton) list.getChildAt(row).findViewById(box)).isChecked();
    }

    @Test
    public void complementChoiceLimitsPerAdapter() throws Exception {
        Restaurant r = chooseRestaurant(1);
        AddItemActivity pizza = addScreen(r, "Pizza Margherita");
        ListView options = (ListView) pizza.findViewById(R.id.list_complements);
        // Radio (min 1, max 1): one choice at a time.
        tapRow(options, 0);
        ListView sizes = dialogList(ShadowDialog.getLatestDialog());
        // Radio behaviour: picking the second size unchecks the first.
        tapRow(sizes, 0);
        tapRow(sizes, 1);
        assertFalse(checked(sizes, 0, R.id.radioButton));
        assertTrue(checked(sizes, 1, R.id.radioButton));
        // Checkboxes (max 2): a third tick is refused, unticking is free.
        tapRow(options, 1);
        ListView extras = dialogList(ShadowDialog.getLatestDialog());
        tapRow(extras, 0);
        tapRow(extras, 1);
        // The third tick exceeds the maximum of two, so a toast is shown and the box stays
        // unticked.
        tapRow(extras, 2);
        assertEquals(c.getString(R.string.max_number_for_the_item), ShadowToast.getTextOfLatestToast());
        assertFalse(checked(extras, 2, R.id.checkboxButton));
        // Unticking the first extra frees a slot, so the third can then be ticked.
        tapRow(extras, 0);
        tapRow(extras, 2);
        assertTrue(checked(extras, 2, R.id.checkboxButton) && !checked(extras, 0, R.id.checkboxButton));

        // Two flavours required: Apply refuses one and keeps the dialog; the dearest is charged.
        AddItemActivity half = addScreen(r, "Pizza meio a meio");
        options = (ListView) half.findViewById(R.id.list_complements);
        tapRow(options, 0);
        Dialog flavours = ShadowDialog.getLatestDialog();
        // Only one flavour is picked, so Apply shows a toast and keeps the dialog open.
        tapRow(dialogList(flavours), 0);
        flavours.findViewById(R.id.buttonAplicar).performClick();
        assertEquals(c.getString(R.string.some_itens_not_chosen_yet), ShadowToast.getTextOfLatestToast());
        assertTrue(flavours.isShowing());
        tapRow(dialogList(flavours), 1);
        flavours.findViewById(R.id.buttonAplicar).performClick();
        assertFalse(flavours.isShowing());
        // With two flavours the dearer one is charged: 52.90, the same value as the "maior" case
        // computed further down.
        assertEquals("R$ 52,90", text(half.getWindow().getDecorView(), R.id.detail_price));

        // Steppers (max 4, 2 each): the per-item cap, then the option's total cap; never below 0.
        AddItemActivity soda = addScreen(r, "Refrigerante lata");
        options = (ListView) soda.findViewById(R.id.list_complements);
        tapRow(options, 0);
        Dialog ice = ShadowDialog.getLatestDialog();
        ListView steps = dialogList(ice);
        waitFor(() -> steps.getChildCount() == 2);
        View gelo = steps.getChildAt(0);
        View limao = steps.getChildAt(1);
        // Minus at zero leaves the count at 0.
        gelo.findViewById(R.id.minus).performClick();
        assertEquals("0", text(gelo, R.id.qtdeTextView));
        // The third press on ice passes the per-item cap of 2 and is refused.
        for (int i = 0; i < 3; i++) {
            gelo.findViewById(R.id.plus).performClick();
        }
        assertEquals(c.getString(R.string.max_number_for_the_item), ShadowToast.getTextOfLatestToast());
        // At 2 + 2 the option total of 4 is reached, so lemon's third press is refused with the
        // total-cap toast.
        for (int i = 0; i < 3; i++) {
            limao.findViewById(R.id.plus).performClick();
        }
        assertEquals(c.getString(R.string.max_number_of_items), ShadowToast.getTextOfLatestToast());
        assertEquals("2", text(gelo, R.id.qtdeTextView));
        assertEquals("2", text(limao, R.id.qtdeTextView));
        ice.findViewById(R.id.buttonAplicar).performClick();
        idle();
        // Quantities above zero are listed as "Nx name", joined by commas.
        assertEquals("2x Gelo, 2x Rodela de limão", text(options.getChildAt(0), R.id.complementTextView));
        // 6.00 for the soda plus 2 × 0.50 for lemon gives 7.00; ice adds nothing.
        assertEquals("R$ 7,00", text(soda.getWindow().getDecorView(), R.id.detail_price));
    }

    /**
     * Sets the quantities of the option's first complements in order and returns those the option
     * reports as checked; later complements keep their current quantity.
     */
    private static List<Complement> pick(Opcao opcao, int... quantities) {
        for (int i = 0; i < quantities.length; i++) {
            opcao.getComplements().get(i).setQuantity(quantities[i]);
        }
        return opcao.getCheckedComplements();
    }

    @Test
    public void subtotalCalculatePriceAndAllComplementsChecked() {
        Restaurant r = restaurant(1);
        Item soda = item(r, "Refrigerante lata");
        OrderItem line = new OrderItem();
        line.setItem(soda);
        line.setQtde(3);
        // Ice ×2 and lemon ×1.
        line.setComplementList(pick(soda.getOpcoes().get(0), 2, 1));
        assertEquals(19.5, line.getSubtotal(), 0.001); // (6.00 + 0.50) x 3, ice free
        line.setComplementList(new ArrayList<Complement>());
        // Without complements: 6.00 × 3 = 18.0.
        assertEquals(18.0, line.getSubtotal(), 0.001);

        Item half = item(r, "Pizza meio a meio");
        Opcao flavours = half.getOpcoes().get(0);
        List<Complement> two = pick(flavours, 1, 1);
        // The sum of both flavours is 97.8 ("fixo", "inteiro"), and the dearer one is 52.9
        // ("maior"), so the other is 44.9. Their mean, 48.9, is what "media" gives, and "fixo"
        // with "fracionado" also gives half the sum.
        assertEquals(52.9, OnionUtil.calculatePrice(two, "maior", "fracionado"), 0.001);
        assertEquals(48.9, OnionUtil.calculatePrice(two, "media", "inteiro"), 0.001);
        assertEquals(48.9, OnionUtil.calculatePrice(two, "fixo", "fracionado"), 0.001);
        assertEquals(97.8, OnionUtil.calculatePrice(two, "fixo", "inteiro"), 0.001);
        // An empty complement list prices at 0.
        assertEquals(0, OnionUtil.calculatePrice(new ArrayList<Complement>(), "maior", "inteiro"), 0.001);
        line.setItem(half);
        line.setQtde(1);
        line.setComplementList(two);
        // The half-and-half line at quantity 1 comes to the "maior" price alone, 52.9.
        assertEquals(52.9, line.getSubtotal(), 0.001);
        // An applied copy brings its pricing and composition rules with it.
        Opcao edited = new Gson().fromJson(new Gson().toJson(flavours), Opcao.class);
        edited.setPricing("media");
        edited.setCompositionType("inteiro");
        flavours.transfer(edited);
        assertEquals("media", flavours.getPricing());
        assertEquals("inteiro", flavours.getCompositionType());

        Restaurant py = restaurant(4);
        Item lomito = item(py, "Lomito completo");
        line.setItem(lomito);
        line.setQtde(2);
        line.setComplementList(pick(lomito.getOpcoes().get(0), 2, 1));
        // Restaurant 4 formats amounts with the given symbol, dot grouping and no decimals.
        assertEquals("G$ 96.000", line.getSubtotalStr("G$")); // (35000 + 2 x 5000 + 3000) x 2

        // Optional passes empty; min 2 / max 2 needs exactly two; one-of-one counts as chosen.
        Item pizza = item(r, "Pizza Margherita");
        assertTrue(pizza.getOpcoes().get(1).isAllComplementsChecked());
        // The flavour option's check depends on the chosen quantity: 1 and 3 fail, and only 2
        // passes.
        flavours.setChosenQuantity(1);
        assertFalse(flavours.isAllComplementsChecked());
        flavours.setChosenQuantity(2);
        assertTrue(flavours.isAllComplementsChecked());
        flavours.setChosenQuantity(3);
        assertFalse(flavours.isAllComplementsChecked());
        assertTrue(pizza.getOpcoes().get(0).isAllComplementsChecked());
    }

    @Test
    public void menuRowTagsAndPrices() {
        chooseRestaurant(1);
        // Fixture rows: A has a discount and one tag, B has four tags and no old price, and C is
        // priced through price_compose.
        List<Item> rows = new Gson().fromJson("["
                + "{id:1,name:'A',smalldescription:'',no_discount_price:'49.90',price:42.9,img:'0',tags_user:[{descricao:'Vegetariano'}]},"
                + "{id:2,name:'B',smalldescription:'x',no_discount_price:'',price:5,img:'0',tags_user:[{descricao:'a'},{descricao:'b'},{descricao:'c'},{descricao:'d'}]},"
                + "{id:3,name:'C',smalldescription:'x',price:0,price_type:'compose',price_compose:'44,90',img:'0'}]",
                new TypeToken<List<Item>>() { }.getType());
        MenuAdapterItemList adapter = new MenuAdapterItemList(c, rows);
        View a = adapter.getView(0, null, null);
        View b = adapter.getView(1, null, null);
        View d = adapter.getView(2, null, null);
        // Tags are shown in upper case; with a single tag the second tag slot and the first
        // separator are hidden.
        assertEquals("VEGETARIANO", text(a, R.id.item_tag1));
        assertEquals(View.GONE, a.findViewById(R.id.item_tag2).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tags_separator1).getVisibility());
        // A's empty short description hides the description view.
        assertEquals(View.GONE, a.findViewById(R.id.item_list_description).getVisibility());
        assertEquals("R$ 42,90", text(a, R.id.item_list_current_price));
        // A non-empty no_discount_price appears as the previous price.
        assertEquals("R$ 49,90", text(a, R.id.item_list_previous_price));
        assertEquals(View.VISIBLE, a.findViewById(R.id.item_list_previous_price).getVisibility());
        // B's third tag is shown together with the second separator.
        assertEquals("C", text(b, R.id.item_tag3));
        assertEquals(View.VISIBLE, b.findViewById(R.id.tags_separator2).getVisibility());
        assertEquals(View.GONE, b.findViewById(R.id.item_list_previous_price).getVisibility());
        // C has no tags, so the whole tags block is hidden; its compose price is shown after the
        // "as from" text, with no previous price.
        assertEquals(View.GONE, d.findViewById(R.id.tags).getVisibility());
        assertEquals(c.getString(R.string.as_from) + " R$ 44,90", text(d, R.id.item_list_current_price));
        assertEquals(View.GONE, d.findViewById(R.id.item_list_previous_price).getVisibility());
    }
}
