// Replacement for the app's backend (a stand-in, not the real service): one request as the
// handlers see it.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class Request {

    public final String method;
    /** Lower case, without port. */
    public final String host;
    /** Raw (undecoded) path, e.g. "/v1.3/settings". */
    public final String path;
    public final String body;
    public final Map<String, String> pathParams = new HashMap<>();
    public final Map<String, String> query = new HashMap<>();
    public final Map<String, String> form = new HashMap<>();
    /** Keys in lower case. */
    public final Map<String, String> headers = new HashMap<>();

    public Request(String method, String host, String path, String body) {
        this.method = method;
        this.host = host;
        this.path = path;
        this.body = body;
    }

    /** A path param, else a form param, else a query param, else null. */
    public String param(String name) {
        if (pathParams.containsKey(name)) {
            return pathParams.get(name);
        }
        return form.containsKey(name) ? form.get(name) : query.get(name);
    }

    public String header(String name) {
        return headers.get(name.toLowerCase());
    }

    /** The body as JSON (for the requests that post JSON). */
    public JsonElement json() {
        return new JsonParser().parse(body);
    }

    /** Reads "a=1&b=2&" pairs; the app appends GET params unencoded, so undecodable text stays raw. */
    static void parseInto(String text, Map<String, String> into) {
        if (text == null) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }
}
