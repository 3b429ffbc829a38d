/*
 * Replacement for the Realtime Database client, which no registry serves. It keeps one JSON tree
 * for the process, in memory, and answers every reference from it. Values are held as Map, Long,
 * Double, Boolean and String; objects are mapped by their public fields through Gson.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;
import java.util.TreeMap;

/**
 * Data lives only in process memory, with no server sync or persistence.
 */
public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    static final Gson GSON = new Gson();
    private final Map<String, Object> root = new TreeMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null)
            instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    synchronized Object read(String path) {
        return DataSnapshot.nodeAt(root, path);
    }

    /** Writes value at path; null, or an object with no fields, removes the node and empty parents. */
    @SuppressWarnings("unchecked")
    synchronized void write(String path, Object value) {
        String[] keys = DatabaseReference.keys(path);
        Object plain = toPlain(value == null ? null : GSON.toJsonTree(value));
        // A value that is not a map, written at the root, leaves the tree empty here, where the
        // real database would store it at the root.
        if (keys.length == 0) {
            root.clear();
            if (plain instanceof Map)
                root.putAll((Map<String, Object>) plain);
            return;
        }
        writeInto(root, keys, 0, plain);
    }

    @SuppressWarnings("unchecked")
    private static void writeInto(Map<String, Object> node, String[] keys, int index, Object value) {
        String key = keys[index];
        if (index == keys.length - 1) {
            if (value == null)
                node.remove(key);
            else
                node.put(key, value);
            return;
        }
        Object child = node.get(key);
        if (!(child instanceof Map)) {
            if (value == null)
                return;
            child = new TreeMap<String, Object>();
            node.put(key, child);
        }
        writeInto((Map<String, Object>) child, keys, index + 1, value);
        if (((Map<?, ?>) child).isEmpty())
            node.remove(key);
    }

    /** JSON to the stored form: lists become maps keyed "0", "1", …, and the server timestamp resolves now. */
    static Object toPlain(JsonElement element) {
        if (element == null || element.isJsonNull())
            return null;
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean())
                return primitive.getAsBoolean();
            if (primitive.isString())
                return primitive.getAsString();
            double number = primitive.getAsDouble();
            return number == Math.rint(number) && !Double.isInfinite(number) ? (Object) (long) number : number;
        }
        Map<String, Object> map = new TreeMap<>();
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++)
                putPlain(map, String.valueOf(i), array.get(i));
        } else {
            JsonObject object = element.getAsJsonObject();
            // Resolves to the device clock at write time, where the real database uses the
            // server's clock.
            if (object.size() == 1 && object.has(".sv") && "timestamp".equals(object.get(".sv").getAsString()))
                return System.currentTimeMillis();
            for (Map.Entry<String, JsonElement> entry : object.entrySet())
                putPlain(map, entry.getKey(), entry.getValue());
        }
        return map.isEmpty() ? null : map;
    }

    private static void putPlain(Map<String, Object> map, String key, JsonElement element) {
        Object value = toPlain(element);
        if (value != null)
            map.put(key, value);
    }
}
