/*
 * Places orders in the backend Store's "orders" array and opens the screens, either directly or by
 * tapping a push notification. It then checks rendered text, colours, visibility, started Intents
 * and the last entry in the "ratings" array. Helpers build an order, render a list row, reset the
 * cached server texts and fill a rating form from an orders row. The @After step restores the
 * default locale and clears the "messages" preference. Some tests change both, and both outlive a
 * single test.
 */
package br.onion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Store;
import br.onion.model.Status;
import br.onion.settings.StringValues;

/** My orders, rating an order and my credits through their screens, and the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class MyOrdersRatingCreditsTest extends AppTestSupport {

    /**
     * The default locale at construction, kept so tests that switch it can put it back.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocaleAndServerTexts() throws Exception {
        Locale.setDefault(locale);
        messages(null);
    }

    /**
     * Adds an order to the store in lenient JSON. The service value fills both service and table,
     * the status carries a name and a colour word, and the item list is empty.
     */
    static void order(int id, int user, int restaurant, String service, String created, double total, String status, String color) {
        Store.array("orders").add(new JsonParser().parse("{id:" + id + ",userId:" + user + ",restaurantId:" + restaurant
                + ",service:'" + service + "',table:'" + service + "',created_at:'" + created + "',total:" + total
                + ",status:{name:'" + status + "',color:'" + color + "'},listItemPedido:[]}"));
    }

    /**
     * Binds the row with no recycled view, so each call gives a fresh view for the adapter's
     * current data whether or not the list has laid it out.
     */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** StringValues reads the "messages" preference once per process: dropped so it reads it again. */
    static void messages(String json) throws Exception {
        // commit() writes before returning, so the next getInstance reads the new value; a null
        // json removes the key.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("messages", json).commit();
        // Clears the private static singleton by reflection, which relies on the field being named
        // "instance".
        java.lang.reflect.Field instance = StringValues.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Clicks the rate button of the given row and launches the rating screen it started. Then it
     * sets all four bars to the same value. When nps is given, it clicks the view whose id name is
     * "npsNota" plus nps, looked up through resources; for example "10" finds npsNota10.
     */
    static RatingActivity rate(MyOrdersActivity orders, int position, float bars, String nps) throws Exception {
        ListView list = (ListView) orders.findViewById(R.id.listaPedidos);
        row(list, position).findViewById(R.id.btnAvaliar).performClick();
        RatingActivity rating = launch(shadowOf(orders).getNextStartedActivity());
        for (int id : new int[]{R.id.rating_delivery_time, R.id.rating_price_benefits, R.id.rating_packing, R.id.rating_food}) {
            ((RatingBar) rating.findViewById(id)).setRating(bars);
        }
        if (nps != null) {
            rating.findViewById(rating.getResources().getIdentifier("npsNota" + nps, "id", rating.getPackageName())).performClick();
        }
        return rating;
    }

    /**
     * Ratings are appended, so the newest is the last element.
     */
    static JsonObject lastRating() {
        return Store.array("ratings").get(Store.array("ratings").size() - 1).getAsJsonObject();
    }

    @Test
    public void orderPushOpensMyOrdersWithDialogAndStatusListNewestFirstOrEmptyMessage() throws Exception {
        signedIn(1);
        // Orders 1 and 2 belong to user 1; order 3 belongs to user 2 and must not be listed.
        order(1, 1, 1, "delivery", "2024-01-10 20:15:00", 62.5, "Pedido entregue", "green");
        order(2, 1, 4, "take-out", "2024-02-01 12:30:00", 50000, "Pedido recebido", "blue");
        order(3, 2, 1, "delivery", "2024-03-01 12:00:00", 10, "Pedido recebido", "blue");

        // The tapped push opens my orders and shows a dialog with "titulo" as its title and
        // "long_description" as its message.
        MyOrdersActivity orders = launch(tap(push(1, "type_notification", "status_pedido", "titulo", "Seu pedido saiu",
                "description", "A caminho", "long_description", "Chega em 20 minutos"), MyOrdersActivity.class));
        assertEquals(orders.getString(R.string.navigation_my_orders), orders.getTitle().toString());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Seu pedido saiu", shadowOf(dialog).getTitle().toString());
        assertEquals("Chega em 20 minutos", shadowOf(dialog).getMessage().toString());

        ListView list = (ListView) orders.findViewById(R.id.listaPedidos);
        waitFor(() -> list.getAdapter() != null);
        // Two rows for user 1, newest first: the February take-out order comes before the January
        // delivery.
        assertEquals(2, list.getAdapter().getCount());
        View take = row(list, 0);
        assertEquals("Lomitería Asunción", text(take, R.id.txtRestaurante));
        assertEquals("01/02/2024 12:30", text(take, R.id.txtData));
        // Totals are formatted per order: 50000 here shows as "G$ 50.000" with no decimals, while
        // 62.5 on the delivered row shows as "R$ 62,50".
        assertEquals("G$ 50.000", text(take, R.id.txtTotal));
        assertEquals("Pedido recebido", text(take, R.id.txtStatus));
        // The status colour word picks a fixed shade: blue gives #1E88E5 and green gives #43A047.
        assertEquals(Color.parseColor("#1E88E5"), ((TextView) take.findViewById(R.id.txtStatus)).getCurrentTextColor());
        // Only the delivered order offers a rating.
        assertEquals(View.GONE, take.findViewById(R.id.btnAvaliar).getVisibility());
        View delivered = row(list, 1);
        assertEquals("R$ 62,50", text(delivered, R.id.txtTotal));
        assertEquals(Color.parseColor("#43A047"), ((TextView) delivered.findViewById(R.id.txtStatus)).getCurrentTextColor());
        assertEquals(View.GONE, orders.findViewById(R.id.txtNenhumPedido).getVisibility());

        delivered.findViewById(R.id.btnAvaliar).performClick();
        // The rate button starts the rating screen for a result. The Intent carries the restaurant
        // id, the order id, the restaurant name, and rating params that include delivery_time.
        Intent rating = shadowOf(orders).getNextStartedActivityForResult().intent;
        assertEquals(RatingActivity.class.getName(), rating.getComponent().getClassName());
        assertEquals("1", rating.getStringExtra("restaurant_id"));
        assertEquals("1", rating.getStringExtra("pedido_id"));
        assertEquals("Pizzaria Bella Napoli", rating.getStringExtra("restaurant_name"));
        assertTrue(new JsonParser().parse(rating.getStringExtra("rating_params")).getAsJsonObject().has("delivery_time"));

        // User 3 has no orders, so the empty-list message becomes visible.
        signedIn(3);
        MyOrdersActivity none = Robolectric.buildActivity(MyOrdersActivity.class).setup().get();
        waitFor(() -> none.findViewById(R.id.txtNenhumPedido).getVisibility() == View.VISIBLE);
    }

    @Test
    public void ratingADeliveredOrderIsStoredAndHighNpsOffersMyCredits() throws Exception {
        signedIn(1);
        order(7, 1, 1, "delivery", "2024-01-10 20:15:00", 62.5, "Pedido entregue", "green");
        MyOrdersActivity orders = Robolectric.buildActivity(MyOrdersActivity.class).setup().get();
        ListView list = (ListView) orders.findViewById(R.id.listaPedidos);
        waitFor(() -> list.getAdapter() != null);

        // Every bar is set to 4 and NPS to 10, the top score.
        RatingActivity rating = rate(orders, 0, 4, "10");
        assertEquals(rating.getString(R.string.how_was_your_experience_with) + " Pizzaria Bella Napoli", text(rating.getWindow().getDecorView(), R.id.txt_rating_restaurant));
        ((TextView) rating.findViewById(R.id.editRatingComment)).setText("Muito bom");
        rating.findViewById(R.id.btn_send_rating).performClick();
        // With NPS 10, sending asks whether to recommend. Confirming starts my credits with ORIGEM
        // "default" and closes the rating screen.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && rating.getString(R.string.recommend_message).equals(dialogMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent credits = shadowOf(rating).getNextStartedActivity();
        assertEquals(MyCreditsActivity.class.getName(), credits.getComponent().getClassName());
        assertEquals("default", credits.getStringExtra("ORIGEM"));
        assertTrue(rating.isFinishing());

        // The stored rating carries the order id, the signed-in user's name and delivery_time as
        // the first criterion of a delivery order. It also carries total_rating 4.0 with every bar
        // at 4, and the chosen NPS.
        JsonObject stored = lastRating();
        assertEquals(7, stored.get("pedido_id").getAsInt());
        assertEquals("Maria Silva", stored.get("user_name").getAsString());
        assertEquals("delivery_time", stored.getAsJsonArray("ratings").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(4.0, stored.get("total_rating").getAsDouble(), 0);
        assertEquals(10, stored.get("nps").getAsInt());

        // Any result from the rating screen, here a cancel, makes the list reload, and the rated
        // order no longer offers a rating.
        shadowOf(orders).receiveResult(new Intent(orders, RatingActivity.class), Activity.RESULT_CANCELED, null);
        waitFor(() -> row(list, 0).findViewById(R.id.btnAvaliar).getVisibility() == View.GONE);
    }

    @Test
    public void ratingChecksEachBarAndSendsTakeOutTimeEmptyCommentAndNoNps() throws Exception {
        signedIn(1);
        order(8, 1, 5, "take-out", "2024-01-10 20:15:00", 90000, "Pedido entregue", "green");
        MyOrdersActivity orders = Robolectric.buildActivity(MyOrdersActivity.class).setup().get();
        waitFor(() -> ((ListView) orders.findViewById(R.id.listaPedidos)).getAdapter() != null);
        // All bars start at 0 and only the first is then set to 3. Sending stops with the
        // cost-benefit message, the one for the next unrated bar.
        RatingActivity rating = rate(orders, 0, 0, null);
        ((RatingBar) rating.findViewById(R.id.rating_delivery_time)).setRating(3);
        rating.findViewById(R.id.btn_send_rating).performClick();
        assertEquals(rating.getString(R.string.msg_please_evaluate_cost_benefit), dialogMessage());
        for (int id : new int[]{R.id.rating_price_benefits, R.id.rating_packing, R.id.rating_food}) {
            ((RatingBar) rating.findViewById(id)).setRating(5);
        }

        // With every bar set and no NPS, the rating is sent without a recommend dialog, the screen
        // closes with RESULT_OK, and a thanks toast appears.
        rating.findViewById(R.id.btn_send_rating).performClick();
        waitFor(rating::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(rating).getResultCode());
        assertEquals(rating.getString(R.string.thanks_for_evaluating), ShadowToast.getTextOfLatestToast());
        JsonObject stored = lastRating();
        assertEquals(5, stored.get("restaurant_id").getAsInt());
        // A take-out order's first criterion is takeout_time. A comment never typed is stored as
        // an empty string, and no NPS choice is stored as -1.
        assertEquals("takeout_time", stored.getAsJsonArray("ratings").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals("", stored.get("user_comment").getAsString());
        assertEquals(-1, stored.get("nps").getAsInt());
    }

    /** Opened without the order's rating params and id the rating goes, its first bar as take-out time; without the restaurant it fails with a toast. */
    @Test
    public void ratingWithoutParamsOrOrderIdIsSentAndWithoutRestaurantFails() throws Exception {
        signedIn(1);
        // The first pass has restaurant 5 and the second has none. The toast checked after the
        // loop comes from the second pass, while lastRating still holds the first pass's rating.
        for (String restaurant : new String[]{"5", null}) {
            Intent open = new Intent(app(), RatingActivity.class);
            RatingActivity rating = launch(restaurant == null ? open : open.putExtra("restaurant_id", restaurant));
            for (int id : new int[]{R.id.rating_delivery_time, R.id.rating_price_benefits, R.id.rating_packing, R.id.rating_food}) {
                ((RatingBar) rating.findViewById(id)).setRating(4);
            }
            rating.findViewById(R.id.btn_send_rating).performClick();
            waitFor(rating::isFinishing);
            assertEquals(restaurant != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, shadowOf(rating).getResultCode());
        }
        assertEquals(app().getString(R.string.msg_oops_problem_try_later), ShadowToast.getTextOfLatestToast());
        JsonObject stored = lastRating();
        assertEquals(5, stored.get("restaurant_id").getAsInt());
        // Without a pedido_id extra the stored order id is 0.
        assertEquals(0, stored.get("pedido_id").getAsInt());
        assertEquals("takeout_time", stored.getAsJsonArray("ratings").get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void couponPushOpensMyCreditsWithCouponsAndCodeAndNoCreditsGiveSharePanelWithLink() throws Exception {
        // The pt-BR locale plus the settings' messages make the credits screen use the server's
        // Portuguese texts.
        Locale.setDefault(new Locale("pt", "BR"));
        messages(Store.object("settings").get("messages").toString());
        signedIn(1);
        MyCreditsActivity credits = launch(tap(push(1, "type_notification", "novocupomindicacao", "titulo", "Novo cupom",
                "description", "Você ganhou"), MyCreditsActivity.class));
        TextView code = (TextView) credits.findViewById(R.id.txtYourCode);
        RecyclerView list = (RecyclerView) credits.findViewById(R.id.rcListaCreditos);
        waitFor(() -> code.length() > 0 && list.getAdapter() != null);
        // User 1 has referral code MARIA1 and two coupons.
        assertEquals("MARIA1", code.getText().toString());
        assertEquals("Indique o app para seus amigos e ganhe créditos!", text(credits.getWindow().getDecorView(), R.id.txtDescriptionBox1));
        assertEquals(2, list.getAdapter().getItemCount());
        // Binds the first coupon through the adapter with view type 0, not through layout. The
        // value shows as a percentage, and the expiry shows as dd/MM/yyyy after "Expira em: ".
        RecyclerView.ViewHolder coupon = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(coupon, 0);
        assertEquals("BEMVINDO10", text(coupon.itemView, R.id.txtCodigoCupom));
        assertEquals("10%", text(coupon.itemView, R.id.txtValorCupom));
        assertEquals("Expira em: 31/12/2030", text(coupon.itemView, R.id.txtValidadeCupom));

        // User 2 has no credits, yet the share panel shows and the no-credits message stays
        // hidden.
        signedIn(2);
        MyCreditsActivity share = Robolectric.buildActivity(MyCreditsActivity.class).setup().get();
        waitFor(() -> share.findViewById(R.id.btnShare).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, share.findViewById(R.id.btnGeneric).getVisibility());
        assertEquals(View.GONE, share.findViewById(R.id.txtNenhumCredito).getVisibility());
        assertEquals(share.getString(R.string.box_button_indicate), text(share.getWindow().getDecorView(), R.id.tvShare));
        share.findViewById(R.id.btnShare).performClick();
        // Sharing starts a chooser. The text of the wrapped Intent names the user's code and ends
        // with the referral link carrying msg_id and user_code.
        String sent = waitForStarted().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(sent, sent.contains("código JOAO2 ") && sent.endsWith("indicacao?msg_id=v1&user_code=JOAO2"));
    }

    @Test
    public void serverTextsGroupByTargetFallBackToResourcesAndStatusColoursMap() throws Exception {
        messages("[{target:'texto_indicacao1',lang:'pt',message:'A'},{target:'texto_indicacao2',lang:'pt',message:'B'},"
                + "{target:'texto_indicacao1',lang:'en',message:'C'}]");
        Locale.setDefault(new Locale("pt"));
        // Target 1 has entries in both pt and en. Under pt it yields null, while under English it
        // yields "C"; target 2's pt entry answers under pt.
        assertNull(StringValues.getInstance(app()).getString("texto_indicacao1"));
        assertEquals("B", StringValues.getInstance(app()).getString("texto_indicacao2"));
        Locale.setDefault(Locale.ENGLISH);
        assertEquals("C", StringValues.getInstance(app()).getString("texto_indicacao1"));

        signedIn(2);
        MyCreditsActivity credits = Robolectric.buildActivity(MyCreditsActivity.class).setup().get();
        // Box 1 takes the English server text. Box 2, with no English entry, falls back to the
        // resource string with "20%" filled in twice.
        assertEquals("C", text(credits.getWindow().getDecorView(), R.id.txtDescriptionBox1));
        assertEquals(String.format(credits.getString(R.string.texto_indicacao2), "20%", "20%"), text(credits.getWindow().getDecorView(), R.id.txtDescriptionBox2));

        // Colour words match regardless of case ("Blue", "RED"), and "purple" gives the same shade
        // as yellow.
        String[][] colours = {{"Blue", "#1E88E5"}, {"yellow", "#F9A825"}, {"RED", "#E53935"}, {"lightblue", "#4FC3F7"},
                {"green", "#43A047"}, {"grey", "#9E9E9E"}, {"purple", "#F9A825"}};
        for (String[] c : colours) {
            assertEquals(c[0], Color.parseColor(c[1]), new Status("x", c[0]).getColor(app()));
        }
    }
}
