// Stands in for Firebase Realtime Database's Query: orderByChild, startAt, limitToFirst and
// limitToLast over the in-memory tree of FirebaseDatabase, in Firebase's order.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {

    final FirebaseDatabase db;
    final List<String> path;
    private final String orderBy;
    private final Object start;
    private final Integer limitFirst;
    private final Integer limitLast;

    Query(FirebaseDatabase db, List<String> path, String orderBy, Object start, Integer limitFirst, Integer limitLast) {
        this.db = db;
        this.path = path;
        this.orderBy = orderBy;
        this.start = start;
        this.limitFirst = limitFirst;
        this.limitLast = limitLast;
    }

    public Query orderByChild(String child) {
        // A second orderByChild just replaces the first here, unlike Firebase, which throws when a
        // query's order is set twice.
        return new Query(db, path, child, start, limitFirst, limitLast);
    }

    public Query startAt(double value) {
        return new Query(db, path, orderBy, value, limitFirst, limitLast);
    }

    public Query limitToFirst(int limit) {
        // A limit already set is silently replaced here, unlike Firebase, which throws when
        // limitToFirst or limitToLast is called on a query that already has a limit.
        return new Query(db, path, orderBy, start, limit, null);
    }

    public Query limitToLast(int limit) {
        return new Query(db, path, orderBy, start, null, limit);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.addListener(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.addListener(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        db.removeListener(this, listener);
    }

    boolean sameSpec(Query other) {
        return path.equals(other.path) && Objects.equals(orderBy, other.orderBy) && Objects.equals(start, other.start)
                && Objects.equals(limitFirst, other.limitFirst) && Objects.equals(limitLast, other.limitLast);
    }

    /** What this query sees now: the node itself, or its ordered, filtered and limited children. */
    DataSnapshot snapshotNow() {
        Object value = db.valueAt(path);
        String key = path.isEmpty() ? null : path.get(path.size() - 1);
        if (orderBy == null && start == null && limitFirst == null && limitLast == null) {
            return new DataSnapshot(key, value, null);
        }
        Map<?, ?> children = value instanceof Map ? (Map<?, ?>) value : Collections.emptyMap();
        List<String> keys = new ArrayList<>();
        for (Object k : children.keySet()) keys.add((String) k);
        keys.sort((a, b) -> {
            int byValue = FirebaseDatabase.compareValues(sortValue(children.get(a)), sortValue(children.get(b)));
            return byValue != 0 ? byValue : FirebaseDatabase.compareKeys(a, b);
        });
        if (start != null) keys.removeIf(k -> FirebaseDatabase.compareValues(sortValue(children.get(k)), start) < 0);
        if (limitFirst != null && keys.size() > limitFirst) keys = new ArrayList<>(keys.subList(0, limitFirst));
        if (limitLast != null && keys.size() > limitLast) keys = new ArrayList<>(keys.subList(keys.size() - limitLast, keys.size()));
        Map<String, Object> selected = new HashMap<>();
        for (String k : keys) selected.put(k, children.get(k));
        return new DataSnapshot(key, selected.isEmpty() ? null : Collections.unmodifiableMap(selected),
                Collections.unmodifiableList(keys));
    }

    private Object sortValue(Object child) {
        if (orderBy == null) return null;
        Object v = child;
        for (String k : orderBy.split("/")) {
            if (!(v instanceof Map)) return null;
            v = ((Map<?, ?>) v).get(k);
        }
        return v;
    }
}
