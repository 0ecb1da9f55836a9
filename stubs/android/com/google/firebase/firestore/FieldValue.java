// Stand-in for Cloud Firestore's FieldValue: serverTimestamp() is a sentinel that the in-memory
// store replaces with the write's time, a com.google.firebase.Timestamp.
package com.google.firebase.firestore;

public final class FieldValue {
    private static final FieldValue SERVER_TIMESTAMP = new FieldValue();

    private FieldValue() {
    }

    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }
}
