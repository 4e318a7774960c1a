// Replacement for the app's backend (a stand-in, not the real service): orders (OnionUtil.
// URL_LARAVEL_ENVIAR_PEDIDO), delivery fee, item availability per service, currency conversion,
// coupons (URL_GET_COUPONS, URL_LARAVEL_CONSULTA_CUPOM) and the cart's suggestions file.
// Data: orders.json, every order as the app posted it (OrderToPost fields) plus the server's "id",
// "status" ({name, color} as model.Status reads it), "created_at" and "total" (items + delivery
// fee - coupon discount); coupons.json (a coupon's owner "user_id", optional "restaurant_id", and
// "used_by", the users whose orders carried it); restaurants.json (radius, fee, currencies).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.Map;

public class OrderRoutes {

    public static void register(Router r) {
        final String api = BackendServer.API_HOST;
        final String base = BackendServer.LARAVEL;

        // Body: OrderToPost JSON. 412 when the user has no phone and the order brings none.
        r.register("POST", api, base + "restaurant/{restaurant}/user/{user}/pedido", new Router.Handler() {
            public Response handle(Request q) {
                JsonObject order = q.json().getAsJsonObject();
                JsonObject user = AccountRoutes.find("id", q.pathParams.get("user"));
                if (user == null || RestaurantRoutes.find(Long.parseLong(q.pathParams.get("restaurant"))) == null) {
                    return msg(400, "Não foi possível enviar o pedido.");
                }
                String phone = Store.text(order, "phone");
                if (phone != null && !phone.isEmpty()) {
                    user.addProperty("phone", phone.replaceAll("\\D", ""));
                    if (Store.text(order, "country_code") != null) {
                        user.addProperty("country_code", Store.text(order, "country_code"));
                    }
                }
                if (Store.text(user, "phone") == null || Store.text(user, "phone").isEmpty()) {
                    return msg(412, "Informe seu celular para enviar o pedido.");
                }
                if (!order.has("listItemPedido") || order.getAsJsonArray("listItemPedido").size() == 0) {
                    return msg(400, "O pedido não tem itens.");
                }
                JsonArray orders = Store.array("orders");
                double total = 0;
                synchronized (orders) {
                    for (JsonElement line : order.getAsJsonArray("listItemPedido")) {
                        total += line.getAsJsonObject().get("total").getAsDouble();
                    }
                    if (order.has("taxa_entrega")) {
                        total += order.get("taxa_entrega").getAsDouble();
                    }
                    if (order.has("cupom_desconto")) {
                        total -= order.get("cupom_desconto").getAsDouble();
                    }
                    order.addProperty("id", Store.nextId(orders));
                    JsonObject status = new JsonObject();
                    status.addProperty("name", "Pedido recebido");
                    status.addProperty("color", "blue");
                    order.add("status", status);
                    order.addProperty("created_at", Store.now());
                    order.addProperty("total", Math.max(0, Math.round(total * 100) / 100.0));
                    orders.add(order);
                }
                JsonObject coupon = Store.find(Store.array("coupons"), "coupon_id", Store.text(order, "cupom_id"));
                if (coupon != null) {
                    coupon.getAsJsonArray("used_by").add(user.get("id"));
                }
                JsonObject body = new JsonObject();
                body.addProperty("code", 0);
                return Response.json(200, body);
            }
        });

        // Query: latitude, longitude, cep. The restaurant's fee within its delivery radius, else 404.
        r.register("GET", api, base + "restaurant/{id}/taxa_entrega", new Router.Handler() {
            public Response handle(Request q) {
                JsonObject restaurant = RestaurantRoutes.find(Long.parseLong(q.pathParams.get("id")));
                if (restaurant == null || !restaurant.has("delivery_radius_km") || q.param("latitude") == null) {
                    return msg(404, "Não entregamos neste endereço.");
                }
                double km = RestaurantRoutes.distanceKm(Double.parseDouble(q.param("latitude")), Double.parseDouble(q.param("longitude")),
                        restaurant.get("latitude").getAsDouble(), restaurant.get("longitude").getAsDouble());
                if (km > restaurant.get("delivery_radius_km").getAsDouble()) {
                    return msg(404, "Não entregamos neste endereço.");
                }
                JsonObject body = new JsonObject();
                body.addProperty("cep", q.param("cep"));
                body.add("taxa", restaurant.get("delivery_fee"));
                return Response.json(200, body);
            }
        });

        // Body: OrderToPost JSON with the candidate "service". {"code":200} when the restaurant
        // offers it and every item may be ordered for it (an item's "services_kind", if any).
        r.register("POST", api, base + "check-items-service-availability", new Router.Handler() {
            public Response handle(Request q) {
                JsonObject order = q.json().getAsJsonObject();
                String service = Store.text(order, "service");
                JsonObject restaurant = RestaurantRoutes.find(order.get("restaurantId").getAsLong());
                if (restaurant == null || !offers(restaurant.getAsJsonArray("services_kind"), service)) {
                    return refusal("Serviço indisponível", "Este estabelecimento não oferece " + service + ".");
                }
                for (JsonElement line : order.getAsJsonArray("listItemPedido")) {
                    JsonObject item = RestaurantRoutes.item(restaurant.getAsJsonObject("menu"), line.getAsJsonObject().get("item_id").getAsLong());
                    if (item != null && item.has("services_kind") && !offers(item.getAsJsonArray("services_kind"), service)) {
                        return refusal("Itens indisponíveis", item.get("name").getAsString() + " não está disponível para " + service + ".");
                    }
                }
                JsonObject body = new JsonObject();
                body.addProperty("code", 200);
                return Response.json(200, body);
            }
        });

        // Form: id_currency_from, id_currency_to, value. Rates: restaurants.json "currencies".
        r.register("POST", api, base + "exchange_value", new Router.Handler() {
            public Response handle(Request q) {
                JsonArray currencies = Store.object("restaurants").getAsJsonArray("currencies");
                JsonObject from = Store.find(currencies, "id", q.param("id_currency_from"));
                JsonObject to = Store.find(currencies, "id", q.param("id_currency_to"));
                if (from == null || to == null || q.param("value") == null) {
                    return msg(404, "Moeda desconhecida.");
                }
                double value = Double.parseDouble(q.param("value")) * from.get("value_in_brl").getAsDouble()
                        / to.get("value_in_brl").getAsDouble();
                JsonObject body = new JsonObject();
                body.addProperty("value", Math.round(value * 100) / 100.0);
                body.add("prefix", to.get("prefix"));
                return Response.json(200, body);
            }
        });

        // The user's coupons not yet used.
        r.register("GET", api, base + "user/{id}/cupons", new Router.Handler() {
            public Response handle(Request q) {
                JsonArray list = new JsonArray();
                for (JsonElement e : Store.array("coupons")) {
                    JsonObject coupon = e.getAsJsonObject();
                    if (q.pathParams.get("id").equals(Store.text(coupon, "user_id"))
                            && !coupon.getAsJsonArray("used_by").contains(new JsonPrimitive(Integer.parseInt(q.pathParams.get("id"))))) {
                        list.add(coupon);
                    }
                }
                JsonObject body = new JsonObject();
                body.add("list", list);
                return Response.json(200, body);
            }
        });

        // Query: restaurant, code, user_id. The coupon, or 404/401 {"msg"}.
        r.register("GET", api, base + "cupom/consulta", new Router.Handler() {
            public Response handle(Request q) {
                JsonObject coupon = Store.find(Store.array("coupons"), "coupon_code", q.param("code"));
                if (coupon == null) {
                    return msg(404, "Cupom não encontrado.");
                }
                String user = q.param("user_id");
                if (Store.text(coupon, "user_id") != null && !Store.text(coupon, "user_id").equals(user)) {
                    return msg(401, "Este cupom pertence a outra pessoa.");
                }
                if (user == null || coupon.getAsJsonArray("used_by").contains(new JsonPrimitive(Integer.parseInt(user)))) {
                    return msg(401, "Este cupom já foi usado.");
                }
                if (Store.text(coupon, "restaurant_id") != null && !Store.text(coupon, "restaurant_id").equals(q.param("restaurant"))) {
                    return msg(401, "Este cupom não vale neste estabelecimento.");
                }
                return Response.json(200, coupon);
            }
        });

        // For each item ordered at the restaurant, the items ordered with it:
        // {"<itemId>":[{"itemId":..,"categoryId":..,"freq":<orders with both>}, ...]}.
        r.register("GET", BackendServer.FILES_HOST, "/json/recomendacao/restaurant/{file}", new Router.Handler() {
            public Response handle(Request q) {
                String file = q.pathParams.get("file");
                JsonObject restaurant = file.startsWith("restaurant_")
                        ? RestaurantRoutes.find(Long.parseLong(file.substring("restaurant_".length()))) : null;
                if (restaurant == null) {
                    return Response.error(404, "not_found");
                }
                Map<Long, Map<Long, Integer>> together = new LinkedHashMap<>();
                for (JsonElement e : Store.array("orders")) {
                    JsonObject order = e.getAsJsonObject();
                    if (order.get("restaurantId").getAsLong() != restaurant.get("id").getAsLong()) {
                        continue;
                    }
                    for (JsonElement a : order.getAsJsonArray("listItemPedido")) {
                        long itemA = a.getAsJsonObject().get("item_id").getAsLong();
                        if (!together.containsKey(itemA)) {
                            together.put(itemA, new LinkedHashMap<Long, Integer>());
                        }
                        for (JsonElement b : order.getAsJsonArray("listItemPedido")) {
                            long itemB = b.getAsJsonObject().get("item_id").getAsLong();
                            Integer freq = together.get(itemA).get(itemB);
                            if (itemB != itemA) {
                                together.get(itemA).put(itemB, freq == null ? 1 : freq + 1);
                            }
                        }
                    }
                }
                JsonObject body = new JsonObject();
                for (Map.Entry<Long, Map<Long, Integer>> entry : together.entrySet()) {
                    JsonArray suggestions = new JsonArray();
                    for (Map.Entry<Long, Integer> other : entry.getValue().entrySet()) {
                        JsonObject suggestion = new JsonObject();
                        suggestion.addProperty("itemId", other.getKey());
                        suggestion.addProperty("categoryId", categoryOf(restaurant, other.getKey()));
                        suggestion.addProperty("freq", other.getValue());
                        suggestions.add(suggestion);
                    }
                    body.add(String.valueOf(entry.getKey()), suggestions);
                }
                return Response.json(200, body);
            }
        });
    }

    static Response msg(int status, String msg) {
        JsonObject body = new JsonObject();
        body.addProperty("msg", msg);
        return Response.json(status, body);
    }

    private static Response refusal(String title, String msg) {
        JsonObject body = new JsonObject();
        body.addProperty("code", 409);
        body.addProperty("title", title);
        body.addProperty("msg", msg);
        return Response.json(200, body);
    }

    private static boolean offers(JsonArray services, String service) {
        for (JsonElement s : services) {
            if (s.getAsJsonObject().get("name").getAsString().equals(service)) {
                return true;
            }
        }
        return false;
    }

    private static Long categoryOf(JsonObject restaurant, long itemId) {
        for (JsonElement c : restaurant.getAsJsonObject("menu").getAsJsonArray("categories")) {
            for (JsonElement i : c.getAsJsonObject().getAsJsonArray("itens")) {
                if (i.getAsJsonObject().get("id").getAsLong() == itemId) {
                    return c.getAsJsonObject().get("id").getAsLong();
                }
            }
        }
        return null;
    }
}
