/*
 * Local stand-in for the app's servers (not the real service): JSON reading and string quoting
 * for the requests the app sends (rating votes, download stats) and the answers the stand-in
 * writes, done by Gson, the JSON library the app itself uses.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.Strictness;
import com.google.gson.ToNumberPolicy;

final class Json {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().setStrictness(Strictness.STRICT)
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private Json() {
    }

    /** Parses one JSON value: Map, List, String, Long, Double, Boolean or null; bad JSON is an IllegalArgumentException. */
    static Object parse(String text) {
        try {
            Object v = GSON.fromJson(text, Object.class);
            if (v == null && !text.trim().equals("null")) throw new IllegalArgumentException("JSON expected");
            return v;
        } catch (JsonParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** A JSON string literal for s, or null for a null s. */
    static String q(String s) {
        return GSON.toJson(s);
    }
}
