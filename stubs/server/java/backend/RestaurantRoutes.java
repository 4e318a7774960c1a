// Replacement for the app's backend (a stand-in, not the real service): restaurants near an
// address (OnionUtil.URL_LARAVEL_LISTA_RESTAURANTES), one restaurant as seen from an address
// (URL_LARAVEL_PERSONAL_RESTAURANTE), the menu files (URL_CARDAPIO_S3), the rating summary
// (URL_LARAVEL_RESUME_RATING) and the images (OnionUtil.getUrlImage). Data: restaurants.json
// (restaurants with their menus) and ratings.json (RestaurantUserRating objects; other routes may
// append to it).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class RestaurantRoutes {

    public static void register(Router router) {
        // Form: latitude, longitude (cep too, not needed here). Nearest first, within near_km.
        router.register("POST", BackendServer.API_HOST, BackendServer.LARAVEL + "restaurants", new Router.Handler() {
            @Override
            public Response handle(Request request) {
                final double lat = Double.parseDouble(request.param("latitude"));
                final double lng = Double.parseDouble(request.param("longitude"));
                List<JsonObject> near = new ArrayList<>();
                for (JsonElement e : Store.object("restaurants").getAsJsonArray("restaurants")) {
                    JsonObject listed = listed(e.getAsJsonObject(), lat, lng);
                    if (listed != null) {
                        near.add(listed);
                    }
                }
                Collections.sort(near, new Comparator<JsonObject>() {
                    @Override
                    public int compare(JsonObject a, JsonObject b) {
                        return Double.compare(a.get("km").getAsDouble(), b.get("km").getAsDouble());
                    }
                });
                JsonArray list = new JsonArray();
                for (JsonObject r : near) {
                    r.remove("km");
                    list.add(r);
                }
                JsonObject body = new JsonObject();
                body.add("urlbase", Store.object("restaurants").get("urlbase"));
                body.add("list", list);
                return Response.json(200, body);
            }
        });

        // Query: restaurant_id, cep, latitude, longitude. "null" when unknown or not near.
        router.register("GET", BackendServer.API_HOST, BackendServer.LARAVEL + "restaurant/personal", new Router.Handler() {
            @Override
            public Response handle(Request request) {
                JsonObject restaurant = find(Long.parseLong(request.param("restaurant_id")));
                if (restaurant == null || request.param("latitude") == null) {
                    return Response.json(200, restaurant == null ? "null" : withoutMenu(restaurant).toString());
                }
                JsonObject listed = listed(restaurant, Double.parseDouble(request.param("latitude")),
                        Double.parseDouble(request.param("longitude")));
                if (listed != null) {
                    listed.remove("km");
                }
                return Response.json(200, listed == null ? "null" : listed.toString());
            }
        });

        // The menu file: the restaurant with its menu; featured items carry their item.
        router.register("GET", BackendServer.FILES_HOST, "/json/cardapio/{version}/{lang}/{file}", new Router.Handler() {
            @Override
            public Response handle(Request request) {
                String file = request.pathParams.get("file");
                JsonObject restaurant = file.startsWith("restaurant_")
                        ? find(Long.parseLong(file.substring("restaurant_".length()))) : null;
                if (restaurant == null) {
                    return Response.json(200, "null");
                }
                JsonObject copy = restaurant.deepCopy();
                JsonObject menu = copy.getAsJsonObject("menu");
                for (JsonElement f : menu.getAsJsonArray("featured")) {
                    JsonObject featured = f.getAsJsonObject();
                    JsonObject item = item(menu, featured.get("item_id").getAsLong());
                    if (item != null) {
                        featured.add("item", item);
                    }
                }
                return Response.json(200, copy);
            }
        });

        router.register("GET", BackendServer.API_HOST, BackendServer.LARAVEL + "restaurant/{id}/rating/resume", new Router.Handler() {
            @Override
            public Response handle(Request request) {
                int id = Integer.parseInt(request.pathParams.get("id"));
                boolean showPrivate = !"false".equals(request.param("show_private"));
                String[] names = {"delivery_time", "takeout_time", "packing", "food", "price_benefits"};
                double[] sums = new double[names.length];
                int[] counts = new int[names.length];
                JsonArray list = new JsonArray();
                int total = 0;
                for (JsonElement e : ratingsOf(id)) {
                    JsonObject rating = e.getAsJsonObject();
                    total++;
                    for (JsonElement v : rating.getAsJsonArray("ratings")) {
                        for (int i = 0; i < names.length; i++) {
                            if (names[i].equals(v.getAsJsonObject().get("name").getAsString())) {
                                sums[i] += v.getAsJsonObject().get("value").getAsDouble();
                                counts[i]++;
                            }
                        }
                    }
                    if (showPrivate || !rating.has("private_comment") || !rating.get("private_comment").getAsBoolean()) {
                        list.add(rating);
                    }
                }
                JsonObject body = new JsonObject();
                body.addProperty("total", total);
                for (int i = 0; i < names.length; i++) {
                    body.addProperty(names[i], counts[i] == 0 ? 0 : sums[i] / counts[i]);
                }
                body.addProperty("rating", averageRating(id));
                body.add("list", list);
                return Response.json(200, body);
            }
        });

        router.register("GET", BackendServer.FILES_HOST, "/img/{size}/{name}", new Router.Handler() {
            @Override
            public Response handle(Request request) throws Exception {
                File file = new File(new File(Store.DATA_DIR, "img"), request.pathParams.get("name"));
                if (!file.isFile()) {
                    return Response.error(404, "not_found");
                }
                return Response.bytes(200, Files.readAllBytes(file.toPath()), "image/png");
            }
        });
    }

    /** The live restaurant (with its menu), or null. */
    public static JsonObject find(long id) {
        for (JsonElement e : Store.object("restaurants").getAsJsonArray("restaurants")) {
            if (e.getAsJsonObject().get("id").getAsLong() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Great-circle distance in km. */
    public static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The restaurant as listed for a place: no menu, distance, tags; null past near_km. */
    private static JsonObject listed(JsonObject restaurant, double lat, double lng) {
        double km = distanceKm(lat, lng, restaurant.get("latitude").getAsDouble(), restaurant.get("longitude").getAsDouble());
        if (km > Store.object("restaurants").get("near_km").getAsDouble()) {
            return null;
        }
        JsonObject listed = withoutMenu(restaurant);
        listed.addProperty("km", km);
        listed.addProperty("distance", String.format(Locale.US, "%.1f", km));
        JsonObject tags = listed.getAsJsonObject("restaurant_tags");
        if (restaurant.has("delivery_fee")) {
            tags.add("delivery", restaurant.get("delivery_fee"));
        }
        if (ratingsOf(restaurant.get("id").getAsInt()).size() > 0) {
            tags.addProperty("average_rating", String.format(Locale.US, "%.1f", averageRating(restaurant.get("id").getAsInt())));
        }
        return listed;
    }

    private static JsonObject withoutMenu(JsonObject restaurant) {
        JsonObject copy = restaurant.deepCopy();
        copy.remove("menu");
        return copy;
    }

    static JsonObject item(JsonObject menu, long id) {
        for (JsonElement c : menu.getAsJsonArray("categories")) {
            for (JsonElement i : c.getAsJsonObject().getAsJsonArray("itens")) {
                if (i.getAsJsonObject().get("id").getAsLong() == id) {
                    return i.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static List<JsonElement> ratingsOf(int restaurantId) {
        List<JsonElement> ratings = new ArrayList<>();
        for (JsonElement e : Store.array("ratings")) {
            if (e.getAsJsonObject().get("restaurant_id").getAsInt() == restaurantId) {
                ratings.add(e);
            }
        }
        return ratings;
    }

    private static double averageRating(int restaurantId) {
        double sum = 0;
        List<JsonElement> ratings = ratingsOf(restaurantId);
        for (JsonElement e : ratings) {
            sum += e.getAsJsonObject().get("total_rating").getAsDouble();
        }
        return ratings.isEmpty() ? 0 : sum / ratings.size();
    }
}
