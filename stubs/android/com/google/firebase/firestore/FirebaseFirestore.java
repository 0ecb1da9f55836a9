// Stand-in for Cloud Firestore's FirebaseFirestore: one in-memory database for the whole process
// (every getInstance() caller shares it, so two screens see each other's writes). It holds the
// documents by path as flat maps of field values (String, Boolean, Long, Timestamp), runs queries
// and drives snapshot listeners; snapshot events and Task completions are posted to the main
// looper, as with the real SDK. FieldValue.serverTimestamp() is stored as the write's time
// (strictly increasing from write to write). A transaction runs at once under the store's lock.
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

public class FirebaseFirestore {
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

    /**
     * Runs the function under the store's lock, so no other write lands between its reads and its
     * writes, then applies its writes together. A FirebaseFirestoreException from the function
     * fails the Task and writes nothing.
     */
    public <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> function) {
        TaskCompletionSource<TResult> source = new TaskCompletionSource<>();
        // The function runs at once on the calling thread and only FirebaseFirestoreException
        // fails the Task, so any other exception goes out to the caller; the real SDK runs the
        // function on a background executor and fails the Task for any exception.
        synchronized (this) {
            Transaction transaction = new Transaction();
            try {
                TResult result = function.apply(transaction);
                for (Runnable write : transaction.writes) {
                    write.run();
                }
                post(() -> source.setResult(result));
            } catch (FirebaseFirestoreException e) {
                post(() -> source.setException(e));
            }
        }
        return source.getTask();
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

    /**
     * Writes (data != null) or deletes (data == null) one document. A merge keeps the stored
     * fields that data does not name; otherwise data replaces the document.
     */
    @SuppressWarnings("unchecked")
    void write(String path, Object data, boolean merge) {
        synchronized (this) {
            if (data == null) {
                documents.remove(path);
            } else {
                Map<String, Object> old = documents.get(path);
                Map<String, Object> value = new LinkedHashMap<>();
                if (merge && old != null) {
                    value.putAll(old);
                }
                Timestamp now = nextTimestamp();
                for (Map.Entry<String, Object> e : ((Map<String, Object>) data).entrySet()) {
                    // Values are kept exactly as given, so an Integer stays an Integer and a later
                    // getLong on it throws ClassCastException; the real SDK stores integers as
                    // 64-bit values and reads them back as Long.
                    value.put(e.getKey(), e.getValue() instanceof FieldValue ? now : e.getValue());
                }
                documents.put(path, Collections.unmodifiableMap(value));
            }
            for (Watch<?> watch : new ArrayList<>(watches)) {
                watch.refresh();
            }
        }
    }

    synchronized DocumentSnapshot snapshot(String path) {
        return new DocumentSnapshot(path, documents.get(path));
    }

    @SuppressWarnings("unchecked")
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
                // Comparing values of different types throws ClassCastException here, and a stored
                // null throws NullPointerException; real Firestore orders mixed types by a fixed
                // type order, with null first.
                int c = ((Comparable<Object>) a.data.get(field)).compareTo(b.data.get(field));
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
        return new Timestamp(micros / 1_000_000L, (int) (micros % 1_000_000L) * 1000);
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

    /** Equality filters need the field present and equal; orderBy needs the field present. */
    private static boolean matches(Map<String, Object> data, Query query) {
        for (int i = 0; i < query.filterFields.size(); i++) {
            String field = query.filterFields.get(i);
            // Objects.equals makes Long 1 and Double 1.0 unequal, while real Firestore equality
            // filters compare numbers by value across integer and double.
            if (!data.containsKey(field) || !Objects.equals(data.get(field), query.filterValues.get(i))) {
                return false;
            }
        }
        for (String field : query.orderByFields) {
            if (!data.containsKey(field)) {
                return false;
            }
        }
        return true;
    }
}
