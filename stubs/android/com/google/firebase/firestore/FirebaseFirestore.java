// Stand-in for Cloud Firestore's FirebaseFirestore: one in-memory database for the whole process
// (every getInstance() caller shares it, so two screens see each other's writes). It holds the
// documents by path, runs queries and drives snapshot listeners; snapshot events and Task
// completions are posted to the main looper, as with the real SDK. Stored values are normalized as
// Firestore does: integers become Long, floats Double, Date a Timestamp, and
// FieldValue.serverTimestamp() the write's time (strictly increasing from write to write).
// Test hook: FirebaseFirestore.resetForTesting() deletes all data and drops all listeners.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.Timestamp;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

public class FirebaseFirestore {
    static final Object MISSING = new Object();

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    private static final String ID_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, Map<String, Object>> documents = new HashMap<>();
    private final List<Watch<?>> watches = new ArrayList<>();
    private long lastWriteMicros;

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /** Test hook: deletes every document and silences every snapshot listener. */
    public static void resetForTesting() {
        synchronized (INSTANCE) {
            INSTANCE.documents.clear();
            for (Watch<?> watch : INSTANCE.watches) {
                watch.removed = true;
            }
            INSTANCE.watches.clear();
        }
    }

    // ---- store ----

    /** Writes (data != null, replacing or merging) or deletes (data == null) one document. */
    void write(String path, Map<String, Object> data, boolean merge) {
        synchronized (this) {
            if (data == null) {
                documents.remove(path);
            } else {
                @SuppressWarnings("unchecked")
                Map<String, Object> value = (Map<String, Object>) normalize(data, nextTimestamp());
                Map<String, Object> old = documents.get(path);
                documents.put(path, merge && old != null ? mergeMaps(old, value) : value);
            }
            for (Watch<?> watch : new ArrayList<>(watches)) {
                watch.refresh();
            }
        }
    }

    synchronized DocumentSnapshot snapshot(String path) {
        return new DocumentSnapshot(path, documents.get(path));
    }

    synchronized QuerySnapshot run(Query query) {
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : documents.entrySet()) {
            String path = entry.getKey();
            if (path.substring(0, path.lastIndexOf('/')).equals(query.collectionPath)
                    && matches(entry.getValue(), query)) {
                result.add(new QueryDocumentSnapshot(path, entry.getValue()));
            }
        }
        Collections.sort(result, (a, b) -> {
            for (String field : query.orderByFields) {
                int c = compareValues(lookup(a.data, field), lookup(b.data, field));
                if (c != 0) {
                    return c;
                }
            }
            return a.path.compareTo(b.path);
        });
        if (query.limit >= 0 && result.size() > query.limit) {
            result = result.subList(0, (int) query.limit);
        }
        return new QuerySnapshot(result);
    }

    synchronized <T> ListenerRegistration watch(Supplier<T> source, EventListener<T> listener) {
        if (listener == null) {
            throw new NullPointerException("Provided EventListener must not be null.");
        }
        Watch<T> watch = new Watch<>(source, listener);
        watches.add(watch);
        watch.refresh();
        return watch;
    }

    private final class Watch<T> implements ListenerRegistration {
        private final Supplier<T> source;
        private final EventListener<T> listener;
        private T last;
        volatile boolean removed;

        Watch(Supplier<T> source, EventListener<T> listener) {
            this.source = source;
            this.listener = listener;
        }

        /** Called under the store's lock: posts the current view if it differs from the last one. */
        void refresh() {
            T current = source.get();
            if (!current.equals(last)) {
                last = current;
                post(() -> {
                    if (!removed) {
                        listener.onEvent(current, null);
                    }
                });
            }
        }

        @Override
        public void remove() {
            removed = true;
            synchronized (FirebaseFirestore.this) {
                watches.remove(this);
            }
        }
    }

    private Timestamp nextTimestamp() {
        long micros = Math.max(System.currentTimeMillis() * 1000, lastWriteMicros + 1);
        lastWriteMicros = micros;
        return new Timestamp(Math.floorDiv(micros, 1_000_000L), (int) Math.floorMod(micros, 1_000_000L) * 1000);
    }

    // ---- helpers shared by the package ----

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static <T> Task<T> completed(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(() -> source.setResult(result));
        return source.getTask();
    }

    static String autoId() {
        StringBuilder sb = new StringBuilder(20);
        for (int i = 0; i < 20; i++) {
            sb.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        }
        return sb.toString();
    }

    /** Checks a slash-separated path: collections have an odd number of segments, documents even. */
    static String checkPath(String path, boolean collection) {
        if (path == null) {
            throw new NullPointerException("Provided path must not be null.");
        }
        if (path.isEmpty() || path.startsWith("/") || path.endsWith("/") || path.contains("//")) {
            throw new IllegalArgumentException("Invalid path: '" + path + "'");
        }
        int segments = path.split("/").length;
        if ((segments % 2 == 1) != collection) {
            throw new IllegalArgumentException("Invalid " + (collection ? "collection" : "document")
                    + " reference. It has " + segments + " segments: " + path);
        }
        return path;
    }

    static String child(String parent, String relative) {
        if (relative == null) {
            throw new NullPointerException("Provided path must not be null.");
        }
        return parent + "/" + relative;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object data) {
        if (!(data instanceof Map)) {
            throw new IllegalArgumentException("The Firestore stand-in stores Map data only, not " + data);
        }
        return (Map<String, Object>) data;
    }

    /** Firestore's stored form of a value; serverTime == null means a query value. */
    static Object normalize(Object value, Timestamp serverTime) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Long || value instanceof Double || value instanceof Timestamp) {
            return value;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof Date) {
            long millis = ((Date) value).getTime();
            return new Timestamp(Math.floorDiv(millis, 1000L), (int) Math.floorMod(millis, 1000L) * 1_000_000);
        }
        if (value instanceof FieldValue) {
            if (serverTime == null) {
                throw new IllegalArgumentException("FieldValue.serverTimestamp() can only be used with set() and update()");
            }
            return serverTime;
        }
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!(e.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Map keys must be Strings: " + e.getKey());
                }
                out.put((String) e.getKey(), normalize(e.getValue(), serverTime));
            }
            return Collections.unmodifiableMap(out);
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object item : (List<?>) value) {
                out.add(normalize(item, serverTime));
            }
            return Collections.unmodifiableList(out);
        }
        throw new IllegalArgumentException("Unsupported field value type: " + value.getClass().getName());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> mergeMaps(Map<String, Object> old, Map<String, Object> update) {
        Map<String, Object> out = new LinkedHashMap<>(old);
        for (Map.Entry<String, Object> e : update.entrySet()) {
            Object before = out.get(e.getKey());
            Object after = e.getValue();
            out.put(e.getKey(), before instanceof Map && after instanceof Map
                    ? mergeMaps((Map<String, Object>) before, (Map<String, Object>) after) : after);
        }
        return Collections.unmodifiableMap(out);
    }

    /** The value at a dotted field path, or MISSING. */
    static Object lookup(Map<String, Object> data, String field) {
        Object current = data;
        for (String part : field.split("\\.")) {
            if (!(current instanceof Map) || !((Map<?, ?>) current).containsKey(part)) {
                return MISSING;
            }
            current = ((Map<?, ?>) current).get(part);
        }
        return current;
    }

    private static boolean matches(Map<String, Object> data, Query query) {
        for (int i = 0; i < query.filterFields.size(); i++) {
            Object value = lookup(data, query.filterFields.get(i));
            Object wanted = query.filterValues.get(i);
            boolean equal = value instanceof Number && wanted instanceof Number
                    ? compareValues(value, wanted) == 0 : Objects.equals(value, wanted);
            if (value == MISSING || !equal) {
                return false;
            }
        }
        for (String field : query.orderByFields) {
            if (lookup(data, field) == MISSING) {
                return false;
            }
        }
        return true;
    }

    /** Firestore's value order: null, booleans, numbers, timestamps, strings, arrays, maps. */
    private static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) {
            return c;
        }
        if (a instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        if (a instanceof Long && b instanceof Long) {
            return Long.compare((Long) a, (Long) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Timestamp) {
            return ((Timestamp) a).compareTo((Timestamp) b);
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        if (a instanceof List) {
            List<?> x = (List<?>) a;
            List<?> y = (List<?>) b;
            for (int i = 0; i < Math.min(x.size(), y.size()); i++) {
                int d = compareValues(x.get(i), y.get(i));
                if (d != 0) {
                    return d;
                }
            }
            return Integer.compare(x.size(), y.size());
        }
        return 0; // maps: not ordered among themselves by this stand-in
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof Timestamp) return 3;
        if (v instanceof String) return 4;
        if (v instanceof List) return 5;
        return 6;
    }
}
