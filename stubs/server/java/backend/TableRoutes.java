// Replacement for the app's backend (a stand-in, not the real service): table service. Waiter calls
// and bill-close requests (OnionUtil.URL_LARAVEL_CHAMAR_GARCOM) are kept in table_calls.json; the
// open bill sums the user's indoor orders at a restaurant (orders.json) that the restaurant has not
// closed yet (an order it closed carries "bill_closed": true), plus the waiter's percentage when the
// restaurant charges it ("porcentagem_garcom").
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

public class TableRoutes {

    static final double WAITER_PERCENTAGE = 0.10;

    public static void register(Router r) {
        final String base = BackendServer.LARAVEL;

        // Form: table, login_id, qrcode_data, and call_type=fechar_conta for a bill-close request.
        r.register("POST", BackendServer.API_HOST, base + "restaurant/{restaurant}/chamado", new Router.Handler() {
            public Response handle(Request q) {
                JsonObject call = new JsonObject();
                call.addProperty("restaurant_id", Integer.parseInt(q.pathParams.get("restaurant")));
                call.addProperty("table", q.param("table"));
                call.addProperty("login_id", q.param("login_id"));
                call.addProperty("qrcode_data", q.param("qrcode_data"));
                call.addProperty("call_type", q.param("call_type") == null ? "chamar_garcom" : q.param("call_type"));
                call.addProperty("created_at", Store.now());
                JsonArray calls = Store.array("table_calls");
                synchronized (calls) {
                    calls.add(call);
                }
                JsonObject body = new JsonObject();
                body.addProperty("code", 0);
                return Response.json(200, body);
            }
        });

        // The open bill as model.ContaResponse reads it: amounts as strings, one item per order line.
        r.register("GET", BackendServer.API_HOST, base + "restaurant/{restaurant}/login/{user}/contaabertacomitens", new Router.Handler() {
            public Response handle(Request q) {
                int restaurantId = Integer.parseInt(q.pathParams.get("restaurant"));
                JsonObject restaurant = RestaurantRoutes.find(restaurantId);
                JsonArray itens = new JsonArray();
                double subtotal = 0;
                String modified = null;
                for (JsonElement e : Store.array("orders")) {
                    JsonObject order = e.getAsJsonObject();
                    if (order.get("restaurantId").getAsInt() != restaurantId
                            || !q.pathParams.get("user").equals(order.get("userId").getAsString())
                            || !"indoor".equals(Store.text(order, "service"))
                            || (order.has("bill_closed") && order.get("bill_closed").getAsBoolean())) {
                        continue;
                    }
                    for (JsonElement l : order.getAsJsonArray("listItemPedido")) {
                        JsonObject line = l.getAsJsonObject();
                        JsonObject item = RestaurantRoutes.item(restaurant.getAsJsonObject("menu"), line.get("item_id").getAsLong());
                        JsonObject row = new JsonObject();
                        row.addProperty("nome", item.get("name").getAsString());
                        row.addProperty("quantidade", line.get("quantidade").getAsInt());
                        row.addProperty("total", money(line.get("total").getAsDouble()));
                        itens.add(row);
                    }
                    subtotal += order.get("total").getAsDouble();
                    String created = order.get("created_at").getAsString();
                    if (modified == null || created.compareTo(modified) > 0) {
                        modified = created;
                    }
                }
                if (modified == null) {
                    JsonObject body = new JsonObject();
                    body.addProperty("code", 1);
                    body.addProperty("msg", "Nenhuma conta aberta.");
                    return Response.json(404, body);
                }
                double garcom = restaurant.get("porcentagem_garcom").getAsBoolean()
                        ? Math.round(subtotal * WAITER_PERCENTAGE * 100) / 100.0 : 0;
                JsonObject conta = new JsonObject();
                conta.add("itens", itens);
                conta.addProperty("subtotal", money(subtotal));
                conta.addProperty("garcom", money(garcom));
                conta.addProperty("total", money(subtotal + garcom));
                conta.addProperty("modified_at", modified);
                return Response.json(200, conta);
            }
        });
    }

    private static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }
}
