// Replacement for the app's backend (a stand-in, not the real service): a restaurant's own page
// BASE_URL + urlbase + "/rest.php?restaurant=<id>&lang=<lang>", which a geofence notification
// fetches before opening the restaurant. It answers the restaurant with its menu, as the menu file
// does (RestaurantRoutes), or "null" when no restaurant with that id has that urlbase.
package backend;

import com.google.gson.JsonObject;

public class GeofenceRoutes {

    public static void register(final Router router) {
        router.register("GET", BackendServer.API_HOST, BackendServer.LARAVEL + "{urlbase}/rest.php", new Router.Handler() {
            @Override
            public Response handle(Request request) throws Exception {
                String id = request.param("restaurant");
                JsonObject restaurant = RestaurantRoutes.find(Long.parseLong(id));
                if (restaurant == null || !request.pathParams.get("urlbase").equals(restaurant.get("urlbase").getAsString())) {
                    return Response.json(200, "null");
                }
                return router.dispatch(new Request("GET", BackendServer.FILES_HOST,
                        "/json/cardapio/1/" + request.param("lang") + "/restaurant_" + id, ""));
            }
        });
    }
}
