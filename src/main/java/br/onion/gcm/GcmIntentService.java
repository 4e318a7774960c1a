/*
 * Receives push intents on an IntentService worker thread. It picks a notification path from the
 * message type and from the "receiver", "type_notification" and "type" extras, then posts one
 * system notification whose tap opens an activity. A Flurry session is opened only when none is
 * active, and startedByMe makes sure the handler never ends a session it did not start. Each
 * sender stores the notification manager in a shared field, loads the large icon synchronously
 * through OnionUtil, and posts under NOTIFICATION_ID. Two senders first request the restaurant
 * menu JSON and post only from the success callback.
 */
package br.onion.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.BigTextStyle;
import android.util.Log;

import java.io.InputStream;

import br.onion.FirstActivity;
import br.onion.MyCreditsActivity;
import br.onion.MyOrdersActivity;
import br.onion.OrderHistoryActivity;
import br.onion.R;
import br.onion.RestaurantActivity;
import br.onion.manager.UserLogin;
import br.onion.model.Restaurant;
import br.onion.network.INetworkResult;
import br.onion.util.FlurryUtils;
import br.onion.util.OnionUtil;

import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;

public class GcmIntentService extends IntentService {
    /**
     * Every notification from this service uses this id, so posting one replaces whatever this
     * service showed before.
     */
    public static final int NOTIFICATION_ID = 1;

    static final String TAG = "PUSH";
    /**
     * Reassigned by each sender. The network callbacks read it later, when their response arrives.
     */
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    /**
     * Set from the platform's large-icon dimensions only when a "gcm" message is handled. Instance
     * fields keep their values across intents while the service lives, and before any such message
     * width is 0.
     */
    int height, width;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        // True only if this call opened the Flurry session, so branches end the session only in
        // that case.
        boolean startedByMe = false;
        // Start a Flurry session
        if (!FlurryAgent.isSessionActive()) {
            FlurryAgent.onStartSession(this);
            startedByMe = true;
        }

        // getMessageType separates the send_error and deleted_messages notices from ordinary "gcm"
        // data messages. Any other type falls through to the final completion.
        String messageType = gcm.getMessageType(intent);
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            if ("send_error".equals(messageType)) {
                // Server notices reuse sendNotification with an empty icon, empty details and an
                // empty restaurant id. That sender posts only from a successful restaurant
                // request, so these notices appear only if a network is available and that request
                // yields a parsed restaurant.
                sendNotification("Send error: " + extras.toString(), "", "", "", "", "");
            } else if ("deleted_messages".equals(messageType)) {
                sendNotification("Deleted messages on server: " + extras.toString(), "", "", "", "", "");
                // If it's a regular GCM message, do some work.
            } else if ("gcm".equals(messageType)) {
                Resources resources = this.getApplicationContext().getResources();
                // The large-icon size comes from platform dimensions in pixels, and the cast
                // truncates any fraction. width is later passed to OnionUtil.getUrlImageSize when
                // icon URLs are built.
                int id = android.R.dimen.notification_large_icon_height;
                height = (int) resources.getDimension(id);
                id = android.R.dimen.notification_large_icon_width;
                width = (int) resources.getDimension(id);
                Log.e("Push ", extras.toString() + "");
                // Pushes whose receiver extra is "intercom_sdk" are not shown here. The handler
                // ends its own session, completes the intent and returns.
                if ((extras.getString("receiver") != null) && extras.getString("receiver").equals("intercom_sdk")) {
                    if (startedByMe) {
                        FlurryAgent.onEndSession(this);
                    }
                    GcmBroadcastReceiver.completeWakefulIntent(intent);
                    return;
                }

                // A "type_notification" extra takes priority over "type", and the session is ended
                // before the notification is built. status_pedido is shown in every build, while
                // other kinds are dropped when the package name contains "br.clientapp".
                if (extras.getString("type_notification") != null) {
                    FlurryUtils.notification(extras.getString("titulo"), extras.getString("description"), extras.getString("type_notification"));
                    if (startedByMe) {
                        FlurryAgent.onEndSession(this);
                    }
                    if (extras.getString("type_notification").equals("status_pedido")) {
                        sendNotificationStatusPedido(extras.getString("titulo"), extras.getString("description"), extras.getString("icon"), extras.getString("long_description"), extras.getString("type_notification"));
                    } else if (extras.getString("type_notification").equals("novocupomindicacao")) {
                        if (this.getApplicationContext().getPackageName().contains("br.clientapp")) {
                            GcmBroadcastReceiver.completeWakefulIntent(intent);
                            return;
                        }
                        sendNotificationCupons(extras.getString("titulo"), extras.getString("description"), extras.getString("icon"), extras.getString("type_notification"));
                    } else {
                        if (this.getApplicationContext().getPackageName().contains("br.clientapp")) {
                            GcmBroadcastReceiver.completeWakefulIntent(intent);
                            return;
                        }
                        // Passes the "type" extra, which may be null, as NOTIFICATION_TYPE.
                        sendNotificationDefault(extras.getString("titulo"), extras.getString("description"), extras.getString("icon"), extras.getString("long_description"), extras.getString("type"));
                    }
                } else if (extras.getString("type") != null) {
                    // In this branch type_notification is known to be null, so the orders screen
                    // receives a null "id" extra. Title and texts come from string resources, and
                    // the same text is passed as both msg and long description.
                    if (extras.getString("type").equals("pedido_recebido")) {
                        sendNotificationStatusPedido(getString(R.string.order_received), getString(R.string.order_received_text), extras.getString("icon"), getString(R.string.order_received_text), extras.getString("type_notification"));
                        FlurryUtils.notification(getString(R.string.order_received), getString(R.string.order_received_text), extras.getString("type"));
                        if (startedByMe) {
                            FlurryAgent.onEndSession(this);
                        }
                    } else if (extras.getString("type").equals("chamado_recebido")) {
                        // Uses the restaurant_id, icon_id and url_base extras. url_base is passed
                        // as the type parameter and ends up in the "id" extra of the opened
                        // activity.
                        sendNotificationChamadosFechamento(getString(R.string.call_received), getString(R.string.call_received_text), extras.getString("restaurant_id"), extras.getString("icon_id"), extras.getString("url_base"));
                        FlurryUtils.notification(getString(R.string.call_received), getString(R.string.call_received_text), extras.getString("type"));
                        if (startedByMe) {
                            FlurryAgent.onEndSession(this);
                        }
                    } else if (extras.getString("type").equals("fechar_conta_recebido")) {
                        // Same path as chamado_recebido with a different title resource; the body
                        // reuses call_received_text.
                        sendNotificationChamadosFechamento(getString(R.string.close_received), getString(R.string.call_received_text), extras.getString("restaurant_id"), extras.getString("icon_id"), extras.getString("url_base"));
                        FlurryUtils.notification(getString(R.string.close_received), getString(R.string.call_received_text), extras.getString("type"));
                        if (startedByMe) {
                            FlurryAgent.onEndSession(this);
                        }
                    } else {
                        // Any other type is dropped in builds whose package name contains
                        // "br.clientapp". Elsewhere it opens FirstActivity and passes the type on.
                        if (this.getApplicationContext().getPackageName().contains("br.clientapp")) {
                            if (startedByMe) {
                                FlurryAgent.onEndSession(this);
                            }
                            GcmBroadcastReceiver.completeWakefulIntent(intent);
                            return;
                        }
                        sendNotificationDefault(extras.getString("titulo"), extras.getString("description"), extras.getString("icon"), extras.getString("long_description"), extras.getString("type"));
                        FlurryUtils.notification(extras.getString("titulo"), extras.getString("description"), extras.getString("type"));
                        if (startedByMe) {
                            FlurryAgent.onEndSession(this);
                        }
                    }
                } else {
                    // Neither extra is present: the push is dropped in br.clientapp builds and
                    // otherwise shown with the fixed type "default".
                    if (this.getApplicationContext().getPackageName().contains("br.clientapp")) {
                        if (startedByMe) {
                            FlurryAgent.onEndSession(this);
                        }
                        GcmBroadcastReceiver.completeWakefulIntent(intent);
                        return;
                    }
                    sendNotificationDefault(extras.getString("titulo"), extras.getString("description"), extras.getString("icon"), extras.getString("long_description"), "default");
                    FlurryUtils.notification(extras.getString("titulo"), extras.getString("description"), "default");
                    if (startedByMe) {
                        FlurryAgent.onEndSession(this);
                    }
                }
            }
        }
        // Completes the intent for every path that did not return early, including empty extras
        // and unrecognized message types. Each early return above completes the intent itself.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Loads the icon, then, if a network is available, requests the restaurant's menu JSON. The
     * notification is posted only from the success callback, and only when the JSON parses into a
     * restaurant. Tapping it opens RestaurantActivity with the coupon title and texts. Without a
     * network nothing is requested or shown.
     */
    private void sendNotification(String title, String msg, final String icon, final String longDescription, final String restaurantId, final String idCupom) {
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Bitmap bitmap = null;
        // Any failure while building the URL or loading and decoding the image is swallowed.
        // bitmap stays null and the notification has no large icon.
        try {
            String url = OnionUtil.getUrlImage(icon, OnionUtil.getUrlImageSize(width));

            InputStream is = OnionUtil.loadImageFromWeb(url);
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {

        }

        if (OnionUtil.isNetworkAvailable(getApplication())) {
            // URL_CARDAPIO_S3 is a template: its restaurant id placeholder is filled with
            // restaurantId, and the language placeholder is fixed to pt.
            String domain = OnionUtil.URL_CARDAPIO_S3.replace("<restaurant_id>", restaurantId).replace("<lang>", "pt");
            // bitmap is reassigned inside the try, so the anonymous class cannot capture it; this
            // final copy is what the callback sees.
            final Bitmap bm = bitmap;

            INetworkResult resultAsync = new INetworkResult() {
                @Override
                public void notifySuccess(String requestResult) {
                    // getRestaurantByJson returns null only when parsing fails or yields null, so
                    // a restaurant with id -1 still gets a notification here.
                    Restaurant restaurant = getRestaurantByJson(requestResult, restaurantId);
                    if (restaurant != null) {
                        Intent intent = new Intent(GcmIntentService.this, RestaurantActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        UserLogin.getInstance().setRestaurant(restaurant, getApplicationContext());
                        UserLogin.getInstance().setRestaurantCardapioString(requestResult, GcmIntentService.this);
                        intent.putExtra("RestaurantDataJsonKey", requestResult);
                        // The later put of restaurant_id at the same key replaces this value, so
                        // the activity receives the restaurantId argument as passed.
                        intent.putExtra("restaurant_id", String.valueOf(restaurant.getId()));
                        intent.putExtra("restaurant_name", String.valueOf(restaurant.getName()));
                        intent.putExtra("CUPOM", "Cupom primeiro pedido");
                        intent.putExtra("CUPOM_TITLE", title);
                        intent.putExtra("CUPOM_MSG", msg);
                        intent.putExtra("CUPOM_LONG_MSG", longDescription);
                        intent.putExtra("restaurant_id", restaurantId);
                        intent.putExtra("isAcceptingOrder", true);
                        // Request code 0 with FLAG_CANCEL_CURRENT cancels an earlier pending
                        // intent for the same activity. Extras are not counted when pending
                        // intents are matched.
                        PendingIntent contentIntent = PendingIntent.getActivity(GcmIntentService.this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                        // The expanded text joins msg and longDescription with no separator, so
                        // "Hi" and " there" show as "Hi there".
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                                GcmIntentService.this).setLargeIcon(bm).setSmallIcon(R.drawable.logo_flat)
                                .setContentTitle(title).setContentText(msg).setStyle(new BigTextStyle().bigText(msg + longDescription)).setAutoCancel(true);

                        // DEFAULT_ALL requests the default sound, vibration and lights.
                        builder.setDefaults(Notification.DEFAULT_ALL);
                        builder.setContentIntent(contentIntent);
                        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
                    }
                }

                @Override
                public void notifyError(VolleyError error) {

                }
            };
            // The request goes to the HTTP helper with no extra parameters. Its outcome arrives
            // through resultAsync, possibly after onHandleIntent has returned.
            UserLogin.getInstance().getHttpServer().getHttpLaravelWithStatusCode(getApplicationContext(), resultAsync, domain, null);

        }
    }

    /**
     * Posts at once, with no network request. It opens MyOrdersActivity with longDescription as
     * "body" and type as "id".
     */
    private void sendNotificationStatusPedido(String title, String msg, final String icon, final String longDescription, final String type) {
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Bitmap bitmap = null;
        try {
            String url = OnionUtil.getUrlImage(icon, OnionUtil.getUrlImageSize(width));

            InputStream is = OnionUtil.loadImageFromWeb(url);
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {

        }

        Intent intent = new Intent(this, MyOrdersActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("click_notification", true);
        intent.putExtra("title", title);
        intent.putExtra("body", longDescription);
        intent.putExtra("id", type);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // For pedido_recebido, msg and longDescription are the same resource text, so the expanded
        // view shows it twice in a row.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                this).setLargeIcon(bitmap).setSmallIcon(R.drawable.logo_flat)
                .setContentTitle(title).setContentText(msg).setStyle(new BigTextStyle().bigText(msg + longDescription)).setAutoCancel(true);

        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Opens MyCreditsActivity. Unlike the other senders it sets no big-text style, so the expanded
     * view holds only msg.
     */
    private void sendNotificationCupons(String title, String msg, final String icon, final String type) {
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Bitmap bitmap = null;
        try {
            String url = OnionUtil.getUrlImage(icon, OnionUtil.getUrlImageSize(width));

            InputStream is = OnionUtil.loadImageFromWeb(url);
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {

        }

        Intent intent = new Intent(this, MyCreditsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("click_notification", true);
        intent.putExtra("title", title);
        intent.putExtra("id", type);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                this).setLargeIcon(bitmap).setSmallIcon(R.drawable.logo_flat)
                .setContentTitle(title).setContentText(msg).setAutoCancel(true);

        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
    }


    /**
     * Opens FirstActivity and passes title, texts and type as NOTIFICATION_* extras for that
     * screen to read.
     */
    private void sendNotificationDefault(String title, String msg, final String icon, final String longDescription, final String type) {
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Bitmap bitmap = null;
        try {
            String url = OnionUtil.getUrlImage(icon, OnionUtil.getUrlImageSize(width));

            InputStream is = OnionUtil.loadImageFromWeb(url);
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {

        }

        Intent intent = new Intent(this, FirstActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("NOTIFICATION", true);
        intent.putExtra("NOTIFICATION_TITLE", title);
        intent.putExtra("NOTIFICATION_MSG", msg);
        intent.putExtra("NOTIFICATION_LONG_MSG", longDescription);
        intent.putExtra("NOTIFICATION_TYPE", type);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                this).setLargeIcon(bitmap).setSmallIcon(R.drawable.logo_flat)
                .setContentTitle(title).setContentText(msg).setStyle(new BigTextStyle().bigText(msg + longDescription)).setAutoCancel(true);

        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Stores restaurantId in UserLogin before building the notification. The notification opens
     * OrderHistoryActivity with the conta value and the open_push_confirmation marker.
     */
    private void sendNotificationPedido(String title, String msg, String conta, String restaurantId, String icon, String longDescription) {
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, OrderHistoryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("conta", conta);
        intent.putExtra("restaurant_id", restaurantId);
        intent.putExtra("PUSH", "open_push_confirmation");
        UserLogin.getInstance().setRestaurantID(this, restaurantId);
        // Unlike the senders above, URL building and image loading sit outside any try, so their
        // exceptions reach the caller; only close is guarded.
        String url = OnionUtil.getUrlImage(icon, OnionUtil.getUrlImageSize(width));

        InputStream is = OnionUtil.loadImageFromWeb(url);
        Bitmap bitmap = BitmapFactory.decodeStream(is);
        try {
            is.close();
        } catch (Exception e) {
        }

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                this).setSmallIcon(R.drawable.logo_flat).setLargeIcon(bitmap)
                .setContentTitle(title).setContentText(msg).setStyle(new BigTextStyle().bigText(msg)).setAutoCancel(true);

        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    private void sendNotificationChamadosFechamento(final String title, final String msg, final String restaurantId, String icon, final String type) {
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // As in sendNotificationPedido, image loading is unguarded, so a failure here ends the
        // call before any request is made.
        String url = OnionUtil.getUrlImage(icon, OnionUtil.getUrlImageSize(width));
        InputStream is = OnionUtil.loadImageFromWeb(url);

        final Bitmap bm = BitmapFactory.decodeStream(is);
        try {
            is.close();
        } catch (Exception e) {
        }
        // Same menu request as sendNotification. On success the notification opens
        // RestaurantActivity with the PUSH marker and with click_notification, title, body and id
        // extras.
        if (OnionUtil.isNetworkAvailable(getApplication())) {
            String domain = OnionUtil.URL_CARDAPIO_S3.replace("<restaurant_id>", restaurantId).replace("<lang>", "pt");
            INetworkResult resultAsync = new INetworkResult() {
                @Override
                public void notifySuccess(String requestResult) {
                    Restaurant restaurant = getRestaurantByJson(requestResult, restaurantId);
                    if (restaurant != null) {
                        Intent intent = new Intent(GcmIntentService.this, RestaurantActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        UserLogin.getInstance().setRestaurant(restaurant, getApplicationContext());
                        UserLogin.getInstance().setRestaurantCardapioString(requestResult, GcmIntentService.this);
                        intent.putExtra("RestaurantDataJsonKey", requestResult);
                        intent.putExtra("restaurant_id", String.valueOf(restaurant.getId()));
                        intent.putExtra("restaurant_name", String.valueOf(restaurant.getName()));
                        intent.putExtra("PUSH", "open_push_confirmation");
                        intent.putExtra("restaurant_id", restaurantId);
                        intent.putExtra("isAcceptingOrder", true);

                        intent.putExtra("click_notification", true);
                        intent.putExtra("title", title);
                        intent.putExtra("body", msg);
                        intent.putExtra("id", type);
                        PendingIntent contentIntent = PendingIntent.getActivity(GcmIntentService.this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                                GcmIntentService.this).setSmallIcon(R.drawable.logo_flat)
                                .setContentTitle(title).setLargeIcon(bm).setContentText(msg).setStyle(new BigTextStyle().bigText(msg)).setAutoCancel(true);

                        builder.setDefaults(Notification.DEFAULT_ALL);
                        builder.setContentIntent(contentIntent);
                        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
                    }
                }

                @Override
                public void notifyError(VolleyError error) {
                    // Failures are only logged; no notification is posted.
                    Log.e("Notificacao", "erro");
                }
            };

            UserLogin.getInstance().getHttpServer().getHttpLaravelWithStatusCode(getApplicationContext(), resultAsync, domain, null);
        }
    }

    /**
     * Parses the menu JSON with Gson and returns the result; a parse exception is printed and
     * yields null. A restaurant whose id is not -1 also has its JSON saved under restaurantId
     * through UserLogin. A null result or id -1 is reported to Flurry through alertSoonAvailable
     * instead.
     */
    private Restaurant getRestaurantByJson(String requestResult, String restaurantId) {
        Restaurant restaurant = null;
        try {
            // Gson returns null for null or empty input, which takes the else branch below.
            restaurant = new Gson().fromJson(requestResult, Restaurant.class);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (restaurant != null && restaurant.getId() != -1) {
            UserLogin.getInstance().saveCardapio(getApplicationContext(), restaurantId, requestResult);
            UserLogin.getInstance().setRestaurantCardapioString(requestResult, getApplicationContext());
        } else {
            FlurryUtils.alertSoonAvailable(restaurantId);
        }
        return restaurant;
    }
}
