// Stand-in for Cloud Firestore's CollectionReference in the in-memory store: a Query over the
// collection's documents, document(id) to address one, and add() to create one with a generated
// id (the Task completes on the main looper with the new DocumentReference).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Collections;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path, Collections.<String>emptyList(), Collections.emptyList(),
                Collections.<String>emptyList(), -1);
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, collectionPath + "/" + documentPath);
    }

    /**
     * Data that is not a Map throws ClassCastException in write, while the real add maps a POJO's
     * properties to fields.
     */
    public Task<DocumentReference> add(Object data) {
        DocumentReference ref = document(FirebaseFirestore.autoId());
        firestore.write(ref.path, data, false);
        return FirebaseFirestore.completed(ref);
    }
}
