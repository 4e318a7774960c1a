// Replacement for the app's backend (a stand-in, not the real service): the user's referral code
// (my credits screen, OnionUtil.URL_GET_USERCODE), from the user's "user_code" in users.json.
package backend;

import com.google.gson.JsonObject;

public class CreditRoutes {

    public static void register(Router r) {
        r.register("GET", BackendServer.API_HOST, BackendServer.LARAVEL + "user/{id}/user_code", new Router.Handler() {
            public Response handle(Request q) {
                JsonObject user = AccountRoutes.find("id", q.pathParams.get("id"));
                if (user == null) {
                    return Response.error(404, "user_not_found");
                }
                JsonObject body = new JsonObject();
                body.add("user_code", user.get("user_code"));
                return Response.json(200, body);
            }
        });
    }
}
