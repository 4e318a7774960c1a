// Replacement for the app's backend (a stand-in, not the real service): what a handler answers.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class Response {

    private static final Gson GSON = new Gson();

    public int status;
    public String body;
    public String contentType;
    /** Binary body (an image); when set it is sent instead of body. */
    public byte[] bytes;
    /** Extra headers as {name, value}, sent in order (a name may repeat). */
    public final List<String[]> headers = new ArrayList<>();

    public Response(int status, String body, String contentType) {
        this.status = status;
        this.body = body;
        this.contentType = contentType;
    }

    /** A JsonElement, a String holding JSON, or any object Gson can write. */
    public static Response json(int status, Object value) {
        String body = value instanceof String ? (String) value : GSON.toJson(value);
        return new Response(status, body, "application/json; charset=UTF-8");
    }

    public static Response text(int status, String body) {
        return new Response(status, body, "text/plain; charset=UTF-8");
    }

    /** {"error": code} */
    public static Response error(int status, String code) {
        JsonObject body = new JsonObject();
        body.addProperty("error", code);
        return json(status, body);
    }

    public static Response bytes(int status, byte[] bytes, String contentType) {
        Response response = new Response(status, "", contentType);
        response.bytes = bytes;
        return response;
    }

    public Response header(String name, String value) {
        headers.add(new String[]{name, value});
        return this;
    }
}
