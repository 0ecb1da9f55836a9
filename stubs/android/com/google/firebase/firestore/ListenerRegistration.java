// Stand-in for Cloud Firestore's ListenerRegistration: remove() stops a snapshot listener; no
// event is delivered to it afterwards, even one already posted.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
