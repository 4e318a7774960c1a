// Replacement for the app's backend (a stand-in, not the real service): the app-level session
// login (POST OnionUtil.URL_LARAVEL_LOGIN). No other route asks for the cookie.
package backend;

import com.google.gson.JsonObject;

import java.util.UUID;

public class SessionRoutes {

    public static void register(Router router) {
        router.register("POST", BackendServer.API_HOST, BackendServer.LARAVEL + "login", new Router.Handler() {
            @Override
            public Response handle(Request request) {
                JsonObject app = Store.object("session");
                if (!app.get("email").getAsString().equals(request.form.get("email"))
                        || !app.get("password").getAsString().equals(request.form.get("password"))) {
                    return Response.error(401, "invalid_credentials");
                }
                // The app keeps the text between the first '=' and ';', so the value has no '='.
                String session = UUID.randomUUID().toString().replace("-", "");
                JsonObject body = new JsonObject();
                body.addProperty("status", "ok");
                return Response.json(200, body).header("Set-Cookie", "laravel_session=" + session + "; path=/");
            }
        });
    }
}
