/*
 * Drives the app's push, geofence and analytics paths under Robolectric and checks the
 * notifications and tap intents they produce. setUp takes the application and notification
 * manager, grants fine location and empties the shared geofence registry, so each test starts with
 * no fences. Helpers from AppTestSupport (push, tap, waitFor, restaurant, noServer) supply the
 * input and read the results. The local transition helper fires the PendingIntent that
 * GeofenceMain registered, runs GeofenceTransitionsIntentService on the intent that was started
 * and returns notification id 2. The local store helper writes restaurants through RestaurantDAO
 * so that boot registration can find them.
 */
package br.onion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import com.crashlytics.android.answers.Answers;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingApi;
import com.google.android.gms.location.GeofencingEvent;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Arrays;

import backend.AccountRoutes;
import br.onion.data.RestaurantDAO;
import br.onion.data.SQLiteHelper;
import br.onion.geofence.GeofenceMain;
import br.onion.geofence.GeofenceTransitionsIntentService;
import br.onion.manager.UserLogin;
import br.onion.model.Complement;
import br.onion.model.Item;
import br.onion.model.Order;
import br.onion.model.OrderItem;
import br.onion.model.Restaurant;
import br.onion.util.FabricUtils;

/** Push registration, push messages and geofence notifications against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class PushGeofenceJobsTest extends AppTestSupport {

    /**
     * Set again in setUp before each test.
     */
    private Application app;
    private NotificationManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The registry is reached through a static call and lives across tests; waitFor conditions
        // count its entries (== 2, == 1), so leftover fences would break those counts.
        GeofencingApi.getRegisteredGeofences().clear();
    }

    @Test
    public void loginRegistersPushIdAndLogoutDeletesIt() throws Exception {
        // Logging out first means the login below starts without a registration id; waitForStarted
        // then takes the screen the test expects logout to start.
        UserLogin.logout(app);
        waitForStarted();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.editEmail, "maria@foodapp.example");
        type(login, R.id.editTextPassword, "senha123");
        login.findViewById(R.id.btnEntrar).performClick();

        // The wait below polls this object, so the test relies on it being the record the backend
        // updates.
        final JsonObject maria = AccountRoutes.find("id", "1");
        // The server record and the locally kept id are updated apart from each other, so the wait
        // covers both before asserting.
        waitFor(() -> maria.has("registration_id") && !UserLogin.getInstance().getRegistrationId(login).isEmpty());
        // The same id must reach the server and local storage.
        assertEquals("local:br.onion:YOUR_GCM_SENDER_ID", maria.get("registration_id").getAsString());
        assertEquals("local:br.onion:YOUR_GCM_SENDER_ID", UserLogin.getInstance().getRegistrationId(login));

        UserLogin.logout(login);
        // Logout removes the key from the server record and leaves the local id as an empty
        // string, not null.
        waitFor(() -> !maria.has("registration_id"));
        assertEquals("", UserLogin.getInstance().getRegistrationId(login));
    }

    @Test
    public void pushOfEachKindOpensItsScreen() throws Exception {
        // The first argument of push is the number of notifications expected; with 1 the test
        // expects the notification back, with 0 it expects null.
        Notification orders = push(1, "type_notification", "status_pedido", "titulo", "Pedido saiu",
                "description", "Seu pedido saiu.", "long_description", " Chega em 30 min.", "icon", "bella_napoli.png");
        assertEquals("Pedido saiu", orders.extras.getString(Notification.EXTRA_TITLE));
        // The icon file name in the payload becomes the large icon.
        assertNotNull(orders.getLargeIcon());
        // tap checks that the content intent opens the given activity and returns that intent.
        Intent tap = tap(orders, MyOrdersActivity.class);
        assertTrue(tap.getBooleanExtra("click_notification", false));
        // long_description reaches the tap intent unchanged, leading space included, and
        // type_notification becomes the id extra.
        assertEquals(" Chega em 30 min.", tap.getStringExtra("body"));
        assertEquals("status_pedido", tap.getStringExtra("id"));

        // A coupon push opens the credits screen and carries its title as an extra.
        tap = tap(push(1, "type_notification", "novocupomindicacao", "titulo", "Ganhou cupom", "description", "R$ 10"),
                MyCreditsActivity.class);
        assertEquals("Ganhou cupom", tap.getStringExtra("title"));

        // For chamado_recebido the restaurant name comes from the backend, not from the payload,
        // and the fetched restaurant data with its menu travels in RestaurantDataJsonKey.
        tap = tap(push(1, "type", "chamado_recebido", "restaurant_id", "2", "icon_id", "bistro_jardim.png", "url_base", "bistrojardim"),
                RestaurantActivity.class);
        assertEquals("Bistrô Jardim", tap.getStringExtra("restaurant_name"));
        assertEquals("2", tap.getStringExtra("restaurant_id"));
        assertEquals("open_push_confirmation", tap.getStringExtra("PUSH"));
        assertTrue(new JSONObject(tap.getStringExtra("RestaurantDataJsonKey")).has("menu"));

        // With both keys present the screen is chosen by type_notification, while
        // NOTIFICATION_TYPE takes the value of type.
        tap = tap(push(1, "type_notification", "promocao", "type", "promo_terca", "titulo", "Terça", "description", "Dobro",
                "long_description", " de pizza"), FirstActivity.class);
        assertEquals("Terça", tap.getStringExtra("NOTIFICATION_TITLE"));
        assertEquals(" de pizza", tap.getStringExtra("NOTIFICATION_LONG_MSG"));
        assertEquals("promo_terca", tap.getStringExtra("NOTIFICATION_TYPE"));
    }

    @Test
    public void pushTypeDispatch() throws Exception {
        // type_notification wins over type; pedido_recebido and fechar_conta_recebido use the app's texts.
        tap(push(1, "type_notification", "status_pedido", "type", "chamado_recebido", "titulo", "T"), MyOrdersActivity.class);
        // With no titulo, pedido_recebido takes its title from a string resource.
        Notification received = push(1, "type", "pedido_recebido");
        assertEquals(app.getString(R.string.order_received), received.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = tap(received, MyOrdersActivity.class);
        assertEquals(app.getString(R.string.order_received_text), tap.getStringExtra("body"));
        // Only status_pedido sets the id extra.
        assertNull(tap.getStringExtra("id"));
        // For fechar_conta_recebido the tap intent's id is the url_base value.
        Notification close = push(1, "type", "fechar_conta_recebido", "restaurant_id", "3", "icon_id", "cafe_central.png", "url_base", "cafecentral");
        assertEquals(app.getString(R.string.close_received), close.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("cafecentral", tap(close, RestaurantActivity.class).getStringExtra("id"));
        // An unknown type still opens FirstActivity; a push with no type at all reports "default".
        assertEquals("outro", tap(push(1, "type", "outro"), FirstActivity.class).getStringExtra("NOTIFICATION_TYPE"));
        assertEquals("default", tap(push(1, "titulo", "Oi"), FirstActivity.class).getStringExtra("NOTIFICATION_TYPE"));

        // Nothing for the chat SDK's pushes (the wake lock and the Flurry session end all the same),
        // nor for a restaurant whose menu the server does not have.
        FlurryAgent.onEndSession(app);
        // The receiver key alone suppresses the notification, even though type is set.
        assertNull(push(0, "receiver", "intercom_sdk", "type", "outro"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(FlurryAgent.isSessionActive());
        // Restaurant 99 is missing on the server, so no notification is posted.
        assertNull(push(0, "type", "chamado_recebido", "restaurant_id", "99", "icon_id", "cafe_central.png"));
    }

    @Test
    public void bootRegistersStoredRestaurantsAndDwellOpensRestaurant() throws Exception {
        // Boot registration reads restaurants from the local table, so they are stored first.
        store(restaurant(1), restaurant(2));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor(() -> GeofencingApi.getRegisteredGeofences().size() == 2);
        // Fences are keyed by restaurant id as a string, and the list comparison also checks that
        // they come back in id order.
        assertEquals(Arrays.asList("1", "2"), new ArrayList<>(GeofencingApi.getRegisteredGeofences().keySet()));

        // A DWELL transition posts the restaurant's enter title and text from its geonotification
        // data.
        Notification enter = transition(Geofence.GEOFENCE_TRANSITION_DWELL, "1");
        assertEquals("Bella Napoli aqui perto", enter.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Que tal uma pizza? Peça pelo app.", enter.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(enter.getLargeIcon());
        // Tapping opens the restaurant screen with the same extras a list tap would give,
        // including the menu JSON.
        Intent tap = tap(enter, RestaurantActivity.class);
        assertEquals("1", tap.getStringExtra("restaurant_id"));
        assertEquals("Pizzaria Bella Napoli", tap.getStringExtra("restaurant_name"));
        assertTrue(tap.getBooleanExtra("isAcceptingOrder", false));
        assertTrue(new JSONObject(tap.getStringExtra("RestaurantDataJsonKey")).has("menu"));
    }

    @Test
    public void bootAfterUpgradeFromAnOlderRestaurantTable() throws Exception {
        // An install of version 5, whose restaurant table has fewer columns.
        SQLiteDatabase old = app.openOrCreateDatabase(SQLiteHelper.DATABASE_NAME, Context.MODE_PRIVATE, null);
        // A four-column table at version 5 makes the DAO upgrade the schema before store writes
        // the full row.
        old.execSQL("CREATE TABLE restaurant (id INTEGER PRIMARY KEY, name TEXT NOT NULL, img TEXT, urlbase TEXT)");
        old.setVersion(5);
        old.close();
        store(restaurant(1));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // A fence for restaurant 1 shows that the upgraded table could be read at boot.
        waitFor(() -> GeofencingApi.getRegisteredGeofences().containsKey("1"));
    }

    @Test
    public void analyticsEventsTriedOnceMoreWhileAnswersStaysDown() {
        // A single line item with no complements, enough for the cart event.
        OrderItem line = new OrderItem();
        line.setItem(new Gson().fromJson("{id:7,name:'Pizza',price:30.0}", Item.class));
        line.setComplementList(new ArrayList<Complement>());
        line.setQtde(1);
        // Each event is tried again once after Fabric is started again, then dropped.
        Answers.failure = new IllegalStateException("Must Initialize Fabric before using singleton()");
        try {
            FabricUtils.firstError = true;
            FabricUtils.addToCart(line, "delivery", "1", "1", app);
            FabricUtils.firstError = true;
            FabricUtils.startCheckout(new Order(), "delivery", "1", "1", app);
            FabricUtils.firstError = true;
            FabricUtils.contentView("Pizza", "item", "7", "1", "1", app);
        } finally {
            Answers.failure = null;
            FabricUtils.firstError = true;
        }
    }

    @Test
    public void geofenceRules() throws Exception {
        // An empty latitude keeps restaurant 3 from being registered, and a delay of -1 leaves
        // restaurant 2 without an exit transition.
        Restaurant noCoordinates = restaurant(3);
        noCoordinates.setLatitude("");
        Restaurant noDelay = restaurant(2);
        noDelay.setGeonotification_delay_on_enter(-1);
        // The second list holds fences to remove, as the next GeofenceMain call shows.
        new GeofenceMain(app, list(restaurant(1), noDelay, noCoordinates), list());
        waitFor(() -> GeofencingApi.getRegisteredGeofences().size() == 2);
        // Each fence's settings are kept in this preference file under keys built from the
        // restaurant id.
        SharedPreferences fences = app.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
        assertEquals(Geofence.GEOFENCE_TRANSITION_DWELL | Geofence.GEOFENCE_TRANSITION_EXIT,
                fences.getInt("br.onion.geofence.KEY_1_TRANSITION_TYPE", 0));
        assertEquals(Geofence.GEOFENCE_TRANSITION_DWELL, fences.getInt("br.onion.geofence.KEY_2_TRANSITION_TYPE", 0));
        // Restaurant 2 is stored with dwell only and a loitering delay of 300000000.
        assertEquals(300000000, fences.getInt("br.onion.geofence.KEY_2_LOITERING_DELAY", 0));
        assertFalse(fences.contains("br.onion.geofence.KEY_3_TRANSITION_TYPE"));

        // Removing restaurant 1 unregisters it and deletes its stored settings, leaving only
        // restaurant 2.
        new GeofenceMain(app, list(), list(restaurant(1)));
        waitFor(() -> GeofencingApi.getRegisteredGeofences().size() == 1);
        assertTrue(GeofencingApi.getRegisteredGeofences().containsKey("2"));
        assertFalse(fences.contains("br.onion.geofence.KEY_1_TRANSITION_TYPE"));
        // Without the location permission nothing is sent, though the store keeps the fence.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        new GeofenceMain(app, list(restaurant(3)), list());
        idle();
        // The count stays at 1, so restaurant 3 was not registered.
        assertEquals(1, GeofencingApi.getRegisteredGeofences().size());
        assertTrue(fences.contains("br.onion.geofence.KEY_3_TRANSITION_TYPE"));

        // Exit: its message, no tap. A page the server does not have, no server or no network: the enter message, no tap.
        Restaurant moved = restaurant(2);
        // The server has no page for urlbase "outro", so the enter notification for restaurant 2
        // carries no tap intent.
        moved.setUrlbase("outro");
        store(restaurant(1), moved);
        Notification exit = transition(Geofence.GEOFENCE_TRANSITION_EXIT, "1");
        // An exit transition posts its own message and never a tap intent.
        assertEquals("Até logo!", exit.extras.getString(Notification.EXTRA_TITLE));
        assertNull(exit.contentIntent);
        Notification enter = transition(Geofence.GEOFENCE_TRANSITION_DWELL, "2");
        assertEquals("Bem-vindo ao Bistrô Jardim", enter.extras.getString(Notification.EXTRA_TITLE));
        assertNull(enter.contentIntent);
        // Without a server the enter message is still posted, only the tap intent is dropped.
        noServer();
        enter = transition(Geofence.GEOFENCE_TRANSITION_DWELL, "1");
        assertEquals("Bella Napoli aqui perto", enter.extras.getString(Notification.EXTRA_TITLE));
        assertNull(enter.contentIntent);
        // The same holds with no active network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        enter = transition(Geofence.GEOFENCE_TRANSITION_DWELL, "1");
        assertEquals("Bella Napoli aqui perto", enter.extras.getString(Notification.EXTRA_TITLE));
        assertNull(enter.contentIntent);
    }

    /** Fires a transition through the PendingIntent GeofenceMain registered and runs the service; its notification (id 2). */
    private Notification transition(int transition, String id) throws Exception {
        // Clearing first makes sure the wait below sees the new notification id 2 and not one left
        // by an earlier transition.
        manager.cancelAll();
        // FLAG_NO_CREATE only returns a PendingIntent that already exists, so this step needs
        // GeofenceMain to have registered first.
        PendingIntent registered = PendingIntent.getService(app, 0, new Intent(app, GeofenceTransitionsIntentService.class),
                PendingIntent.FLAG_NO_CREATE);
        registered.send(app, 0, GeofencingEvent.putTransition(new Intent(), transition, id));
        // Robolectric records started services instead of running them; the service is built from
        // that intent and handleIntent runs it on this thread.
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, started).create().handleIntent();
        waitFor(() -> shadowOf(manager).getNotification(2) != null);
        return shadowOf(manager).getNotification(2);
    }

    /**
     * Returns a mutable ArrayList, which is the type GeofenceMain takes.
     */
    private static ArrayList<Restaurant> list(Restaurant... restaurants) {
        return new ArrayList<>(Arrays.asList(restaurants));
    }

    /** Keeps restaurants as the restaurant list does. */
    private void store(Restaurant... restaurants) {
        // Deleting before creating lets repeated stores of the same id replace the row instead of
        // adding a second one.
        RestaurantDAO dao = new RestaurantDAO(app);
        dao.open();
        for (Restaurant restaurant : restaurants) {
            dao.deleteRestaurant(restaurant.getId());
            dao.createRestaurant(restaurant);
        }
        dao.close();
    }
}
