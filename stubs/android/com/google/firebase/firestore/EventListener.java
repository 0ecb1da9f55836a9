// Stand-in for Cloud Firestore's EventListener: receives snapshot events from addSnapshotListener.
// The stand-in delivers them on the main looper and never reports an error.
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
