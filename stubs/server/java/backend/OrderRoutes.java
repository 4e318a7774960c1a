// Replacement for the app's backend (a stand-in, not the real service): orders (OnionUtil.
// URL_LARAVEL_ENVIAR_PEDIDO). Data: orders.json, every order as the app posted it (OrderToPost
// fields) plus the server's "id", "status" ({name, color} as model.Status reads it), "created_at"
// and "total" (items + delivery fee - coupon discount).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;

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
                String phone = text(order, "phone");
                if (phone != null && !phone.isEmpty()) {
                    user.addProperty("phone", phone.replaceAll("\\D", ""));
                    if (text(order, "country_code") != null) {
                        user.addProperty("country_code", text(order, "country_code"));
                    }
                }
                if (text(user, "phone") == null || text(user, "phone").isEmpty()) {
                    return msg(412, "Informe seu celular para enviar o pedido.");
                }
                if (!order.has("listItemPedido") || order.getAsJsonArray("listItemPedido").size() == 0) {
                    return msg(400, "O pedido não tem itens.");
                }
                JsonArray orders = Store.array("orders");
                int id = 0;
                double total = 0;
                synchronized (orders) {
                    for (JsonElement o : orders) {
                        id = Math.max(id, o.getAsJsonObject().get("id").getAsInt());
                    }
                    for (JsonElement line : order.getAsJsonArray("listItemPedido")) {
                        total += line.getAsJsonObject().get("total").getAsDouble();
                    }
                    if (order.has("taxa_entrega")) {
                        total += order.get("taxa_entrega").getAsDouble();
                    }
                    if (order.has("cupom_desconto")) {
                        total -= order.get("cupom_desconto").getAsDouble();
                    }
                    order.addProperty("id", id + 1);
                    JsonObject status = new JsonObject();
                    status.addProperty("name", "Pedido recebido");
                    status.addProperty("color", "blue");
                    order.add("status", status);
                    order.addProperty("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    order.addProperty("total", Math.max(0, Math.round(total * 100) / 100.0));
                    orders.add(order);
                }
                JsonObject body = new JsonObject();
                body.addProperty("code", 0);
                return Response.json(200, body);
            }
        });
    }

    static Response msg(int status, String msg) {
        JsonObject body = new JsonObject();
        body.addProperty("msg", msg);
        return Response.json(status, body);
    }

    static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
