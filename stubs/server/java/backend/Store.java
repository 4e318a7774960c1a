// Replacement for the app's backend (a stand-in, not the real service): its in-memory state, one
// JSON document per data file (stubs/server/data/<name>.json), loaded on first use, and the lookups
// the routes share on its records.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class Store {

    /** Relative to the project dir (the working directory of tests and the start command). */
    public static final String DATA_DIR = System.getProperty("backend.data", "stubs/server/data");

    private static final Map<String, JsonElement> documents = new HashMap<>();

    private Store() {
    }

    /** The live document: changes made to it last until reset(). */
    public static synchronized JsonElement get(String name) {
        JsonElement document = documents.get(name);
        if (document == null) {
            try {
                byte[] bytes = Files.readAllBytes(new File(DATA_DIR, name + ".json").toPath());
                document = new JsonParser().parse(new String(bytes, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("No data file " + name + ".json in " + DATA_DIR, e);
            }
            documents.put(name, document);
        }
        return document;
    }

    public static JsonObject object(String name) {
        return get(name).getAsJsonObject();
    }

    public static JsonArray array(String name) {
        return get(name).getAsJsonArray();
    }

    /** Drops all changes; the next read loads the data files again. */
    public static synchronized void reset() {
        documents.clear();
    }

    /** The record whose key has this value (compared as text), or null; an empty value finds none. */
    public static JsonObject find(JsonArray records, String key, String value) {
        for (JsonElement element : records) {
            JsonObject record = element.getAsJsonObject();
            if (value != null && !value.isEmpty() && value.equals(text(record, key))) {
                return record;
            }
        }
        return null;
    }

    /** One more than the greatest "id" among the records (1 when there are none). */
    public static int nextId(JsonArray records) {
        int max = 0;
        for (JsonElement element : records) {
            max = Math.max(max, element.getAsJsonObject().get("id").getAsInt());
        }
        return max + 1;
    }

    /** Now, as records keep their times ("created_at"): "yyyy-MM-dd HH:mm:ss", which sorts as text. */
    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** The value as text, or null when the key is missing or null. */
    public static String text(JsonObject record, String key) {
        JsonElement value = record.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
