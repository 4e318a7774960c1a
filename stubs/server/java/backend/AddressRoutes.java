// Replacement for the app's backend (a stand-in, not the real service): the user's addresses
// (kept in each user record's "addresses"), and the two outside services the registration screen
// calls, computed from data/streets.json: postmon's CEP lookup and Google's geocoding.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AddressRoutes {

    private static final String[] TEXT_FIELDS = {"cep", "estado", "cidade", "bairro", "logradouro", "numero",
            "complemento", "referencia", "full_address"};
    private static final List<String> COUNTRY_NAMES = Arrays.asList("brasil", "brazil", "paraguay", "paraguai");

    public static void register(Router router) {
        String user = BackendServer.LARAVEL + "user/{id}/";
        router.register("POST", BackendServer.API_HOST, user + "address", new Router.Handler() {
            @Override
            public Response handle(Request request) {
                JsonObject address = new JsonObject();
                address.addProperty("id", nextAddressId());
                for (String field : TEXT_FIELDS) {
                    address.addProperty(field, request.form.containsKey(field) ? request.form.get(field) : "");
                }
                address.addProperty("latitude", request.form.containsKey("latitude") ? Double.parseDouble(request.form.get("latitude")) : 0.0);
                address.addProperty("longitude", request.form.containsKey("longitude") ? Double.parseDouble(request.form.get("longitude")) : 0.0);
                JsonArray addresses = addresses(request.param("id"));
                addresses.add(address);
                address.addProperty("is_default", false);
                if ("true".equals(request.form.get("is_default"))) {
                    makeDefault(addresses, address);
                }
                return Response.json(200, address);
            }
        });
        router.register("GET", BackendServer.API_HOST, user + "address", new Router.Handler() {
            @Override
            public Response handle(Request request) {
                return Response.json(200, addresses(request.param("id")));
            }
        });
        router.register("POST", BackendServer.API_HOST, user + "address/{aid}/is_default", new Router.Handler() {
            @Override
            public Response handle(Request request) {
                JsonArray addresses = addresses(request.param("id"));
                JsonObject address = Store.find(addresses, "id", request.param("aid"));
                if (address == null) {
                    return Response.error(404, "address_not_found");
                }
                makeDefault(addresses, address);
                return Response.json(200, address);
            }
        });
        // Removal: the ids come as address_0, address_1, ...
        router.register("POST", BackendServer.API_HOST, user + "addresses", new Router.Handler() {
            @Override
            public Response handle(Request request) {
                JsonArray addresses = addresses(request.param("id"));
                for (int i = 0; request.form.containsKey("address_" + i); i++) {
                    addresses.remove(Store.find(addresses, "id", request.form.get("address_" + i)));
                }
                return Response.json(200, addresses);
            }
        });

        // estado_info holds only nome and cidade_info is absent, while postmon also sends the IBGE
        // code and area for the state and the town.
        router.register("GET", "api.postmon.com.br", "/v1/cep/{cep}", new Router.Handler() {
            @Override
            public Response handle(Request request) {
                for (JsonElement e : Store.array("streets")) {
                    JsonObject street = e.getAsJsonObject();
                    if (digits(text(street, "cep")).equals(digits(request.param("cep")))) {
                        JsonObject body = new JsonObject();
                        body.addProperty("cep", digits(text(street, "cep")));
                        // A CEP that covers a whole town has no street or neighbourhood.
                        if (!text(street, "logradouro").isEmpty()) {
                            body.addProperty("logradouro", text(street, "logradouro"));
                            body.addProperty("bairro", text(street, "bairro"));
                        }
                        body.addProperty("cidade", text(street, "cidade"));
                        body.addProperty("estado", text(street, "estado"));
                        JsonObject state = new JsonObject();
                        state.addProperty("nome", text(street, "estado_nome"));
                        body.add("estado_info", state);
                        return Response.json(200, body);
                    }
                }
                return Response.error(404, "not_found");
            }
        });
        // No API key is read, while Google answers REQUEST_DENIED without one; results also lack
        // the place_id, types and the geometry's viewport and location_type that Google sends.
        router.register("GET", "maps.googleapis.com", "/maps/api/geocode/json", new Router.Handler() {
            @Override
            public Response handle(Request request) {
                JsonArray results = geocode(request.param("address"), request.param("components"));
                JsonObject body = new JsonObject();
                body.addProperty("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
                body.add("results", results);
                return Response.json(200, body);
            }
        });
    }

    /** The user's record in users (made when missing) and its "addresses" list. */
    public static JsonArray addresses(String userId) {
        JsonObject user = AccountRoutes.find("id", userId);
        if (user == null) {
            user = new JsonObject();
            user.addProperty("id", Integer.parseInt(userId));
            Store.array("users").add(user);
        }
        if (!user.has("addresses")) {
            user.add("addresses", new JsonArray());
        }
        return user.getAsJsonArray("addresses");
    }

    /** Address ids are unique across all users. */
    private static int nextAddressId() {
        int next = 1;
        for (JsonElement user : Store.array("users")) {
            if (user.getAsJsonObject().has("addresses")) {
                next = Math.max(next, Store.nextId(user.getAsJsonObject().getAsJsonArray("addresses")));
            }
        }
        return next;
    }

    private static void makeDefault(JsonArray addresses, JsonObject address) {
        for (JsonElement e : addresses) {
            e.getAsJsonObject().addProperty("is_default", e == address);
        }
    }

    /**
     * Google's geocoding on streets.json. The query's comma- or " - "-separated parts are read as:
     * a CEP (8 digits), a town, a state, a country, a house number, or else a street name, whose
     * words (of 4 letters or more) must all be in the street's name. Parts naming only towns give
     * one result per town at the mean of its streets.
     */
    static JsonArray geocode(String query, String components) {
        String country = components != null && components.startsWith("country:") ? components.substring(8) : null;
        List<String> names = new ArrayList<>();
        List<String> towns = new ArrayList<>();
        String cep = null;
        for (String part : plain(query == null ? "" : query).split(",| - ")) {
            part = part.trim();
            if (part.matches("\\d{5}-?\\d{3}")) {
                cep = digits(part);
            } else if (isPlace(part, "cidade")) {
                towns.add(part);
            } else if (!part.isEmpty() && !part.matches("\\d+") && !isPlace(part, "estado") && !isPlace(part, "estado_nome")
                    && !COUNTRY_NAMES.contains(part)) {
                names.add(part);
            }
        }
        JsonArray results = new JsonArray();
        Map<String, List<JsonObject>> townStreets = new LinkedHashMap<>();
        for (JsonElement e : Store.array("streets")) {
            JsonObject street = e.getAsJsonObject();
            String town = plain(text(street, "cidade"));
            if ((country != null && !country.equals(text(street, "pais"))) || (!towns.isEmpty() && !towns.contains(town))) {
                continue;
            }
            if (cep != null) {
                if (cep.equals(digits(text(street, "cep")))) {
                    results.add(result(street, true));
                }
            } else if (!names.isEmpty()) {
                if (!text(street, "logradouro").isEmpty() && names(plain(text(street, "logradouro")), names)) {
                    results.add(result(street, true));
                }
            } else if (!towns.isEmpty()) {
                if (!townStreets.containsKey(town)) {
                    townStreets.put(town, new ArrayList<JsonObject>());
                }
                townStreets.get(town).add(street);
            }
        }
        for (List<JsonObject> streets : townStreets.values()) {
            JsonObject town = streets.get(0).deepCopy();
            double lat = 0, lng = 0;
            for (JsonObject street : streets) {
                lat += street.get("lat").getAsDouble() / streets.size();
                lng += street.get("lng").getAsDouble() / streets.size();
            }
            town.addProperty("lat", lat);
            town.addProperty("lng", lng);
            results.add(result(town, false));
        }
        return results;
    }

    private static boolean names(String streetName, List<String> names) {
        for (String name : names) {
            boolean words = false, missing = false;
            for (String word : name.split("[ .]+")) {
                if (word.length() >= 4) {
                    words = true;
                    missing |= !streetName.contains(word);
                }
            }
            if (words && !missing) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPlace(String part, String field) {
        for (JsonElement e : Store.array("streets")) {
            if (plain(text(e.getAsJsonObject(), field)).equals(part)) {
                return true;
            }
        }
        return false;
    }

    /** One geocoding result: the street (or only its town) with its components, as Google lays them out per country. */
    private static JsonObject result(JsonObject street, boolean withStreet) {
        boolean brazil = "BR".equals(text(street, "pais"));
        JsonArray parts = new JsonArray();
        String route = withStreet ? text(street, "logradouro") : "";
        String bairro = withStreet ? text(street, "bairro") : "";
        String cep = withStreet ? text(street, "cep") : "";
        component(parts, route, route, "route");
        component(parts, bairro, bairro, brazil ? "sublocality" : "neighborhood", "political");
        component(parts, text(street, "cidade"), text(street, "cidade"), brazil ? "administrative_area_level_2" : "locality", "political");
        component(parts, text(street, "estado_nome"), text(street, "estado"), "administrative_area_level_1", "political");
        // The country's long name is fixed here, whatever language is requested, while Google
        // localizes it (Brazil in English).
        component(parts, brazil ? "Brasil" : "Paraguay", text(street, "pais"), "country", "political");
        if (cep.length() == 5) {
            component(parts, cep, cep, "postal_code_prefix", "postal_code");
        } else {
            component(parts, cep, cep, "postal_code");
        }
        StringBuilder formatted = new StringBuilder(route);
        if (!bairro.isEmpty() && brazil) {
            formatted.append(route.isEmpty() ? "" : " - ").append(bairro);
        }
        formatted.append(formatted.length() == 0 ? "" : ", ").append(text(street, "cidade"));
        formatted.append(brazil ? " - " + text(street, "estado") : "");
        formatted.append(cep.isEmpty() ? "" : ", " + cep).append(brazil ? ", Brasil" : ", Paraguay");
        JsonObject location = new JsonObject();
        location.addProperty("lat", street.get("lat").getAsDouble());
        location.addProperty("lng", street.get("lng").getAsDouble());
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        JsonObject result = new JsonObject();
        result.add("address_components", parts);
        result.addProperty("formatted_address", formatted.toString());
        result.add("geometry", geometry);
        return result;
    }

    private static void component(JsonArray parts, String longName, String shortName, String... types) {
        if (longName.isEmpty()) {
            return;
        }
        JsonObject part = new JsonObject();
        part.addProperty("long_name", longName);
        part.addProperty("short_name", shortName);
        JsonArray typeList = new JsonArray();
        for (String type : types) {
            typeList.add(type);
        }
        part.add("types", typeList);
        parts.add(part);
    }

    private static String text(JsonObject object, String field) {
        return object.has(field) && !object.get(field).isJsonNull() ? object.get(field).getAsString() : "";
    }

    private static String digits(String text) {
        return text == null ? "" : text.replaceAll("\\D", "");
    }

    /** Lower case without accents. */
    private static String plain(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }
}
