// Replacement for the app's backend (a stand-in, not the real service): user accounts (sign-up,
// login by e-mail or Facebook, recovery, language, notification preferences, password change) and
// establishment suggestions. Users live in users.json with their "addresses"; passwords are kept
// as the app sends them (OnionUtil.encode). Field errors answer {"field":["code",...]}.
// Seed logins: 1 maria@ / senha123 (address), 2 joao@ / senha456 (no address), 3 ana@ / senha789
// (no phone), 4 pedro@ by Facebook id 100000000000002; all @foodapp.example.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Registers the account handlers on the Router, all on API_HOST under the LARAVEL prefix, where
 * they read the Request's query, form or path parameters. Users are the JsonObjects in Store's
 * "users" array, looked up with find and changed in place, so a sign-up, language, password or
 * notification change shows in every later lookup. Sign-up checks every field before answering 400
 * with all the codes it found, while the login, lookup and preference handlers stop at the first
 * failure, with error bodies built by add and field. Password change always answers 200 and
 * reports its outcome in "code" instead. Each user sent back goes through view, which gives a deep
 * copy without "password" and leaves the stored user unchanged.
 */
public class AccountRoutes {

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");

    public static void register(Router r) {
        final String api = BackendServer.API_HOST;
        final String base = BackendServer.LARAVEL;

        // Sign-up: manual (password) or Facebook (facebook_id).
        r.register("POST", api, base + "user", new Router.Handler() {
            public Response handle(Request q) {
                Map<String, List<String>> errors = new LinkedHashMap<>();
                String name = trim(q.form.get("name"));
                String email = trim(q.form.get("email"));
                String phone = trim(q.form.get("phone")).replaceAll("\\D", "");
                String country = q.form.containsKey("country_code") ? q.form.get("country_code") : "+55";
                String facebookId = trim(q.form.get("facebook_id"));
                if (name.isEmpty()) {
                    add(errors, "name", "name_required");
                }
                if (email.isEmpty()) {
                    add(errors, "email", "email_required");
                } else if (!EMAIL.matcher(email).matches()) {
                    add(errors, "email", "email_invalid");
                } else if (find("email", email) != null) {
                    add(errors, "email", "email_already_exists");
                }
                if (phone.isEmpty()) {
                    add(errors, "phone", "phone_required");
                } else if ("+595".equals(country) ? phone.length() != 9 : phone.length() < 10 || phone.length() > 11) {
                    add(errors, "phone", "phone_invalid");
                } else if (find("phone", phone) != null) {
                    add(errors, "phone", "phone_already_exists");
                }
                if (facebookId.isEmpty() && trim(q.form.get("password")).length() < 6) {
                    add(errors, "password", "password_must_be_at_least_6");
                }
                if (!trim(q.form.get("birthday")).isEmpty() && !DATE.matcher(q.form.get("birthday")).matches()) {
                    add(errors, "birthday", "birthday_bad_format");
                }
                if (!errors.isEmpty()) {
                    return Response.json(400, errors);
                }
                JsonArray users = Store.array("users");
                int id = Store.nextId(users);
                JsonObject user = new JsonObject();
                user.addProperty("id", id);
                user.addProperty("name", name);
                user.addProperty("email", email);
                user.addProperty("phone", phone);
                user.addProperty("country_code", country);
                user.add("birthday", null);
                user.add("gender", null);
                user.addProperty("user_code", name.split(" ")[0].toUpperCase() + id);
                user.addProperty("lang", q.form.containsKey("lang_code") ? q.form.get("lang_code") : "pt");
                user.addProperty("facebook_id", facebookId.isEmpty() ? null : facebookId);
                user.addProperty("password", facebookId.isEmpty() ? q.form.get("password") : null);
                user.add("addresses", new JsonArray());
                users.add(user);
                return Response.json(200, view(user));
            }
        });

        r.register("GET", api, base + "user/auth", new Router.Handler() {
            public Response handle(Request q) {
                String email = trim(q.query.get("email"));
                String password = trim(q.query.get("password"));
                if (email.isEmpty()) {
                    return field(400, "email", "email_required");
                }
                if (!EMAIL.matcher(email).matches()) {
                    return field(400, "email", "email_invalid");
                }
                if (password.isEmpty()) {
                    return field(400, "password", "password_required");
                }
                JsonObject user = find("email", email);
                if (user == null || !password.equals(Store.text(user, "password"))) {
                    return field(400, "email", "email_or_password_invalid");
                }
                return Response.json(200, view(user));
            }
        });

        r.register("GET", api, base + "user/auth_facebook", new Router.Handler() {
            public Response handle(Request q) {
                String facebookId = trim(q.query.get("facebook_id"));
                if (facebookId.isEmpty()) {
                    return field(400, "facebook_id", "facebook_id_required");
                }
                if (trim(q.query.get("access_token")).isEmpty()) {
                    return field(400, "access_token", "access_token_required");
                }
                JsonObject user = find("facebook_id", facebookId);
                if (user == null) {
                    return field(400, "facebook_id", "facebook_id_not_exists");
                }
                return Response.json(200, view(user));
            }
        });

        r.register("GET", api, base + "user", new Router.Handler() {
            public Response handle(Request q) {
                JsonObject user = find("id", trim(q.query.get("user_id")));
                return user == null ? field(404, "user_id", "user_not_found") : Response.json(200, view(user));
            }
        });

        r.register("GET", api, base + "recovery_password", new Router.Handler() {
            public Response handle(Request q) {
                if (find("email", trim(q.query.get("email"))) == null) {
                    return field(400, "email", "email_not_exists");
                }
                JsonObject body = new JsonObject();
                body.addProperty("status", "ok");
                return Response.json(200, body);
            }
        });

        r.register("PUT", api, base + "user/{id}", new Router.Handler() {
            public Response handle(Request q) {
                JsonObject user = find("id", q.pathParams.get("id"));
                if (user == null) {
                    return field(404, "user_id", "user_not_found");
                }
                if (q.query.containsKey("lang")) {
                    user.addProperty("lang", q.query.get("lang"));
                }
                return Response.json(200, view(user));
            }
        });

        // Push registration (POST), its removal at logout (DELETE) and the notification boxes (PUT).
        r.register("POST", api, base + "user_preference/notification", new Router.Handler() {
            public Response handle(Request q) {
                return preference(find("id", trim(q.form.get("user_id"))), q);
            }
        });
        r.register("PUT", api, base + "user_preference/notification/{id}", new Router.Handler() {
            public Response handle(Request q) {
                return preference(find("id", q.pathParams.get("id")), q);
            }
        });
        r.register("DELETE", api, base + "user_preference/notification/{id}", new Router.Handler() {
            public Response handle(Request q) {
                JsonObject user = find("id", q.pathParams.get("id"));
                if (user == null) {
                    return field(404, "user_id", "user_not_found");
                }
                user.remove("registration_id");
                return Response.json(200, new JsonObject());
            }
        });

        // On BASE_URL: {"code": 0 ok, 2 invalid new password, 4 unknown user, 5 current password wrong}.
        r.register("POST", api, base + "password_change.php", new Router.Handler() {
            public Response handle(Request q) {
                JsonObject user = find("id", trim(q.form.get("user_id")));
                int code;
                if (user == null) {
                    code = 4;
                } else if (!trim(q.form.get("actual_password")).equals(Store.text(user, "password"))) {
                    code = 5;
                } else if (trim(q.form.get("new_password")).length() < 6) {
                    code = 2;
                } else {
                    user.addProperty("password", q.form.get("new_password"));
                    code = 0;
                }
                JsonObject body = new JsonObject();
                body.addProperty("code", code);
                body.addProperty("user_id", user == null ? 0 : user.get("id").getAsInt());
                return Response.json(200, body);
            }
        });

        r.register("POST", api, base + "sugestao", new Router.Handler() {
            public Response handle(Request q) {
                JsonObject suggestion = new JsonObject();
                for (String key : new String[]{"name_establishment", "city_establishment", "comment", "user_id"}) {
                    suggestion.addProperty(key, q.form.get(key));
                }
                Store.array("suggestions").add(suggestion);
                return Response.json(200, suggestion);
            }
        });
    }

    /** The user with this field value (compared as text), or null. */
    public static JsonObject find(String key, String value) {
        return Store.find(Store.array("users"), key, value);
    }

    /** The user as the app reads it: everything but the password. */
    public static JsonObject view(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("password");
        return copy;
    }

    private static Response preference(JsonObject user, Request q) {
        if (user == null) {
            return field(404, "user_id", "user_not_found");
        }
        if (q.form.containsKey("registrationID")) {
            user.addProperty("registration_id", q.form.get("registrationID"));
        }
        if (!user.has("notification")) {
            user.add("notification", new JsonObject());
        }
        for (String key : new String[]{"isOn", "calls_and_orders", "email"}) {
            if (q.form.containsKey(key)) {
                user.getAsJsonObject("notification").addProperty(key, q.form.get(key));
            }
        }
        return Response.json(200, user.getAsJsonObject("notification"));
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    private static void add(Map<String, List<String>> errors, String key, String code) {
        if (!errors.containsKey(key)) {
            errors.put(key, new ArrayList<String>());
        }
        errors.get(key).add(code);
    }

    private static Response field(int status, String key, String code) {
        Map<String, List<String>> errors = new LinkedHashMap<>();
        add(errors, key, code);
        return Response.json(status, errors);
    }
}
