/*
 * Sends e-commerce and custom events to Fabric Answers, priced in BRL. Cart and purchase events
 * are logged once per unit, each unit priced as the item's base price plus every complement's
 * additional value times its quantity. addToCart, startCheckout and contentView treat an
 * IllegalStateException from Answers as Fabric not being set up: they call initFabric and retry,
 * and the shared firstError flag allows only one such retry across the three, since it is cleared
 * and never set back. geofenceEnter retries once without the flag, and sendOrder, which has no
 * Context, catches any exception per order item.
 */
package br.onion.util;

import android.content.Context;

import br.onion.model.Complement;
import br.onion.model.Order;
import br.onion.model.OrderItem;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.AddToCartEvent;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.PurchaseEvent;
import com.crashlytics.android.answers.StartCheckoutEvent;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Iterator;

public class FabricUtils {

    /**
     * Shared by addToCart, startCheckout and contentView; after any one of them has retried, later
     * IllegalStateExceptions in all three only reinitialise Fabric and that event is dropped.
     */
    public static boolean firstError = true;

    public static void addToCart(OrderItem item, String service, String restaurantId,String user, Context context){
        if (service == null) {
            service = "indoor"; //Default value
        }

        Double price;
        try {
            // One AddToCartEvent per unit: for getQtde 2, price 10.0 and one complement of 1.5
            // with quantity 2, two events of 13.0 are logged.
            for (int i = 0; i < item.getQtde(); i++) {
                price = item.getItem().getPrice();
                for (Complement complement : item.getComplements()) {
                    price += complement.getAdditionalValue() * complement.getQuantity();
                }
                Answers.getInstance().logAddToCart(new AddToCartEvent()
                        .putItemPrice(BigDecimal.valueOf(price))
                        .putCurrency(Currency.getInstance("BRL"))
                        .putItemName(item.getItem().getName())
                        .putItemId(Long.toString(item.getItem().getId()))
                        .putCustomAttribute("Service Type", service)
                        .putCustomAttribute("Restaurant", restaurantId)
                        .putCustomAttribute("User", user));
            }
        } catch (IllegalStateException exception) {
            // The retry restarts the loop at the first unit and receives the already defaulted
            // service; because firstError is cleared before the call, a second failure inside the
            // retry ends the recursion.
            initFabric(context);
            if (firstError) {
                firstError = false;
                addToCart(item, service, restaurantId, user, context);
            }
        }
    }

    /**
     * Starts Fabric with an enabled Crashlytics core and debuggable set; within this class it runs
     * only after an Answers call has thrown IllegalStateException.
     */
    public static void initFabric(Context context) {
        CrashlyticsCore core = new CrashlyticsCore.Builder()
                .disabled(false)
                .build();

        Fabric.with(new Fabric.Builder(context)
                .kits(new Crashlytics.Builder().core(core).build())
                .debuggable(true)
                .build());
    }

    public static void sendOrder(Order order, boolean success){
        String service = order.getService();
        String restaurantId = Long.toString(order.getRestaurantId());
        String user = Long.toString(order.getUserId());
        Double price;
        for (OrderItem item : order.getListOrderItem()) {
            // A failure stops logging of this item only; the remaining items are still logged
            try {
                for (int i = 0; i < item.getQtde(); i++) {
                    // Price is reset to the base price for every unit, so complements are added
                    // once per unit rather than piling up across units.
                    price = item.getItem().getPrice();
                    for (Complement complement : item.getComplements()) {
                        price += complement.getAdditionalValue() * complement.getQuantity();
                    }
                    // putSuccess carries the caller's success flag, so orders with success false
                    // also produce purchase events.
                    Answers.getInstance().logPurchase(new PurchaseEvent()
                            .putItemPrice(BigDecimal.valueOf(price))
                            .putCurrency(Currency.getInstance("BRL"))
                            .putItemName(item.getItem().getName())
                            .putItemId(Long.toString(item.getItem().getId()))
                            .putSuccess(success)
                            .putCustomAttribute("Service Type", service)
                            .putCustomAttribute("Restaurant", restaurantId)
                            .putCustomAttribute("User", user));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void startCheckout(Order order, String service, String restaurantId, String user, Context context){
        if (service == null) {
            service = "indoor"; //Default value
        }
        try {
            // Logs a single event for the whole order, using the order's total and item count
            // instead of per-unit prices.
            Answers.getInstance().logStartCheckout(new StartCheckoutEvent()
                    .putTotalPrice(BigDecimal.valueOf(order.getTotal()))
                    .putCurrency(Currency.getInstance("BRL"))
                    .putItemCount(order.getCountOrderItem())
                    .putCustomAttribute("Service Type", service)
                    .putCustomAttribute("Restaurant", restaurantId)
                    .putCustomAttribute("User", user));
        } catch (IllegalStateException exception) {
            initFabric(context);
            if (firstError) {
                firstError = false;
                startCheckout(order, service, restaurantId, user, context);
            }
        }
    }

    public static void contentView(String name, String type, String id, String restaurantId, String user, Context context) {
        try {
            // Unlike the cart and checkout methods, no default is applied to any argument before
            // it is put into the event.
            Answers.getInstance().logContentView(new ContentViewEvent()
                    .putContentName(name)
                    .putContentType(type)
                    .putContentId(id)
                    .putCustomAttribute("Restaurant", restaurantId)
                    .putCustomAttribute("User", user));
        } catch (IllegalStateException exception) {
            initFabric(context);
            if (firstError) {
                firstError = false;
                contentView(name, type, id, restaurantId, user, context);
            }
        }
    }

    public static void geofenceEnter(String restaurantId, Context context) {
        try {
            Answers.getInstance().logCustom(new CustomEvent("Geofence Entered")
                    .putCustomAttribute("Restaurant", restaurantId));
        } catch (IllegalStateException exception) {
            initFabric(context);
            // This second attempt is not guarded by firstError and sits outside any try, so an
            // IllegalStateException from it reaches the caller.
            Answers.getInstance().logCustom(new CustomEvent("Geofence Entered")
                    .putCustomAttribute("Restaurant", restaurantId));
        }
    }
}
