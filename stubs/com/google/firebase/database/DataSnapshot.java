/*
 * Replacement for the Realtime Database snapshot: one node of the tree as it was read.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** The node at path below node, or null where the path leaves the tree. */
    static Object nodeAt(Object node, String path) {
        for (String key : DatabaseReference.keys(path))
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return node;
    }

    public DataSnapshot child(String path) {
        String[] keys = DatabaseReference.keys(path);
        return new DataSnapshot(keys[keys.length - 1], nodeAt(value, path));
    }

    public boolean hasChild(String path) {
        return child(path).value != null;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    /** Children in key order. */
    public Iterable<DataSnapshot> getChildren() {
        ArrayList<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map)
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                children.add(new DataSnapshot(entry.getKey().toString(), entry.getValue()));
        return children;
    }

    /** Map, ArrayList (for keys 0..n-1), Long, Double, Boolean, String or null. */
    public Object getValue() {
        return toJava(value);
    }

    public <T> T getValue(Class<T> valueType) {
        return MutableData.convert(value, valueType);
    }

    static Object toJava(Object node) {
        if (!(node instanceof Map))
            return node;
        Map<?, ?> map = (Map<?, ?>) node;
        boolean isList = true;
        // Only keys exactly 0 to size-1 make a list here. The Realtime Database also makes a list
        // from sparse integer keys when more than half the slots up to the largest key are filled,
        // and it pads the gaps with null.
        for (int i = 0; i < map.size() && isList; i++)
            isList = map.containsKey(String.valueOf(i));
        if (isList) {
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < map.size(); i++)
                list.add(toJava(map.get(String.valueOf(i))));
            return list;
        }
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet())
            result.put(entry.getKey().toString(), toJava(entry.getValue()));
        return result;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }
}
