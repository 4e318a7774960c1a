// Replacement for the app's backend (a stand-in, not the real service): the user's orders (my
// orders screen, GET user/{id}/orders) and an order's rating (RatingActivity, POST
// restaurant/{id}/rating). Data: orders.json (see OrderRoutes) and ratings.json (see
// RestaurantRoutes), to which a posted rating is appended.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MyOrdersRoutes {

    /** Status of an order the restaurant has delivered (or handed over); only these are rated. */
    public static final String DELIVERED = "Pedido entregue";

    public static void register(Router r) {
        final String api = BackendServer.API_HOST;
        final String base = BackendServer.LARAVEL;

        // Newest first, each with its "restaurant" {id, name, currency}, and "rating_params" (the
        // aspects it is rated on) while a delivered order awaits its rating.
        r.register("GET", api, base + "user/{id}/orders", new Router.Handler() {
            public Response handle(Request q) {
                List<JsonObject> orders = new ArrayList<>();
                for (JsonElement e : Store.array("orders")) {
                    if (q.pathParams.get("id").equals(Store.text(e.getAsJsonObject(), "userId"))) {
                        orders.add(view(e.getAsJsonObject()));
                    }
                }
                Collections.sort(orders, new Comparator<JsonObject>() {
                    public int compare(JsonObject a, JsonObject b) {
                        int byDate = b.get("created_at").getAsString().compareTo(a.get("created_at").getAsString());
                        return byDate != 0 ? byDate : b.get("id").getAsInt() - a.get("id").getAsInt();
                    }
                });
                JsonArray list = new JsonArray();
                for (JsonObject order : orders) {
                    list.add(order);
                }
                return Response.json(200, list);
            }
        });

        // Body: RestaurantUserRating JSON. Stored as the rating summary reads it.
        r.register("POST", api, base + "restaurant/{id}/rating", new Router.Handler() {
            public Response handle(Request q) {
                JsonObject rating = q.json().getAsJsonObject();
                JsonObject user = AccountRoutes.find("id", Store.text(rating, "user_id"));
                JsonArray ratings = Store.array("ratings");
                synchronized (ratings) {
                    double sum = 0;
                    for (JsonElement v : rating.getAsJsonArray("ratings")) {
                        sum += v.getAsJsonObject().get("value").getAsDouble();
                    }
                    rating.addProperty("id", Store.nextId(ratings));
                    rating.addProperty("restaurant_id", Integer.parseInt(q.pathParams.get("id")));
                    rating.addProperty("user_name", user == null ? "" : Store.text(user, "name"));
                    rating.addProperty("created_at", Store.now());
                    rating.add("answered_at", JsonNull.INSTANCE);
                    rating.addProperty("total_rating", Math.round(sum / rating.getAsJsonArray("ratings").size() * 10) / 10.0);
                    if ("is_empty".equals(Store.text(rating, "user_comment"))) {
                        rating.addProperty("user_comment", "");
                    }
                    rating.addProperty("restaurant_comment", "");
                    ratings.add(rating);
                }
                return Response.json(200, rating);
            }
        });
    }

    private static JsonObject view(JsonObject order) {
        JsonObject copy = order.deepCopy();
        JsonObject restaurant = RestaurantRoutes.find(order.get("restaurantId").getAsLong());
        JsonObject listed = new JsonObject();
        listed.add("id", order.get("restaurantId"));
        listed.add("name", restaurant == null ? null : restaurant.get("name"));
        listed.add("currency", restaurant == null ? null : restaurant.get("currency"));
        copy.add("restaurant", listed);
        if (DELIVERED.equals(order.getAsJsonObject("status").get("name").getAsString()) && !rated(order)) {
            JsonObject params = new JsonObject();
            if ("delivery".equals(Store.text(order, "service"))) {
                params.addProperty("delivery_time", "Tempo de entrega");
            } else {
                params.addProperty("takeout_time", "Tempo de preparo");
            }
            params.addProperty("packing", "Embalagem");
            params.addProperty("food", "Comida");
            params.addProperty("price_benefits", "Custo-benefício");
            copy.add("rating_params", params);
        }
        return copy;
    }

    private static boolean rated(JsonObject order) {
        for (JsonElement e : Store.array("ratings")) {
            if (order.get("id").getAsString().equals(Store.text(e.getAsJsonObject(), "pedido_id"))) {
                return true;
            }
        }
        return false;
    }
}
