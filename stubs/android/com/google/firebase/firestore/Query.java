// Stand-in for Cloud Firestore's Query over the in-memory store: equality filters, ascending
// orderBy (which, as in Firestore, also drops documents lacking the field) and limit. Results are
// ordered by the orderBy fields, then by document id. get() completes on the main looper;
// addSnapshotListener delivers the current result on the main looper, then a new one after each
// write that changes it, until removed.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class Query {
    final FirebaseFirestore firestore;
    final String collectionPath;
    final List<String> filterFields;
    final List<Object> filterValues;
    final List<String> orderByFields;
    final long limit; // -1: no limit

    Query(FirebaseFirestore firestore, String collectionPath, List<String> filterFields,
          List<Object> filterValues, List<String> orderByFields, long limit) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.filterFields = filterFields;
        this.filterValues = filterValues;
        this.orderByFields = orderByFields;
        this.limit = limit;
    }

    public Query whereEqualTo(String field, Object value) {
        return new Query(firestore, collectionPath, plus(filterFields, field),
                plus(filterValues, value), orderByFields, limit);
    }

    public Query orderBy(String field) {
        return new Query(firestore, collectionPath, filterFields, filterValues,
                plus(orderByFields, field), limit);
    }

    /**
     * Nothing checks the value here: a negative limit means no limit and 0 returns no documents,
     * while the real Query.limit throws IllegalArgumentException for any limit below 1.
     */
    public Query limit(long limit) {
        return new Query(firestore, collectionPath, filterFields, filterValues, orderByFields, limit);
    }

    public Task<QuerySnapshot> get() {
        return FirebaseFirestore.completed(firestore.run(this));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.watch(() -> firestore.run(this), listener);
    }

    private static <T> List<T> plus(List<T> list, T item) {
        List<T> copy = new ArrayList<>(list);
        copy.add(item);
        return copy;
    }
}
