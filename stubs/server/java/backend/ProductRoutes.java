// Replacement for the app's backend (a stand-in, not the real service): the products near an
// address (OnionUtil.URL_LARAVEL_LISTA_PRODUTOS) and a user's recommendations
// (OnionUtil.BASE_URL_S3 + "json/recomendacao/user/user_<id>"). Data: restaurants.json (menus)
// and orders.json (the orders the server has, as the app posts them).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ProductRoutes {

    public static void register(Router router) {
        // Form: latitude, longitude (cep too, not needed here). One row per menu category name,
        // with the items of the nearby restaurants that take orders, nearest restaurant first.
        router.register("POST", BackendServer.API_HOST, BackendServer.LARAVEL + "products", new Router.Handler() {
            @Override
            public Response handle(Request request) {
                final double lat = Double.parseDouble(request.param("latitude"));
                final double lng = Double.parseDouble(request.param("longitude"));
                JsonObject data = Store.object("restaurants");
                List<JsonObject> near = new ArrayList<>();
                for (JsonElement e : data.getAsJsonArray("restaurants")) {
                    JsonObject r = e.getAsJsonObject();
                    double km = RestaurantRoutes.distanceKm(lat, lng, r.get("latitude").getAsDouble(), r.get("longitude").getAsDouble());
                    if (km <= data.get("near_km").getAsDouble() && isTrue(r, "make_order") && !isFalse(r, "isAcceptingOrder")) {
                        JsonObject listed = r.deepCopy();
                        listed.addProperty("distance", String.format(Locale.US, "%.1f", km));
                        near.add(listed);
                    }
                }
                Collections.sort(near, new Comparator<JsonObject>() {
                    @Override
                    public int compare(JsonObject a, JsonObject b) {
                        return Double.compare(a.get("distance").getAsDouble(), b.get("distance").getAsDouble());
                    }
                });
                Map<String, JsonArray> rows = new LinkedHashMap<>();
                for (JsonObject r : near) {
                    JsonObject menu = (JsonObject) r.remove("menu");
                    for (JsonElement c : menu.getAsJsonArray("categories")) {
                        JsonObject category = c.getAsJsonObject();
                        if (isFalse(category, "available")) {
                            continue;
                        }
                        String name = category.get("name").getAsString();
                        if (!rows.containsKey(name)) {
                            rows.put(name, new JsonArray());
                        }
                        for (JsonElement item : category.getAsJsonArray("itens")) {
                            JsonObject product = new JsonObject();
                            product.add("item", item);
                            product.add("restaurant", r);
                            rows.get(name).add(product);
                        }
                    }
                }
                JsonArray list = new JsonArray();
                for (Map.Entry<String, JsonArray> row : rows.entrySet()) {
                    JsonObject categoryProduct = new JsonObject();
                    categoryProduct.addProperty("titulo", row.getKey());
                    categoryProduct.addProperty("layout", "TRES_COLUNAS");
                    categoryProduct.add("produtos", row.getValue());
                    list.add(categoryProduct);
                }
                JsonObject body = new JsonObject();
                body.add("list", list);
                return Response.json(200, body);
            }
        });

        // The items the user ordered most (summed quantities), [{"item":id,"restaurant":id}]; [] when none.
        router.register("GET", BackendServer.FILES_HOST, "/json/recomendacao/user/{file}", new Router.Handler() {
            @Override
            public Response handle(Request request) {
                String file = request.pathParams.get("file");
                if (!file.startsWith("user_")) {
                    return Response.error(404, "not_found");
                }
                long userId = Long.parseLong(file.substring("user_".length()));
                final Map<String, Integer> counts = new LinkedHashMap<>();
                for (JsonElement e : Store.array("orders")) {
                    JsonObject order = e.getAsJsonObject();
                    if (order.get("userId").getAsLong() != userId || !order.has("listItemPedido")) {
                        continue;
                    }
                    for (JsonElement i : order.getAsJsonArray("listItemPedido")) {
                        JsonObject line = i.getAsJsonObject();
                        String key = line.get("item_id").getAsLong() + "/" + order.get("restaurantId").getAsLong();
                        int quantity = line.has("quantidade") ? line.get("quantidade").getAsInt() : 1;
                        counts.put(key, (counts.containsKey(key) ? counts.get(key) : 0) + quantity);
                    }
                }
                List<String> keys = new ArrayList<>(counts.keySet());
                Collections.sort(keys, new Comparator<String>() {
                    @Override
                    public int compare(String a, String b) {
                        return counts.get(b) - counts.get(a);
                    }
                });
                JsonArray list = new JsonArray();
                for (String key : keys) {
                    JsonObject recommendation = new JsonObject();
                    recommendation.addProperty("item", Long.parseLong(key.split("/")[0]));
                    recommendation.addProperty("restaurant", Long.parseLong(key.split("/")[1]));
                    list.add(recommendation);
                }
                return Response.json(200, list);
            }
        });
    }

    private static boolean isTrue(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() && o.get(name).getAsBoolean();
    }

    private static boolean isFalse(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() && !o.get(name).getAsBoolean();
    }
}
