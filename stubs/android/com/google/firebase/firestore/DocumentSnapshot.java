// Stand-in for Cloud Firestore's DocumentSnapshot: an immutable view of one document of the
// in-memory store at one moment. Reading a field as the wrong type throws ClassCastException.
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
        return data != null && data.containsKey(field);
    }

    public String getString(String field) {
        return (String) get(field);
    }

    public Boolean getBoolean(String field) {
        return (Boolean) get(field);
    }

    /**
     * Only a stored Long passes this cast, while the real getLong turns any stored Number, such as
     * a Double, into a Long.
     */
    public Long getLong(String field) {
        return (Long) get(field);
    }

    public Timestamp getTimestamp(String field) {
        return (Timestamp) get(field);
    }

    private Object get(String field) {
        return data == null ? null : data.get(field);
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
