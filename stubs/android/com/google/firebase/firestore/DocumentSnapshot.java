// Stand-in for Cloud Firestore's DocumentSnapshot: an immutable view of one document of the
// in-memory store at one moment. Field names may be dotted paths into nested maps. Numbers are
// stored as Long or Double, as Firestore does; reading a field as the wrong type throws, as in
// the real SDK.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.Map;
import java.util.Objects;

public class DocumentSnapshot {
    final String path;
    final Map<String, Object> data; // null when the document does not exist

    DocumentSnapshot(String path, Map<String, Object> data) {
        this.path = path;
        this.data = data;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public boolean exists() {
        return data != null;
    }

    public boolean contains(String field) {
        return FirebaseFirestore.lookup(data, field) != FirebaseFirestore.MISSING;
    }

    public String getString(String field) {
        return typed(field, String.class);
    }

    public Boolean getBoolean(String field) {
        return typed(field, Boolean.class);
    }

    public Long getLong(String field) {
        Number n = typed(field, Number.class);
        return n == null ? null : n.longValue();
    }

    public Timestamp getTimestamp(String field) {
        return typed(field, Timestamp.class);
    }

    private <T> T typed(String field, Class<T> type) {
        Object value = FirebaseFirestore.lookup(data, field);
        if (value == FirebaseFirestore.MISSING || value == null) {
            return null;
        }
        if (!type.isInstance(value)) {
            throw new RuntimeException("Field '" + field + "' is not a " + type.getName());
        }
        return type.cast(value);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DocumentSnapshot)) {
            return false;
        }
        DocumentSnapshot other = (DocumentSnapshot) o;
        return path.equals(other.path) && Objects.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return 31 * path.hashCode() + Objects.hashCode(data);
    }
}
