// Stand-in for Firestore's DocumentSnapshot: a document's fields at one moment (exists, getId, get, typed getters, getData, toObject, getReference).
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.Map;
import java.util.Objects;

public class DocumentSnapshot {
    private final DocumentReference reference;
    /** The fields, or null when the document does not exist. */
    final Map<String, Object> data;

    /** The SDK's internal constructor that the snapshot wrapper merged into app/firestore/FirestoreListener calls; declaration only. */
    public DocumentSnapshot(FirebaseFirestore firestore, Q4.h_2 key, com.google.firebase.firestore.model.a_2 document,
            boolean isFromCache, boolean hasPendingWrites) {
        throw new UnsupportedOperationException("Firestore internal");
    }

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return reference.getId();
    }

    public DocumentReference getReference() {
        return reference;
    }

    public Map<String, Object> getData() {
        return Values.copyMap(data);
    }

    /** The field's value (dots reach into maps), or null when it or the document is missing (nullable, as in the SDK). */
    @androidx.annotation.Nullable
    public Object get(String field) {
        return get(FieldPath.fromDotSeparatedPath(field));
    }

    Object get(FieldPath field) {
        if (data == null) return null;
        Object v = Values.lookup(data, field);
        return v == Values.MISSING ? null : Values.copy(v);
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

    public Double getDouble(String field) {
        Number n = typed(field, Number.class);
        return n == null ? null : n.doubleValue();
    }

    public Timestamp getTimestamp(String field) {
        return typed(field, Timestamp.class);
    }

    private <T> T typed(String field, Class<T> type) {
        Object v = get(field);
        if (v == null) return null;
        if (!type.isInstance(v)) {
            throw new RuntimeException("Field '" + field + "' is not a " + type.getName());
        }
        return type.cast(v);
    }

    /** The document as a new T (no-arg constructor, then setters or fields), or null when it does not exist. */
    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : BeanMapper.toObject(data, valueType);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DocumentSnapshot)) return false;
        DocumentSnapshot other = (DocumentSnapshot) o;
        return reference.equals(other.reference) && Objects.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return reference.hashCode() * 31 + Objects.hashCode(data);
    }

    @Override
    public String toString() {
        return "DocumentSnapshot{key=" + reference.getPath() + ", data=" + data + "}";
    }
}
