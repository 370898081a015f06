package app.data.json;

import com.google.gson.Gson;

/**
 * The app's one Gson instance and its shortcuts.
 */
public final class JsonCodec {

    public static final Gson GSON = new Gson();

    private JsonCodec() {
    }

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}
