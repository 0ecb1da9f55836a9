// Stand-in for Cloud Firestore's Transaction in the in-memory store: get reads the store as it is,
// and set (a merge, as DocumentReference.set with SetOptions) waits until
// FirebaseFirestore.runTransaction applies the writes together.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

public class Transaction {
    final List<Runnable> writes = new ArrayList<>();

    Transaction() {
    }

    public DocumentSnapshot get(DocumentReference documentRef) {
        return documentRef.firestore.snapshot(documentRef.path);
    }

    public Transaction set(DocumentReference documentRef, Object data, SetOptions options) {
        writes.add(() -> documentRef.firestore.write(documentRef.path, data, true));
        return this;
    }

    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }
}
