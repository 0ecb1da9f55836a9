// Stand-in for Cloud Firestore's DocumentReference in the in-memory store: set (replace, or merge
// with SetOptions.merge()), delete, get, sub-collections and a snapshot listener. A write is
// applied at once (later reads and queries see it, as with the real SDK's local cache); listeners
// that see a change get a new snapshot posted to the main looper, and the write's Task completes
// after that, also on the main looper. Data is given as a Map (no POJO mapping).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

public class DocumentReference {
    final FirebaseFirestore firestore;
    final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    /**
     * Null data deletes the document here, because write treats null as a delete; the real set
     * rejects null data with a NullPointerException.
     */
    public Task<Void> set(Object data) {
        firestore.write(path, data, false);
        return FirebaseFirestore.completed(null);
    }

    public Task<Void> set(Object data, SetOptions options) {
        firestore.write(path, data, true);
        return FirebaseFirestore.completed(null);
    }

    public Task<Void> delete() {
        firestore.write(path, null, false);
        return FirebaseFirestore.completed(null);
    }

    public Task<DocumentSnapshot> get() {
        return FirebaseFirestore.completed(firestore.snapshot(path));
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.watch(() -> firestore.snapshot(path), listener);
    }
}
