// Stand-in for Firestore's DocumentReference: get, set (with merge), update, delete and snapshot listeners on one document.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    /** The SDK's internal key (none here), read as `a` by the snapshot wrapper merged into app/firestore/FirestoreListener. */
    public Q4.h_2 getA() {
        return null;
    }

    /** The SDK's internal firestore field, read as `b` by the same wrapper. */
    public FirebaseFirestore getB() {
        return firestore;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    public CollectionReference collection(String collectionPath) {
        return firestore.collection(path + "/" + collectionPath);
    }

    DocumentSnapshot snapshot() {
        return new DocumentSnapshot(this, firestore.store.read(path));
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(snapshot());
    }

    public Task<Void> set(Object data) {
        // The write is done before the task is returned, so the task is already complete, while
        // the SDK's set task completes only once the server has acknowledged the write.
        firestore.store.write(path, Values.encodeDocument(data), false);
        return Tasks.forResult(null);
    }

    public Task<Void> set(Object data, SetOptions options) {
        firestore.store.write(path, Values.encodeDocument(data), options.merge);
        return Tasks.forResult(null);
    }

    public Task<Void> update(Map<String, Object> data) {
        Map<FieldPath, Object> fields = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : data.entrySet()) fields.put(FieldPath.fromDotSeparatedPath(e.getKey()), Values.encode(e.getValue()));
        return applyUpdate(fields);
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        if (moreFieldsAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("Missing value in call to update(). There must be an even number of arguments that alternate between field names and values");
        }
        Map<FieldPath, Object> fields = new LinkedHashMap<>();
        fields.put(FieldPath.fromDotSeparatedPath(field), Values.encode(value));
        for (int i = 0; i < moreFieldsAndValues.length; i += 2) {
            Object key = moreFieldsAndValues[i];
            // A key that is neither a String nor a FieldPath throws ClassCastException here, while
            // the SDK throws IllegalArgumentException naming the argument position.
            FieldPath fp = key instanceof FieldPath ? (FieldPath) key : FieldPath.fromDotSeparatedPath((String) key);
            fields.put(fp, Values.encode(moreFieldsAndValues[i + 1]));
        }
        return applyUpdate(fields);
    }

    private Task<Void> applyUpdate(Map<FieldPath, Object> fields) {
        if (!firestore.store.update(path, fields)) {
            return Tasks.forException(new FirebaseFirestoreException("NOT_FOUND: No document to update: " + path, FirebaseFirestoreException.Code.NOT_FOUND));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        firestore.store.delete(path);
        return Tasks.forResult(null);
    }

    /** Fires at once with the current document, then on each change, on the main thread. */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return new SnapshotWatcher<>(firestore.store, this::snapshot, listener).start();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentReference && path.equals(((DocumentReference) o).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "DocumentReference(" + path + ")";
    }
}
