/*
 * Exercises the restaurant list, the restaurant screen and its tabs, the featured and comment
 * adapters, deep links and the ordering and waiter flags against the test backend. Before each
 * test the user is logged in with one default address on Avenida Paulista and location is granted,
 * so distances and service areas are measured from that point. Screens are started with
 * Robolectric, and each next activity is taken from waitForStarted and, when needed, opened with
 * launch from AppTestSupport. Restaurant data comes from the backend, from Store rows added in a
 * test, or from the RestaurantDAO table.
 */
package br.onion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.location.GeofencingApi;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Store;
import br.onion.cardapio.MenuActivity;
import br.onion.data.RestaurantDAO;
import br.onion.manager.UserLogin;
import br.onion.model.Address;
import br.onion.model.Destaque;
import br.onion.model.Restaurant;
import br.onion.model.RestaurantUserRating;

/** Restaurant list, restaurant screen and deep link through the app's screens against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class RestaurantJobsTest extends AppTestSupport {

    /**
     * JUnit creates a new test instance for each test, so this is read once per test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void loggedInOnAvenidaPaulista() {
        UserLogin.getInstance().setLogged(app, true);
        // The address coordinates are what the distances and the served-area checks below are
        // measured from.
        UserLogin.getInstance().setUserAddresses(Arrays.asList(new Gson().fromJson(
                "{cep:'01310-100',full_address:'Avenida Paulista, 1000',is_default:true,latitude:-23.5649,longitude:-46.6519}",
                Address.class)), app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void listShowsNearestFirstStoresThemAndTapOpensRestaurant() throws Exception {
        RestaurantDAO dao = new RestaurantDAO(app);
        dao.open();
        // A restaurant stored earlier that the server's list does not contain; after loading, the
        // table must hold only the three listed restaurants and id 5 must be gone.
        dao.createRestaurant(new Restaurant(5L, "Antigo", "", "", "-25.28", "-57.63", "", "", "", "", "", "", 0, false, 100, true));
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        final ListView list = (ListView) first.findViewById(R.id.listRestaurants);
        waitFor(() -> list.getAdapter() != null);

        // Three rows, nearest first, in the order of the names below.
        assertEquals(3, list.getAdapter().getCount());
        String[] names = {"Pizzaria Bella Napoli", "Bistrô Jardim", "Café Central"};
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], ListRestaurantFragment.listRestaurant.get(i).getName());
        }
        View row = list.getAdapter().getView(0, null, list);
        // The distance is shown in km with one decimal.
        assertEquals("0.6km", text(row, R.id.restaurant_list_distance));
        // Tags join the delivery fee, promotion and rating with " · "; a free delivery shows as
        // "Entrega grátis".
        assertEquals("Entrega R$ 5,00 · Promoção · ★ 3.8", text(row, R.id.restaurant_list_tags));
        assertEquals("Entrega grátis · ★ 5.0", ((TextView) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.restaurant_list_tags)).getText().toString());
        assertEquals(3, dao.getAllRestaurants().size());
        assertNull(dao.searchRestaurantById(5L));
        // Loading the list also registers a fence for each listed restaurant.
        waitFor(() -> GeofencingApi.getRegisteredGeofences().keySet().containsAll(Arrays.asList("1", "2", "3")));

        // Tapping a row stores the restaurant id in UserLogin and loads the menu JSON into
        // RestaurantActivity.restaurantJson before the screen starts.
        list.performItemClick(row, 0, 0);
        Intent next = waitForStarted();
        assertEquals(RestaurantActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("restaurant_id"));
        assertEquals("Pizzaria Bella Napoli", next.getStringExtra("restaurant_name"));
        assertTrue(next.getBooleanExtra("isAcceptingOrder", false));
        assertEquals("1", UserLogin.getInstance().getRestaurantID(app));
        assertTrue(RestaurantActivity.restaurantJson.contains("Pizza Margherita"));
        dao.close();
    }

    @Test
    public void noAddressShowsMessageAndWayToAddOne() throws Exception {
        // With no saved address the header asks for one, and tapping it opens the address form.
        UserLogin.getInstance().setUserAddresses(null, app);
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        assertEquals(first.getString(R.string.addNewAddress), text(first, R.id.txtAddressTitle));
        first.findViewById(R.id.layoutTrocar).performClick();
        assertEquals(CadastroEnderecoActivity.class.getName(), waitForStarted().getComponent().getClassName());
    }

    @Test
    public void restaurantScreenFromPushShowsTabsSetsServiceAndOpensCategory() throws Exception {
        // The coupon extras show a dialog whose message is CUPOM_MSG followed directly by
        // CUPOM_LONG_MSG, with no separator.
        RestaurantActivity screen = openFromPush(1, "Cupom primeiro pedido");

        assertEquals("1", UserLogin.getInstance().getRestaurantID(app));
        assertEquals(Long.valueOf(1), UserLogin.getInstance().getRestaurantCardapio().getId());
        ShadowAlertDialog coupon = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("10% off" + "no primeiro pedido", coupon.getMessage().toString());
        // The first dialog shown asks for the service kind; its second item selects take-out.
        ShadowAlertDialog service = shadowOf((android.app.AlertDialog) ShadowDialog.getShownDialogs().get(0));
        assertEquals(2, service.getItems().length);
        service.clickOnItem(1);
        assertEquals("take-out", UserLogin.getInstance().getCurrentServiceKind());

        // Fragment 0 is the featured list and fragment 1 is the category grid.
        RecyclerView featured = (RecyclerView) screen.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals(2, featured.getAdapter().getItemCount());
        // Payment methods are joined with commas and "e" and end with a period.
        assertEquals("Dinheiro, Cartão de crédito e Cartão de débito.", text(screen, R.id.formaPgtoTextView));

        // Menu order: Sobremesas (off), Pizzas, Bebidas; tiles put Pizzas first and Sobremesas last.
        GridView grid = (GridView) screen.getSupportFragmentManager().getFragments().get(1).getView();
        assertEquals(3, grid.getAdapter().getCount());
        // Grid position 2 is Sobremesas, which is menu index 0 and switched off; position 0 is
        // Pizzas, menu index 1 and available.
        grid.performItemClick(null, 2, 2);
        Intent menu = waitForStarted();
        assertEquals(0, menu.getIntExtra("br.onion.message.poscategory", -1));
        assertFalse(menu.getBooleanExtra("isCategoryAvailable", true));
        grid.performItemClick(null, 0, 0);
        menu = waitForStarted();
        assertEquals(1, menu.getIntExtra("br.onion.message.poscategory", -1));
        assertTrue(menu.getBooleanExtra("isCategoryAvailable", false));
        // The menu pager opens on the page given by poscategory.
        MenuActivity menuActivity = launch(menu);
        assertEquals(1, ((android.support.v4.view.ViewPager) menuActivity.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void ratingsTabShowsStoredAveragesAsStarBandsAndPublicComments() throws Exception {
        // One rating for restaurant 3 with four criteria; the averages shown come from these
        // values.
        Store.array("ratings").add(new JsonParser().parse("{id:9,restaurant_id:3,user_name:'Ana',created_at:'2017-05-03 10:00:00',"
                + "total_rating:3,user_comment:'Bom',restaurant_comment:'',private_comment:false,ratings:[{name:'delivery_time',value:4.9},"
                + "{name:'food',value:4.5},{name:'packing',value:2.5},{name:'price_benefits',value:0.1}]}"));
        RestaurantActivity screen = openFromPush(3, null);
        final TextView food = (TextView) screen.findViewById(R.id.comidaTextView);
        waitFor(() -> food.getText().length() > 0);

        // The average is shown with a comma as the decimal mark.
        assertEquals("4,5", food.getText().toString());
        // For restaurant 3 the service kind ends up as indoor.
        assertEquals("indoor", UserLogin.getInstance().getCurrentServiceKind());
        assertEquals("Dinheiro.", text(screen, R.id.formaPgtoTextView));
        // Star bands: 4.9 gives five full, 4.5 four full and one half, 2.5 two full, one half and
        // two empty, and 0.1 all empty.
        assertStars(screen, "TempoEntrega", R.drawable.ic_star_full, R.drawable.ic_star_full, R.drawable.ic_star_full, R.drawable.ic_star_full, R.drawable.ic_star_full);
        assertStars(screen, "Comida", R.drawable.ic_star_full, R.drawable.ic_star_full, R.drawable.ic_star_full, R.drawable.ic_star_full, R.drawable.ic_star_half);
        assertStars(screen, "Embalagem", R.drawable.ic_star_full, R.drawable.ic_star_full, R.drawable.ic_star_half, R.drawable.ic_star_empty, R.drawable.ic_star_empty);
        assertStars(screen, "CustoBeneficio", R.drawable.ic_star_empty, R.drawable.ic_star_empty, R.drawable.ic_star_empty, R.drawable.ic_star_empty, R.drawable.ic_star_empty);
        // Only this one rating is listed in the comments.
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.list_comments)).getAdapter().getItemCount());
    }

    @Test
    public void recycledRowsShowTheBannerPictureAndTheirOwnComment() {
        // Sets restaurant 1 as the current restaurant the adapters work with.
        chooseRestaurant(1);
        FrameLayout parent = new FrameLayout(app);
        FeaturedItemAdapter featured = new FeaturedItemAdapter(Arrays.asList(new Gson().fromJson("[{item_id:101,"
                + "item:{id:101,name:'Pizza',smalldescription:'',price:42.9,img:'0'}},{item_id:0,featured_image:{img:'b.png',"
                + "title:'Terça',description:'Segunda pizza pela metade'}}]", Destaque[].class)), app);
        // One holder is bound to an item and then to a banner, as a recycled row would be; after
        // the second bind the picture and the illustrative text must be visible.
        FeaturedItemAdapter.ItemViewHolder card = featured.onCreateViewHolder(parent, 0);
        featured.onBindViewHolder(card, 0);
        featured.onBindViewHolder(card, 1);
        for (int id : new int[] {R.id.card_featured_image, R.id.txt_ilustrative}) {
            assertEquals(View.VISIBLE, card.itemView.findViewById(id).getVisibility());
        }

        // A 120-character comment; after the holder is rebound, a tap must show the second row's
        // own short comment.
        String longComment = new String(new char[120]).replace('\0', 'a');
        CommentAdapter comments = new CommentAdapter(Arrays.asList(new Gson().fromJson("[{user_name:'Ana',user_comment:'"
                + longComment + "',restaurant_comment:'Obrigado'},{user_name:'Bia',user_comment:'Bom',restaurant_comment:''}]",
                RestaurantUserRating[].class)), app);
        CommentAdapter.ItemViewHolder row = comments.onCreateViewHolder(parent, 0);
        comments.onBindViewHolder(row, 0);
        comments.onBindViewHolder(row, 1);
        row.itemView.findViewById(R.id.tv_comentario_usuario).performClick();
        assertEquals("Bom", text(row.itemView, R.id.tv_comentario_usuario));
    }

    @Test
    public void deepLinkOpensRestaurantOrReportsOneThatDoesNotServeOrKeepsLinkUntilLogin() throws Exception {
        // A logged-in user with a restaurante parameter is sent straight to that restaurant.
        Robolectric.buildActivity(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://foodapp.example/?restaurante=2"))).setup();
        Intent next = waitForStarted();
        assertEquals(RestaurantActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra("restaurant_id"));
        assertEquals("Cartão de crédito e Vale-refeição.", text(launch(next), R.id.formaPgtoTextView));

        // Asunción is not served from São Paulo.
        Robolectric.buildActivity(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://foodapp.example/?restaurante=4"))).setup();
        assertEquals(BeginActivity.class.getName(), waitForStarted().getComponent().getClassName());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.getString(R.string.deeplink_error_message_not_meet)));

        // When logged out, the link is kept in UserLogin to be used after login.
        UserLogin.getInstance().setLogged(app, false);
        Robolectric.buildActivity(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://foodapp.example/?restaurante=2"))).setup();
        assertEquals(BeginActivity.class.getName(), waitForStarted().getComponent().getClassName());
        assertEquals("http://foodapp.example/?restaurante=2", UserLogin.getInstance().getDeeplinkUrl(app));
    }

    @Test
    public void orderingAndWaiterFollowPerfilFeatures() {
        // Pairs of [can order, can call waiter] for restaurants 1 to 5; restaurant 3 only allows
        // the waiter, and restaurant 5 allows neither.
        boolean[][] expected = {{true, true}, {true, true}, {false, true}, {true, true}, {false, false}};
        for (int id = 1; id <= 5; id++) {
            Restaurant restaurant = restaurant(id);
            assertEquals("pedido " + id, expected[id - 1][0], restaurant.podeFazerPedido());
            assertEquals("garçom " + id, expected[id - 1][1], restaurant.podeChamarGarcom());
        }
    }

    /** Opens the restaurant screen as the push starter does, with the menu file the server serves. */
    private RestaurantActivity openFromPush(int id, String cupom) throws Exception {
        // restaurantScreen builds the intent the push starter would send; coupon extras are added
        // only when a coupon name is given.
        Intent intent = restaurantScreen(id);
        if (cupom != null) {
            intent.putExtra("CUPOM", cupom).putExtra("CUPOM_TITLE", "Cupom").putExtra("CUPOM_MSG", "10% off").putExtra("CUPOM_LONG_MSG", "no primeiro pedido");
        }
        return launch(intent);
    }

    /**
     * Star views are looked up by the name star1 to star5 plus the section and compared by the
     * resource id of their drawable.
     */
    private static void assertStars(RestaurantActivity screen, String section, int... drawables) {
        for (int i = 0; i < 5; i++) {
            ImageView star = (ImageView) screen.findViewById(screen.getResources().getIdentifier("star" + (i + 1) + section, "id", screen.getPackageName()));
            assertEquals(section + (i + 1), drawables[i], shadowOf(star.getDrawable()).getCreatedFromResId());
        }
    }
}
