// Stands in for Firebase Realtime Database (com.google.firebase:firebase-database): one in-memory
// JSON tree per process, seeded from backend-data.json on the classpath, with value listeners and
// callbacks posted to the main looper as Firebase does.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.functions.AppBackend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    /** The whole tree: null or an immutable Map (every write copies the maps along its path). */
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        final boolean once;
        boolean active = true;
        DataSnapshot last;

        Registration(Query query, ValueEventListener listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }
    }

    private FirebaseDatabase() {
        root = loadSeed();
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    /** Puts the tree back to the seed and drops every listener (tests share one process). */
    public static synchronized void reset() {
        FirebaseDatabase db = getInstance();
        synchronized (db) {
            db.root = loadSeed();
            for (Registration r : db.registrations) r.active = false;
            db.registrations.clear();
        }
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.emptyList());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    /** Backend-side read (what the Admin SDK would see now): the value at a "/"-separated path. */
    public Object read(String path) {
        return getReference(path).snapshotNow().getValue();
    }

    // ----- tree access, used by DatabaseReference / Query -----

    synchronized Object valueAt(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    void write(List<String> path, Object value, DatabaseReference.CompletionListener listener, DatabaseReference ref) {
        Object normalized = normalize(value, System.currentTimeMillis());
        synchronized (this) {
            root = put(root, path, 0, normalized);
        }
        post(this::deliverAll);
        // The completion listener here always gets a null error, and no security rules are
        // checked, unlike Firebase, which passes a DatabaseError when the server rejects a write.
        if (listener != null) post(() -> listener.onComplete(null, ref));
        String pathString = String.join("/", path);
        post(() -> AppBackend.onWrite(pathString));
    }

    void transact(List<String> path, Transaction.Handler handler, DatabaseReference ref) {
        Transaction.Result result;
        synchronized (this) {
            // doTransaction runs exactly once here, on the current value and under the lock,
            // unlike Firebase, which may call it several times and can first call it with a cached
            // or null value before the server's value arrives.
            result = handler.doTransaction(new MutableData(copyOut(valueAt(path))));
            if (result.success) write(path, result.value, null, ref);
        }
        DataSnapshot now = ref.snapshotNow();
        post(() -> handler.onComplete(null, result.success, now));
    }

    void addListener(Query query, ValueEventListener listener, boolean once) {
        Registration r = new Registration(query, listener, once);
        synchronized (this) {
            registrations.add(r);
        }
        post(() -> deliver(r));
    }

    synchronized void removeListener(Query query, ValueEventListener listener) {
        Iterator<Registration> it = registrations.iterator();
        while (it.hasNext()) {
            Registration r = it.next();
            if (r.listener == listener && r.query.sameSpec(query)) {
                r.active = false;
                it.remove();
            }
        }
    }

    private void deliverAll() {
        List<Registration> copy;
        synchronized (this) {
            copy = new ArrayList<>(registrations);
        }
        for (Registration r : copy) deliver(r);
    }

    /** Fires a listener on its first delivery and afterwards only when what it sees has changed. */
    private void deliver(Registration r) {
        if (!r.active) return;
        DataSnapshot now = r.query.snapshotNow();
        if (r.last != null && r.last.sameAs(now)) return;
        r.last = now;
        if (r.once) {
            synchronized (this) {
                registrations.remove(r);
            }
            r.active = false;
        }
        // onCancelled is never called in this stub, unlike Firebase, which calls it when security
        // rules refuse a listener.
        r.listener.onDataChange(now);
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Returns a copy of node with value put at path[i..]; empty maps disappear as in Firebase. */
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        Map<String, Object> map = new HashMap<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) map.put((String) e.getKey(), e.getValue());
        }
        String key = path.get(i);
        Object child = put(map.get(key), path, i + 1, value);
        if (child == null) map.remove(key);
        else map.put(key, child);
        return map.isEmpty() ? null : Collections.unmodifiableMap(map);
    }

    // ----- values -----

    /**
     * Turns what the app writes into tree values: whole numbers become Long, other numbers Double,
     * beans become maps of their getters, ServerValue.TIMESTAMP becomes the current time, nulls
     * and empty maps are dropped.
     */
    static Object normalize(Object value, long now) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
                return ((Number) value).longValue();
            }
            if (d == Math.rint(d) && Math.abs(d) < 9.0e18) return (long) d;
            return d;
        }
        if (value instanceof Map) {
            Map<?, ?> in = (Map<?, ?>) value;
            if (in.size() == 1 && "timestamp".equals(in.get(".sv"))) return now;
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : in.entrySet()) {
                String key = String.valueOf(e.getKey());
                DatabaseReference.checkKey(key);
                Object v = normalize(e.getValue(), now);
                if (v != null) out.put(key, v);
            }
            return out.isEmpty() ? null : Collections.unmodifiableMap(out);
        }
        if (value instanceof List) {
            Map<String, Object> indexed = new HashMap<>();
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) indexed.put(String.valueOf(i), list.get(i));
            return normalize(indexed, now);
        }
        return normalize(beanToMap(value), now);
    }

    /** Firebase's class mapping: public no-argument getX()/isX() getters and public fields. */
    private static Map<String, Object> beanToMap(Object bean) {
        // Annotations such as @Exclude and @PropertyName are not honoured here, unlike Firebase's
        // class mapping, which skips excluded members and renames annotated ones.
        Map<String, Object> map = new HashMap<>();
        for (Method m : bean.getClass().getMethods()) {
            String name = m.getName();
            if (m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers())
                    || m.getDeclaringClass() == Object.class) continue;
            String property;
            if (name.startsWith("get") && name.length() > 3) property = name.substring(3);
            else if (name.startsWith("is") && name.length() > 2
                    && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) property = name.substring(2);
            else continue;
            try {
                map.put(decapitalize(property), m.invoke(bean));
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Failed to read property " + property + " of " + bean.getClass().getName());
            }
        }
        for (java.lang.reflect.Field f : bean.getClass().getFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            try {
                map.put(f.getName(), f.get(bean));
            } catch (IllegalAccessException e) {
                throw new DatabaseException("Failed to read field " + f.getName());
            }
        }
        return map;
    }

    private static String decapitalize(String name) {
        char[] chars = name.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    /** A fresh copy of a tree value for the app (maps become mutable HashMaps). */
    static Object copyOut(Object value) {
        // Maps with integer keys stay maps in this stub, whereas Firebase hands back array-like
        // children (keys 0, 1, 2 and so on) as a List.
        if (!(value instanceof Map)) return value;
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) out.put((String) e.getKey(), copyOut(e.getValue()));
        return out;
    }

    // ----- ordering (Firebase's) -----

    /** Keys that are 32-bit integers first, numerically; then the rest as strings. */
    static int compareKeys(String a, String b) {
        Integer ia = asIntKey(a), ib = asIntKey(b);
        if (ia != null && ib != null) return Integer.compare(ia, ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    }

    private static Integer asIntKey(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long v = Long.parseLong(key);
        return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (int) v : null;
    }

    /** Missing values first, then false, true, numbers ascending, strings, then objects. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return Boolean.TRUE.equals(v) ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    // ----- seed -----

    private static Object loadSeed() {
        try (InputStream in = FirebaseDatabase.class.getResourceAsStream("/backend-data.json")) {
            if (in == null) throw new IllegalStateException("backend-data.json is not on the classpath");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            return normalize(fromJson(json), System.currentTimeMillis());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load backend-data.json", e);
        }
    }

    private static Object fromJson(Object json) throws Exception {
        if (json instanceof JSONObject) {
            JSONObject obj = (JSONObject) json;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = obj.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(obj.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray arr = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) list.add(fromJson(arr.get(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    static List<String> append(List<String> path, String pathString) {
        List<String> out = new ArrayList<>(path);
        for (String key : pathString.split("/")) {
            if (key.isEmpty()) continue;
            DatabaseReference.checkKey(key);
            out.add(key);
        }
        return Collections.unmodifiableList(out);
    }
}
