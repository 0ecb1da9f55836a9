// Stand-in for Cloud Firestore's SetOptions: merge() makes set() merge the given fields into the
// existing document (nested maps merged field by field) instead of replacing it.
package com.google.firebase.firestore;

public final class SetOptions {
    private static final SetOptions MERGE = new SetOptions();

    private SetOptions() {
    }

    public static SetOptions merge() {
        return MERGE;
    }
}
