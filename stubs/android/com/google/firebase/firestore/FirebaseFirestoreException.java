// Stand-in for Cloud Firestore's FirebaseFirestoreException: the error type of snapshot events and
// of a transaction that its function aborts. The in-memory store itself never raises it.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
    /**
     * The code is dropped; the real exception keeps it and returns it from getCode().
     */
    public FirebaseFirestoreException(String detailMessage, Code code) {
        super(detailMessage);
    }

    public enum Code {
        ABORTED
    }
}
