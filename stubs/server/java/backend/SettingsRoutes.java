// Replacement for the app's backend (a stand-in, not the real service): GET settings, whose keys
// the splash screen stores as strings in the default preferences.
package backend;

public class SettingsRoutes {

    public static void register(Router router) {
        router.register("GET", BackendServer.API_HOST, BackendServer.LARAVEL + "settings", new Router.Handler() {
            @Override
            public Response handle(Request request) {
                return Response.json(200, Store.object("settings"));
            }
        });
    }
}
