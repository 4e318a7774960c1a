/*
 * Mirrors screen views, clicks and order activity to two analytics services: each method builds a
 * map of string parameters and logs the same event name first to Intercom and then to FlurryAgent.
 * Events without parameters pass null to Intercom and use the Flurry overload that takes only a
 * name. Numbers become text through string concatenation, and a Context is used only to read the
 * app version name through OnionUtil. Except in sendOrder nothing here catches exceptions, so a
 * failure in the Intercom call also skips the matching Flurry call and reaches the caller.
 */
package br.onion.util;

import android.content.Context;

import br.onion.model.Complement;
import br.onion.model.Order;
import br.onion.model.OrderItem;

import com.flurry.android.FlurryAgent;

import io.intercom.android.sdk.Intercom;

import java.util.HashMap;
import java.util.Map;

public class FlurryUtils {

    /**
     * When service is null it is reported as "indoor", the same default FabricUtils uses.
     */
    public static void addToCart(OrderItem item, String service, String restaurantId,String user, Context context){
        if (service == null) {
            service = "indoor"; //Default value
        }
        // One ADD_TO_CART event per unit: for getQtde 3 the loop logs three events with the same
        // parameter values, since nothing in the map depends on the unit index.
        for (int i = 0; i < item.getQtde(); i++) {
            item.getItem().getPrice().doubleValue();
            for (Complement complement : item.getComplements()) {
                complement.getAdditionalValue().doubleValue();
                complement.getQuantity();
            }

            // A new map is built for every unit; price holds the item's base price without
            // complements, while total holds the item's subtotal as OrderItem computes it.
            Map<String, String> userParams = new HashMap<>();
            userParams.put("restaurant_id", restaurantId);
            userParams.put("service_type", service);
            userParams.put("item_id", item.getItem().getId()+"");
            userParams.put("item_name", item.getItem().getName());
            userParams.put("price", item.getItem().getPrice()+"");
            userParams.put("total", item.getSubtotal()+"");

            // Intercom is called before Flurry, so if it throws, the Flurry event for that unit is
            // not logged and the exception leaves addToCart.
            Intercom.client().logEvent("ADD_TO_CART", userParams);
            FlurryAgent.logEvent("ADD_TO_CART", userParams);
        }
    }

    /**
     * Logs SENDED_ORDER once per unit of every order item; success is sent as the text "true" or
     * "false", and restaurant_id is the order's numeric restaurant id converted with
     * Long.toString.
     */
    public static void sendOrder(Order order, boolean success){
        // The order's service is sent as it is, with no "indoor" default unlike addToCart and
        // startCheckout.
        String service = order.getService();
        String restaurantId = Long.toString(order.getRestaurantId());
        String user = Long.toString(order.getUserId());
        for (OrderItem item : order.getListOrderItem()) {
            // A failure stops logging of this item only; the remaining items are still logged
            try { for (int i = 0; i < item.getQtde(); i++) {
                item.getItem().getPrice().doubleValue();
                for (Complement complement : item.getComplements()) {
                    complement.getAdditionalValue().doubleValue();
                    complement.getQuantity();
                }

                // Besides the per-unit fields, quantity records the item's full count, so every
                // unit event of one item carries the same quantity and total.
                Map<String, String> userParams = new HashMap<>();
                userParams.put("success", success+"");
                userParams.put("restaurant_id", restaurantId);
                userParams.put("service_type", service);
                userParams.put("item_id", item.getItem().getId()+"");
                userParams.put("item_name", item.getItem().getName());
                userParams.put("price", item.getItem().getPrice()+"");
                userParams.put("quantity",item.getQtde()+"");
                userParams.put("price", item.getItem().getPrice()+"");
                userParams.put("total", item.getSubtotal()+"");

                Intercom.client().logEvent("SENDED_ORDER", userParams);
                FlurryAgent.logEvent("SENDED_ORDER", userParams);
                } } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Logs one START_CHECKOUT event for the whole order; item_count and total come from the order,
     * and onion_version from the app's version name read with the given Context.
     */
    public static void startCheckout(Order order, String service, String restaurantId, String user, Context context){
        if (service == null) {
            service = "indoor"; //Default value
        }

        Map<String, String> userParams = new HashMap<>();
        userParams.put("restaurant_id", restaurantId);
        userParams.put("service_type", service);
        userParams.put("item_count", order.getCountOrderItem()+"");
        userParams.put("total", order.getTotal()+"");
        userParams.put("onion_version", OnionUtil.getAppVersionName(context));
        Intercom.client().logEvent("START_CHECKOUT", userParams);
        FlurryAgent.logEvent("START_CHECKOUT", userParams);
    }

    /**
     * Parameterless views such as this one and the similar ones below give Intercom a null map and
     * Flurry the event name alone.
     */
    public static void login() {
        Intercom.client().logEvent("VIEW_LOGIN",null);
        FlurryAgent.logEvent("VIEW_LOGIN");
    }

    public static void newUser() {
        Intercom.client().logEvent("VIEW_NEW_USER",null);
        FlurryAgent.logEvent("VIEW_NEW_USER");
    }

    public static void recoveryPassword() {
        Intercom.client().logEvent("VIEW_RECOVERY_PASSWORD",null);
        FlurryAgent.logEvent("VIEW_RECOVERY_PASSWORD");
    }

    /**
     * restaurantsList and productsList log list views without any restaurant id, unlike itemsList.
     */
    public static void restaurantsList() {
        Intercom.client().logEvent("VIEW_RESTAURANTS_LIST",null);
        FlurryAgent.logEvent("VIEW_RESTAURANTS_LIST");
    }

    public static void productsList() {
        Intercom.client().logEvent("VIEW_PRODUCTS_LIST",null);
        FlurryAgent.logEvent("VIEW_PRODUCTS_LIST");
    }

    /**
     * Restaurant-scoped views such as this one send restaurant_id as their only parameter to both
     * services.
     */
    public static void featured(String restaurantId) {
        Map<String, String> userParams = new HashMap<>();
        userParams.put("restaurant_id",restaurantId);
        Intercom.client().logEvent("VIEW_FEATURED",userParams);
        FlurryAgent.logEvent("VIEW_FEATURED",userParams);
    }

    /**
     * menu, restaurantInfo, cart, confirmOrder, qrcode and paymentMethod follow the same one-key
     * pattern, each under its own event name.
     */
    public static void menu(String restaurantId) {
        Map<String, String> userParams = new HashMap<>();
        userParams.put("restaurant_id",restaurantId);
        Intercom.client().logEvent("VIEW_MENU",userParams);
        FlurryAgent.logEvent("VIEW_MENU",userParams);
    }

    public static void restaurantInfo(String restaurantId) {
        Map<String, String> userParams = new HashMap<>();
        userParams.put("restaurant_id",restaurantId);
        Intercom.client().logEvent("VIEW_RESTAURANT_INFO",userParams);
        FlurryAgent.logEvent("VIEW_RESTAURANT_INFO",userParams);
    }

    /**
     * Logged as VIEW_RESTAURANT_RATING, an event distinct from VIEW_PAGE_RATE_RESTAURANT and
     * VIEW_PAGE_RATING sent by rating and viewRatings.
     */
    public static void restaurantEvaluation(String restaurantId) {
        Map<String, String> userParams = new HashMap<>();
        userParams.put("restaurant_id",restaurantId);
        Intercom.client().logEvent("VIEW_RESTAURANT_RATING",userParams);
        FlurryAgent.logEvent("VIEW_RESTAURANT_RATING",userParams);
    }

    /**
     * category_name is put into the map as received, so a null category is stored as a null map
     * value.
     */
    public static void itemsList(String restaurantId, String category_name) {
        Map<String, String> userParams = new HashMap<>();
        userParams.put("restaurant_id",restaurantId);
        userParams.put("category_name",category_name);
        Intercom.client().logEvent("VIEW_ITEMS_LIST",userParams);
        FlurryAgent.logEvent("VIEW_ITEMS_LIST",userParams);
    }

    /**
     * Takes the item id already as a String, unlike addToCart, which converts it from the
     * OrderItem's item.
     */
    public static void addOrderItem(String restaurantId, String itemId) {
        Map<String, String> userParams = new HashMap<>();
        userParams.put("restaurant_id",restaurantId);
        userParams.put("item_id",itemId);
        Intercom.client().logEvent("VIEW_ADD_ORDER_ITEM",userParams);
        FlurryAgent.logEvent("VIEW_ADD_ORDER_ITEM",userParams);
    }

    public static void cart(String restaurantId) {
        Map<String, String> userParams = new HashMap<>();
        userParams.put("restaurant_id",restaurantId);
        Intercom.client().logEvent("VIEW_CART",userParams);
        FlurryAgent.logEvent("VIEW_CART",userParams);
    }

    public static void confirmOrder(String restaurantId) {
        Map<String, String> userParams = new HashMap<>();
        userParams.put("restaurant_id",restaurantId);
        Intercom.client().logEvent("VIEW_CONFIRM_ORDER",userParams);
        FlurryAgent.logEvent("VIEW_CONFIRM_ORDER",userParams);
    }

    /**
     * The account views from here down to settings log parameterless events.
     */
    public static void myAddress() {
        Intercom.client().logEvent("VIEW_MY_ADDRESSES",null);
        FlurryAgent.logEvent("VIEW_MY_ADDRESSES");
    }

    public static void myOrders() {
        Intercom.client().logEvent("VIEW_MY_ORDERS",null);
        FlurryAgent.logEvent("VIEW_MY_ORDERS");
    }

    public static void myInfo() {
        Intercom.client().logEvent("VIEW_MY_INFO",null);
        FlurryAgent.logEvent("VIEW_MY_INFO");
    }

    public static void about() {
        Intercom.client().logEvent("VIEW_ABOUT",null);
        FlurryAgent.logEvent("VIEW_ABOUT");
    }

    public static void settings() {
        Intercom.client().logEvent("VIEW_SETTINGS",null);
        FlurryAgent.logEvent("VIEW_SETTINGS");
    }

    public static void newAddressCep() {
        Intercom.client().logEvent("VIEW_NEW_ADDRESS_CEP",null);
        FlurryAgent.logEvent("VIEW_NEW_ADDRESS_CEP");
    }

    public static void newAddressCompleteInfo() {
        Intercom.client().logEvent("VIEW_NEW_ADDRESS_COMPLET_INFO",null);
        FlurryAgent.logEvent("VIEW_NEW_ADDRESS_COMPLET_INFO");
    }

    public static void qrcode(String restaurantId) {
        Map<String, String> userParams = new HashMap<>();
        userParams.put("restaurant_id",restaurantId);
        Intercom.client().logEvent("VIEW_QRCODE",userParams);
        FlurryAgent.logEvent("VIEW_QRCODE",userParams);
    }

    /**
     * Sends the restaurant_id and item_id pair also used by addOrderItem and complement, under a
     * different event name.
     */
    public static void itemDetail(String restaurantId, String itemId) {
        Map<String, String> userParams = new HashMap<>();
        userParams.put("restaurant_id",restaurantId);
        userParams.put("item_id",itemId);
        Intercom.client().logEvent("VIEW_ITEM_DETAIL",userParams);
        FlurryAgent.logEvent("VIEW_ITEM_DETAIL",userParams);
    }

    public static void paymentMethod(String restaurantId) {
        Map<String, String> userParams = new HashMap<>();
        userParams.put("restaurant_id",restaurantId);
        Intercom.client().logEvent("VIEW_PAYMENT_METHOD",userParams);
        FlurryAgent.logEvent("VIEW_PAYMENT_METHOD",userParams);
    }

    public static void complement(String restaurantId,String itemId) {
        Map<String, String> userParams = new HashMap<>();
        userParams.put("restaurant_id",restaurantId);
        userParams.put("item_id",itemId);
        Intercom.client().logEvent("VIEW_COMPLEMENT",userParams);
        FlurryAgent.logEvent("VIEW_COMPLEMENT",userParams);
    }

    /**
     * Unlike addToCart and startCheckout, a null service is not replaced by "indoor" here.
     */
    public static void selectService(String restaurantId, String service){
        Map<String, String> userParams = new HashMap<>();
        userParams.put("restaurant_id",restaurantId);
        userParams.put("service_type", service);
        Intercom.client().logEvent("SELECT_SERVICE",userParams);
        FlurryAgent.logEvent("SELECT_SERVICE",userParams);
    }

    /**
     * alertSoonAvailable and clickRestaurant send only restaurant_id, like the restaurant-scoped
     * views above.
     */
    public static void alertSoonAvailable(String restaurantId) {
        Map<String, String> userParams = new HashMap<>();
        userParams.put("restaurant_id",restaurantId);
        Intercom.client().logEvent("ALERT_SOON_AVAILABLE",userParams);
        FlurryAgent.logEvent("ALERT_SOON_AVAILABLE",userParams);
    }

    public static void clickRestaurant(String restaurantId) {
        Map<String, String> userParams = new HashMap<>();
        userParams.put("restaurant_id",restaurantId);
        Intercom.client().logEvent("CLICK_RESTAURANT",userParams);
        FlurryAgent.logEvent("CLICK_RESTAURANT",userParams);
    }

    /**
     * The productName argument is stored under the product_id key, so that key holds whatever name
     * the caller passes rather than a numeric id.
     */
    public static void clickProduct(String productName, String categoryName) {
        Map<String, String> userParams = new HashMap<>();
        userParams.put("product_id",productName);
        userParams.put("category_name",categoryName);
        Intercom.client().logEvent("CLICK_PRODUCT",userParams);
        FlurryAgent.logEvent("CLICK_PRODUCT",userParams);
    }

    /**
     * from is forwarded unchanged alongside the restaurant and item ids.
     */
    public static void clickAddItem(String restaurantId, String item_id, String from) {
        Map<String, String> userParams = new HashMap<>();
        userParams.put("restaurant_id",restaurantId);
        userParams.put("item_id",item_id);
        userParams.put("from",from);
        Intercom.client().logEvent("CLICK_ADD_ITEM",userParams);
        FlurryAgent.logEvent("CLICK_ADD_ITEM",userParams);
    }

    /**
     * Passes the four strings through unchanged; notification and clickNotification below send the
     * same title, body and type keys without restaurant_id.
     */
    public static void geofence(String restaurantId, String title, String body, String type) {
        Map<String, String> userParams = new HashMap<>();
        userParams.put("restaurant_id",restaurantId);
        userParams.put("title",title);
        userParams.put("body",body);
        userParams.put("type",type);
        Intercom.client().logEvent("GEOFENCE",userParams);
        FlurryAgent.logEvent("GEOFENCE",userParams);
    }

    public static void notification(String title, String body, String type) {
        Map<String, String> userParams = new HashMap<>();
        userParams.put("title",title);
        userParams.put("body",body);
        userParams.put("type",type);
        Intercom.client().logEvent("RECEIVED_NOTIFICATION",userParams);
        FlurryAgent.logEvent("RECEIVED_NOTIFICATION",userParams);
    }

    /**
     * Shares its parameters with notification; only the event name tells a click apart from a
     * receipt.
     */
    public static void clickNotification(String title, String body, String type) {
        Map<String, String> userParams = new HashMap<>();
        userParams.put("title",title);
        userParams.put("body",body);
        userParams.put("type",type);
        Intercom.client().logEvent("CLICK_NOTIFICATION",userParams);
        FlurryAgent.logEvent("CLICK_NOTIFICATION",userParams);
    }

    /**
     * The address-choice events from here down to clickAnAddress carry no parameters.
     */
    public static void viewChooseAddress() {
        Intercom.client().logEvent("VIEW_CHOOSE_ADDRESS",null);
        FlurryAgent.logEvent("VIEW_CHOOSE_ADDRESS");
    }

    public static void clickMyLocalization() {
        Intercom.client().logEvent("CLICK_MY_LOCALIZATION",null);
        FlurryAgent.logEvent("CLICK_MY_LOCALIZATION");
    }

    public static void clickMyAddresses() {
        Intercom.client().logEvent("CLICK_MY_ADDRESSES",null);
        FlurryAgent.logEvent("CLICK_MY_ADDRESSES");
    }

    public static void clickAnAddress() {
        Intercom.client().logEvent("CLICK_AN_ADDRESS",null);
        FlurryAgent.logEvent("CLICK_AN_ADDRESS");
    }

    /**
     * onion_version is read through the Context on every call; link and restaurant_id are sent as
     * given.
     */
    public static void deeplink(String restaurantId, String user, String link, Context context) {
        Map<String, String> userParams = new HashMap<>();
        userParams.put("restaurant_id",restaurantId);
        userParams.put("link",link);
        userParams.put("onion_version",OnionUtil.getAppVersionName(context));
        Intercom.client().logEvent("DEEPLINK",userParams);
        FlurryAgent.logEvent("DEEPLINK",userParams);
    }
    /**
     * rating logs VIEW_PAGE_RATE_RESTAURANT and viewRatings logs VIEW_PAGE_RATING; both send only
     * restaurant_id.
     */
    public static void rating(String restaurantId) {
        Map<String, String> userParams = new HashMap<>();
        userParams.put("restaurant_id",restaurantId);
        Intercom.client().logEvent("VIEW_PAGE_RATE_RESTAURANT", userParams);
        FlurryAgent.logEvent("VIEW_PAGE_RATE_RESTAURANT",userParams);
    }

    public static void viewRatings(String restaurantId) {
        Map<String, String> userParams = new HashMap<>();
        userParams.put("restaurant_id",restaurantId);
        Intercom.client().logEvent("VIEW_PAGE_RATING", userParams);
        FlurryAgent.logEvent("VIEW_PAGE_RATING",userParams);
    }

    /**
     * Only Intercom receives the map with restaurant_id and pedido_id; Flurry logs the bare event
     * name.
     */
    public static void sendRating(String restaurantId, String orderId) {
        Map<String, String> userParams = new HashMap<>();
        userParams.put("restaurant_id",restaurantId);
        userParams.put("pedido_id",orderId);
        Intercom.client().logEvent("CLICK_SEND_RATING", userParams);
        FlurryAgent.logEvent("CLICK_SEND_RATING");
    }

    /**
     * Differs from deeplink by also sending user_id and the given message, the latter under the
     * mensagem key.
     */
    public static void deeplinkErro(String restaurantId, String user, String link, Context context, String message) {
        Map<String, String> userParams = new HashMap<>();
        userParams.put("user_id",user);
        userParams.put("restaurant_id",restaurantId);
        userParams.put("link",link);
        userParams.put("onion_version",OnionUtil.getAppVersionName(context));
        userParams.put("mensagem",message);
        Intercom.client().logEvent("DEEPLINK_ERRO", userParams);
        FlurryAgent.logEvent("DEEPLINK_ERRO",userParams);
    }

    public static void viewCoupons() {
        Intercom.client().logEvent("VIEW_COUPONS",null);
        FlurryAgent.logEvent("VIEW_COUPONS");
    }

    /**
     * via is forwarded as given and is the only parameter.
     */
    public static void clickIndicateOnionMenu(String via) {
        Map<String, String> userParams = new HashMap<>();
        userParams.put("via", via);
        Intercom.client().logEvent("CLICK_INDICATE_ONIONMENU",userParams);
        FlurryAgent.logEvent("CLICK_INDICATE_ONIONMENU",userParams);
    }

    /**
     * banner_msg is forwarded as given under the same key to both services.
     */
    public static void clickAdBannerListRestaurant(String banner_msg) {
        Map<String, String> userParams = new HashMap<>();
        userParams.put("banner_msg", banner_msg);
        Intercom.client().logEvent("CLICK_AD_BANNER_LIST_RESTAURANT",userParams);
        FlurryAgent.logEvent("CLICK_AD_BANNER_LIST_RESTAURANT",userParams);
    }

    /**
     * Carries no score value; only the event name is logged.
     */
    public static void NPSScoreAboveEight() {
        Intercom.client().logEvent("NPS_SCORE_ABOVE_EIGHT",null);
        FlurryAgent.logEvent("NPS_SCORE_ABOVE_EIGHT");
    }

    /**
     * Like NPSScoreAboveEight, sends no parameters to either service.
     */
    public static void bannerShown() {
        Intercom.client().logEvent("BANNER_SHOWN",null);
        FlurryAgent.logEvent("BANNER_SHOWN");
    }
}
