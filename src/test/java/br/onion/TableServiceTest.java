/*
 * Tests the table-service actions against the backend replacement. A scanned code must name the
 * menu's restaurant and a table before a call is stored in the "table_calls" array of Store. The
 * open bill is checked twice: on the OrderHistoryActivity screen, and as the raw API answer parsed
 * into ContaResponse. order() seeds orders straight into the "orders" array, and login 1 is signed
 * in before each test. The navigation helpers open restaurant 2, pick a service in its dialog,
 * open the first category and drive the last toolbar entry.
 */
package br.onion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Store;
import br.onion.cardapio.MenuActivity;
import br.onion.model.ContaResponse;

/** Table service (call the waiter, ask to close the bill, view the open bill) from the menu of Bistrô Jardim, indoor. */
@RunWith(RobolectricTestRunner.class)
public class TableServiceTest extends AppTestSupport {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Restaurant 2 matches the screen that openMenu opens, so this is the code that passes the
     * check; table 7 is stored as the string "7".
     */
    private static final String QR = "http://foodapp.example/mesa?restaurant=2&table=7";

    @Before
    public void signedInAsMaria() {
        signedIn(1);
    }

    @Test
    public void callWaiterSendsTheScannedTableOrShowsTheCodesDialog() throws Exception {
        assertEquals(1, actionBar(openMenu(1)).size()); // take-out: no waiter entry
        MenuActivity menu = openIndoorMenu();
        // The menu belongs to restaurant 2, so a code for restaurant 3 gets the choose-restaurant
        // dialog; below, an empty table value gets the invalid-code dialog instead.
        scan(menu, R.id.menu_chamargarcom, "http://foodapp.example/mesa?restaurant=3&table=7");
        assertDialog(R.string.order_invalid_qrcode, R.string.choose_restaurant_qrcode);
        scan(menu, R.id.menu_chamargarcom, "http://foodapp.example/mesa?restaurant=2&table=");
        assertDialog(R.string.invalid_qrcode, R.string.read_qrcode);
        // Neither refused scan may have stored a call.
        assertEquals(0, Store.array("table_calls").size());

        scan(menu, R.id.menu_chamargarcom, QR);
        // The call is confirmed by the sent-call toast, so the store is read only after that toast
        // shows.
        waitFor(() -> app.getString(R.string.chamado_enviado).equals(ShadowToast.getTextOfLatestToast()));
        JsonObject call = Store.array("table_calls").get(0).getAsJsonObject();
        // created_at is stripped because its value varies, while the rest must match exactly:
        // restaurant_id is a number, login_id a string.
        assertEquals("{\"restaurant_id\":2,\"table\":\"7\",\"login_id\":\"1\",\"qrcode_data\":\"" + QR + "\",\"call_type\":\"chamar_garcom\"}",
                withoutTime(call));
    }

    @Test
    public void closeBillSendsTheRequestForTheTable() throws Exception {
        scan(openIndoorMenu(), R.id.menu_fecharconta, QR);
        waitFor(() -> app.getString(R.string.chamado_enviado).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, Store.array("table_calls").size());
        assertEquals("fechar_conta", Store.array("table_calls").get(0).getAsJsonObject().get("call_type").getAsString());
    }

    @Test
    public void viewBillShowsTheOpenIndoorOrdersWithWaiterFee() throws Exception {
        // Both orders are open and indoor: 48 + 58 = 106.00 subtotal, 10% waiter fee 10.60, total
        // 116.60. The date and time come from the later order, 20:15:09, shown as 20:15.
        order(1, 2, "indoor", 48, "2024-01-31 19:40:00", "[{item_id:201,quantidade:2,total:48}]", false);
        order(1, 2, "indoor", 58, "2024-01-31 20:15:09", "[{item_id:202,quantidade:1,total:58}]", false);
        MenuActivity menu = openIndoorMenu();
        pick(menu, R.id.menu_conta);
        Activity bill = launch(waitForStarted());

        assertEquals(OrderHistoryActivity.class, bill.getClass());
        ListView itens = (ListView) bill.findViewById(R.id.conta_itens);
        assertEquals(2, itens.getAdapter().getCount());
        // Each line reads quantity, "x", the item name found by item_id, then the line total.
        assertEquals("2x Bruschetta - R$ 48,00", itens.getAdapter().getItem(0));
        assertEquals("1x Risoto de cogumelos - R$ 58,00", itens.getAdapter().getItem(1));
        assertEquals("Subtotal: R$ 106,00", text(bill, R.id.conta_subtotal));
        assertEquals("Garçom: R$ 10,60", text(bill, R.id.conta_garcom));
        assertEquals("Total: R$ 116,60", text(bill, R.id.conta_total));
        assertEquals("Data: 31/01/2024", text(bill, R.id.conta_data));
        assertEquals("Horário: 20:15 hrs", text(bill, R.id.conta_horario));
    }

    @Test
    public void billSumsOnlyTheUsersOpenIndoorOrdersThereAndChargesTheWaiterWhereDue() throws Exception {
        // Only the first two orders count. The others are take-out, a closed bill, user 2 and
        // restaurant 3. The subtotal takes each order's total (30.5), not its line total (35.5):
        // 30.5 + 20 = 50.50, fee 5.05, total 55.55. The time is from the latest counted order,
        // 22:30:59, cut to 22:30 and not rounded.
        order(1, 2, "indoor", 30.5, "2024-02-01 21:05:00", "[{item_id:201,quantidade:1,total:35.5}]", false); // R$ 5 coupon
        order(1, 2, "indoor", 20, "2024-02-01 22:30:59", "[{item_id:202,quantidade:1,total:20}]", false);
        order(1, 2, "take-out", 100, "2024-02-01 23:00:00", "[{item_id:201,quantidade:1,total:100}]", false);
        order(1, 2, "indoor", 100, "2024-02-01 23:00:00", "[{item_id:201,quantidade:1,total:100}]", true);
        order(2, 2, "indoor", 100, "2024-02-01 23:00:00", "[{item_id:201,quantidade:1,total:100}]", false);
        order(1, 3, "indoor", 9.99, "2024-02-02 08:05:00", "[{item_id:301,quantidade:1,total:9.99}]", false);

        ContaResponse conta = new Gson().fromJson(get("restaurant/2/login/1/contaabertacomitens?service=indoor"), ContaResponse.class);
        assertEquals(2, conta.getListItems().size());
        assertEquals("Risoto de cogumelos", conta.getListItems().get(1).getNome());
        assertEquals("R$ 50,50", conta.getSubtotal("R$"));
        assertEquals("R$ 5,05", conta.getGarcom("R$"));
        assertEquals("R$ 55,55", conta.getTotal("R$"));
        assertEquals("Data: 01/02/2024", conta.getData());
        assertEquals("Horário: 22:30 hrs", conta.getHorario());

        // Asked without service=indoor, restaurant 3's bill has a zero fee, so the total equals
        // the 9.99 order.
        conta = new Gson().fromJson(get("restaurant/3/login/1/contaabertacomitens"), ContaResponse.class);
        assertEquals("R$ 0,00", conta.getGarcom("R$"));
        assertEquals("R$ 9,99", conta.getTotal("R$"));
        assertEquals("Data: 02/02/2024", conta.getData());
        assertEquals("Horário: 08:05 hrs", conta.getHorario());
        // Login 3 has no orders here; the API then answers an error, which get turns into null.
        assertNull(get("restaurant/2/login/3/contaabertacomitens"));
    }

    /** Bistrô Jardim from the menu file, indoor picked on its screen, then its first category's menu. */
    private MenuActivity openIndoorMenu() throws Exception {
        return openMenu(2);
    }

    /**
     * service is the index clicked in the service dialog the restaurant screen shows (1 take-out,
     * 2 indoor). Fragment 1 holds the category grid, and position 0 opens the first category.
     */
    private MenuActivity openMenu(int service) throws Exception {
        RestaurantActivity screen = launch(restaurantScreen(2));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(service);
        ((GridView) screen.getSupportFragmentManager().getFragments().get(1).getView()).performItemClick(null, 0, 0);
        return launch(waitForStarted());
    }

    /** Opens the waiter entry of the action bar and picks one of its submenu items. */
    private static void pick(MenuActivity menu, int id) {
        MenuBuilder bar = actionBar(menu);
        // The waiter entry is taken to be the last action-bar item, and its title is asserted so a
        // reordered menu fails here rather than picking the wrong item.
        MenuItem waiter = bar.getItem(bar.size() - 1);
        assertEquals(app().getString(R.string.chamargarcom), waiter.getTitle());
        // The submenu is opened through its parent first, as a user tap would do, before an item
        // in it is chosen.
        bar.performItemAction(waiter, 0);
        waiter.getSubMenu().performIdentifierAction(id, 0);
    }

    private static MenuBuilder actionBar(MenuActivity menu) {
        // Pending main-looper work is run first, so the toolbar's menu is inflated before it is
        // read.
        idle();
        return (MenuBuilder) ((Toolbar) menu.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    /** Picks the item, and the scanner answers with the text. */
    private static void scan(MenuActivity menu, int id, String text) {
        pick(menu, id);
        // The pick must have started QRCodeScannerActivity for a result; the result is then
        // delivered with the text as EXTRA_TEXT, as the scanner would return it.
        ShadowActivity.IntentForResult scanner = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(QRCodeScannerActivity.class.getName(), scanner.intent.getComponent().getClassName());
        shadowOf(menu).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_TEXT, text));
    }

    private void assertDialog(int title, int message) {
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(title), dialog.getTitle().toString());
        assertEquals(app.getString(message), dialogMessage());
    }

    private static String withoutTime(JsonObject call) {
        call.remove("created_at");
        return call.toString();
    }

    /** An order in the shared orders store's shape. */
    private static void order(int user, int restaurant, String service, double total, String at, String lines, boolean closed) {
        // JsonParser reads this leniently, so the unquoted keys and single-quoted values are
        // accepted.
        JsonObject o = new JsonParser().parse("{userId:" + user + ",restaurantId:" + restaurant + ",service:'" + service
                + "',listItemPedido:" + lines + ",status:{name:'Pedido recebido',color:'blue'}}").getAsJsonObject();
        JsonArray orders = Store.array("orders");
        // The id is the position in the array plus one, so seeded orders are numbered 1, 2, 3 in
        // call order.
        o.addProperty("id", orders.size() + 1);
        o.addProperty("created_at", at);
        o.addProperty("total", total);
        // bill_closed is present only on closed orders; open ones lack the field.
        if (closed) {
            o.addProperty("bill_closed", true);
        }
        orders.add(o);
    }

    /** The body of a GET to the API, or null when it answers an error. */
    private static String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.foodapp.example/v1.3/" + path).openConnection();
        // Any status other than 200 gives null, with no body read.
        if (c.getResponseCode() != 200) {
            return null;
        }
        InputStream in = c.getInputStream();
        // The "\\A" delimiter makes the whole stream one token; an empty body would make next()
        // throw instead of returning "".
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }
}
