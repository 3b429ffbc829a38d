/*
 * Replacement for the Realtime Database transaction data: the node a transaction reads and sets.
 */
package com.google.firebase.database;

public class MutableData {
    Object value;

    MutableData(Object value) {
        this.value = value;
    }

    public <T> T getValue(Class<T> valueType) {
        return convert(value, valueType);
    }

    public void setValue(Object value) {
        this.value = value;
    }

    static <T> T convert(Object node, Class<T> valueType) {
        Object java = DataSnapshot.toJava(node);
        return java == null ? null : FirebaseDatabase.GSON.fromJson(FirebaseDatabase.GSON.toJsonTree(java), valueType);
    }
}
