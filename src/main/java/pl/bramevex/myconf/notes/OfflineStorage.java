package pl.bramevex.myconf.notes;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pl.bramevex.myconf.common.Log;

/**
 * Key-value store of objects in a private file of the app (getFilesDir), one file per name, e.g.
 * "bcards_7". The file holds one JSON object mapping each key to the Gson form of its object, in
 * the order the keys were first stored. Calls are synchronized on the class, so reads and writes
 * never interleave.
 */
public class OfflineStorage {

    private static final String TAG = "OfflineStorage";
    private static final String CHARSET = "UTF-8";

    private static final Gson gson = new Gson();

    private OfflineStorage() {
    }

    /**
     * Stores the object under the key, replacing what the key held.
     */
    public static synchronized <T> void put(Context ctx, String fileName, String key, T object, Class<T> clazz) {
        JsonObject all = read(ctx, fileName);
        all.add(key, gson.toJsonTree(object, clazz));
        write(ctx, fileName, all);
    }

    /**
     * The object stored under the key, or null when there is none.
     */
    public static synchronized <T> T get(Context ctx, String fileName, String key, Class<T> clazz) {
        JsonElement element = read(ctx, fileName).get(key);
        return element != null ? gson.fromJson(element, clazz) : null;
    }

    /**
     * All stored objects in storing order, as a new list the caller may change; empty when the file
     * holds none.
     */
    public static synchronized <T> List<T> getAll(Context ctx, String fileName, Class<T> clazz) {
        List<T> objects = new ArrayList<T>();
        for (Map.Entry<String, JsonElement> entry : read(ctx, fileName).entrySet()) {
            objects.add(gson.fromJson(entry.getValue(), clazz));
        }
        return objects;
    }

    /**
     * Replaces the whole content of the file with the given objects, each stored under
     * String.valueOf(object.hashCode()), the key BCardsManager.persist stores a card under. The
     * array class gives the class the objects are written as.
     */
    public static synchronized <T> void putAll(Context ctx, String fileName, List<T> objects, Class<T[]> arrayClazz) {
        JsonObject all = new JsonObject();
        Class<?> clazz = arrayClazz.getComponentType();
        for (T object : objects) {
            all.add(String.valueOf(object.hashCode()), gson.toJsonTree(object, clazz));
        }
        write(ctx, fileName, all);
    }

    /**
     * Drops what the key holds; nothing happens when it holds nothing.
     */
    public static synchronized void remove(Context ctx, String fileName, String key) {
        JsonObject all = read(ctx, fileName);
        if (all.remove(key) != null) {
            write(ctx, fileName, all);
        }
    }

    /**
     * The file's content; an empty object when the file does not exist or cannot be read.
     */
    private static JsonObject read(Context ctx, String fileName) {
        try {
            Reader reader = new InputStreamReader(ctx.openFileInput(fileName), CHARSET);
            try {
                JsonElement content = JsonParser.parseReader(reader);
                if (content.isJsonObject()) {
                    return content.getAsJsonObject();
                }
            } finally {
                reader.close();
            }
        } catch (FileNotFoundException e) {
            // nothing stored yet
        } catch (IOException | JsonParseException e) {
            Log.e(TAG, "Can't read " + fileName);
        }
        return new JsonObject();
    }

    private static void write(Context ctx, String fileName, JsonObject content) {
        try {
            OutputStream out = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(gson.toJson(content).getBytes(CHARSET));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Can't write " + fileName);
        }
    }
}
