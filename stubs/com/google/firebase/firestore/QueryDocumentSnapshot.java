// Stand-in for Firebase Firestore's QueryDocumentSnapshot (not served here): one document's fields.
package com.google.firebase.firestore;

import org.json.JSONObject;

public final class QueryDocumentSnapshot {
    private final JSONObject data;

    QueryDocumentSnapshot(JSONObject data) {
        this.data = data;
    }

    public Object get(String field) {
        // A dotted name is looked up as one key, not as a nested path as in Firestore.
        Object value = data.opt(field);
        return value == JSONObject.NULL ? null : value;
    }

    public String getString(String field) {
        Object value = get(field);
        if (value != null && !(value instanceof String))
            throw new RuntimeException("Field '" + field + "' is not a java.lang.String");
        return (String) value;
    }

    public Long getLong(String field) {
        Object value = get(field);
        if (value != null && !(value instanceof Number))
            throw new RuntimeException("Field '" + field + "' is not a java.lang.Number");
        return value == null ? null : ((Number) value).longValue();
    }
}
