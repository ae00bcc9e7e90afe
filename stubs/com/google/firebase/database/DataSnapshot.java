// Stands in for Firebase Realtime Database's DataSnapshot: an immutable view of a node (or of a
// query's ordered children) of FirebaseDatabase's in-memory tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * child walks nested maps one path segment at a time; a missing segment, or a segment under a
 * non-map value, gives a null-valued snapshot.
 */
public class DataSnapshot {

    private final String key;
    private final Object value;
    /** The children's order for a query result; null means Firebase's key order. */
    private final List<String> order;

    DataSnapshot(String key, Object value, List<String> order) {
        this.key = key;
        this.value = value;
        this.order = order;
    }

    public DataSnapshot child(String path) {
        Object v = value;
        String k = key;
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            v = v instanceof Map ? ((Map<?, ?>) v).get(part) : null;
            k = part;
        }
        return new DataSnapshot(k, v, null);
    }

    public Object getValue() {
        return FirebaseDatabase.copyOut(value);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (!(value instanceof Map)) return children;
        Map<?, ?> map = (Map<?, ?>) value;
        List<String> keys = order;
        if (keys == null) {
            keys = new ArrayList<>();
            for (Object k : map.keySet()) keys.add((String) k);
            keys.sort(FirebaseDatabase::compareKeys);
        }
        for (String k : keys) children.add(new DataSnapshot(k, map.get(k), null));
        return children;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public boolean exists() {
        return value != null;
    }

    public String getKey() {
        return key;
    }

    /**
     * Unlike Firebase's public DataSnapshot, which has no such method, this compares values and
     * child order, ignoring the key.
     */
    boolean sameAs(DataSnapshot other) {
        return Objects.equals(value, other.value) && Objects.equals(order, other.order);
    }
}
