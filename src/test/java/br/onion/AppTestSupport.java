package br.onion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.AccountRoutes;
import backend.AddressRoutes;
import backend.BackendServer;
import backend.RestaurantRoutes;
import backend.Store;
import br.onion.gcm.GcmIntentService;
import br.onion.manager.UserLogin;
import br.onion.model.Restaurant;
import br.onion.model.User;

/** Base of the app's Robolectric tests: the replacement backend on a free port as the JVM's proxy. */
public abstract class AppTestSupport {

    protected static BackendServer server;

    @Before
    public void startBackend() throws Exception {
        if (server == null) {
            server = new BackendServer();
            server.start();
        }
        server.useAsProxy();
        Store.reset();
    }

    /** Runs the main looper (and its clock) until the condition holds; Volley answers on other threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /** Waits for the next activity the app starts and returns its intent. */
    public static Intent waitForStarted() throws Exception {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Creates, starts and resumes the activity an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) throws Exception {
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs what is due on the main looper now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The dialog on top (not a progress dialog), once it shows. */
    public static AlertDialog shownDialog() throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The message of the latest alert dialog. */
    public static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Sends a push as the platform does and runs the service it starts; the notification it posts (id 1), if any. */
    public static Notification push(int expected, String... data) throws Exception {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("br.onion");
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        app().sendBroadcast(intent);
        idle();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
        if (expected == 0) {
            Thread.sleep(500);
            idle();
            return shadowOf(manager).getNotification(1);
        }
        waitFor(() -> shadowOf(manager).getNotification(1) != null);
        return shadowOf(manager).getNotification(1);
    }

    /** The intent a notification's tap starts, checked to open the given screen. */
    public static Intent tap(Notification notification, Class<?> screen) {
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The state a login leaves for a user of the server: session flags, stored user and addresses. */
    public static User signedIn(int id) {
        User user = new Gson().fromJson(AccountRoutes.view(AccountRoutes.find("id", "" + id)), User.class);
        UserLogin.getInstance().setLogoutClicked(false);
        UserLogin.getInstance().setLogged(app(), true);
        UserLogin.saveLoginState(app(), true, id);
        UserLogin.getInstance().getUserID(app());
        UserLogin.getInstance().setUserAddresses(user.getAddresses(), app());
        User.saveCurrentUser(user, app());
        return user;
    }

    /** Keeps the id as a login does, for a user the server makes on first use; the user's address list there. */
    public static JsonArray userWithoutAddresses(int id) {
        app().getSharedPreferences("PersistentFile", Context.MODE_PRIVATE).edit().putInt("userId", id).commit();
        return AddressRoutes.addresses(String.valueOf(id));
    }

    /** A restaurant of the server's data, with its menu. */
    public static Restaurant restaurant(long id) {
        return new Gson().fromJson(RestaurantRoutes.find(id), Restaurant.class);
    }

    /** The restaurant (with its menu) as the restaurant screen leaves it for its menu and the cart. */
    public static Restaurant chooseRestaurant(long id) {
        Restaurant r = restaurant(id);
        UserLogin.getInstance().setRestaurant(r, app());
        UserLogin.getInstance().setRestaurantID(app(), String.valueOf(id));
        UserLogin.getInstance().setRestaurantCardapioString(RestaurantRoutes.find(id).toString(), app());
        UserLogin.getInstance().setRestaurantCardapio(r);
        return r;
    }

    /** The restaurant screen's intent as the push starters give it, with the menu file the server serves. */
    public static Intent restaurantScreen(int id) throws Exception {
        String menu = new Scanner(new URL("http://files.foodapp.example/json/cardapio/v3/pt/restaurant_" + id).openStream(), "UTF-8")
                .useDelimiter("\\A").next();
        Restaurant restaurant = new Gson().fromJson(menu, Restaurant.class);
        UserLogin.getInstance().setRestaurant(restaurant, app());
        UserLogin.getInstance().setRestaurantCardapioString(menu, app());
        return new Intent(app(), RestaurantActivity.class).putExtra("RestaurantDataJsonKey", menu)
                .putExtra("restaurant_id", String.valueOf(id)).putExtra("restaurant_name", restaurant.getName())
                .putExtra("isAcceptingOrder", true);
    }

    static volatile int answerStatus;
    static volatile String answerBody;
    static com.sun.net.httpserver.HttpServer answerServer;

    /** Until the next test, every plain-HTTP request gets this status and body instead of the backend's answer. */
    public static void answerAll(int status, String body) throws Exception {
        answerStatus = status;
        answerBody = body;
        if (answerServer == null) {
            answerServer = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
            answerServer.createContext("/", exchange -> {
                byte[] bytes = answerBody.getBytes("UTF-8");
                exchange.sendResponseHeaders(answerStatus, bytes.length == 0 ? -1 : bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            answerServer.start();
        }
        System.setProperty("http.proxyPort", String.valueOf(answerServer.getAddress().getPort()));
    }

    /** Requests find no server: the proxy points at a closed port (the next test's setup points it back). */
    public static void noServer() throws Exception {
        ServerSocket free = new ServerSocket(0);
        free.close();
        System.setProperty("http.proxyPort", String.valueOf(free.getLocalPort()));
    }
}
