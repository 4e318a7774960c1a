// Replacement for the app's backend (a stand-in, not the real service): the user's coupons
// (OnionUtil.URL_GET_COUPONS, {"list":[Cupom...]}). Data: coupons.json (a coupon's owner
// "user_id", optional "restaurant_id", and "used_by", the users whose orders carried it).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class CouponRoutes {

    public static void register(Router r) {
        // The user's coupons not yet used.
        r.register("GET", BackendServer.API_HOST, BackendServer.LARAVEL + "user/{id}/cupons", new Router.Handler() {
            public Response handle(Request q) {
                JsonArray list = new JsonArray();
                for (JsonElement e : Store.array("coupons")) {
                    JsonObject coupon = e.getAsJsonObject();
                    if (q.pathParams.get("id").equals(OrderRoutes.text(coupon, "user_id"))
                            && !coupon.getAsJsonArray("used_by").contains(new JsonPrimitive(Integer.parseInt(q.pathParams.get("id"))))) {
                        list.add(coupon);
                    }
                }
                JsonObject body = new JsonObject();
                body.add("list", list);
                return Response.json(200, body);
            }
        });
    }
}
