// Stand-in for Cloud Firestore's FirebaseFirestoreException: the error type of snapshot events.
// The in-memory stand-in never raises it; it exists for the listener signature.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
}
