// Stand-in for Firestore's QuerySnapshot: the documents a query matched, in order.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {
    private final List<QueryDocumentSnapshot> documents;

    /** The SDK's internal constructor that the snapshot wrapper merged into app/firestore/FirestoreListener calls; declaration only. */
    public QuerySnapshot(Query query, N4.B_2 viewSnapshot, FirebaseFirestore firestore) {
        throw new UnsupportedOperationException("Firestore internal");
    }

    QuerySnapshot(List<QueryDocumentSnapshot> documents) {
        this.documents = documents;
    }

    public List<DocumentSnapshot> getDocuments() {
        return new ArrayList<>(documents);
    }

    /** The snapshot its listener had before this one; none for the first one or a get(). */
    QuerySnapshot previous;

    /** The changes since the previous snapshot; at first every document is ADDED. */
    public List<DocumentChange> getDocumentChanges() {
        List<QueryDocumentSnapshot> before = previous == null ? new ArrayList<>() : previous.documents;
        List<DocumentChange> changes = new ArrayList<>();
        for (QueryDocumentSnapshot old : before) {
            if (find(documents, old) == null) changes.add(new DocumentChange(DocumentChange.Type.REMOVED, old));
        }
        for (QueryDocumentSnapshot doc : documents) {
            QueryDocumentSnapshot old = find(before, doc);
            if (old == null) changes.add(new DocumentChange(DocumentChange.Type.ADDED, doc));
            else if (!old.equals(doc)) changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, doc));
        }
        return changes;
    }

    private static QueryDocumentSnapshot find(List<QueryDocumentSnapshot> docs, DocumentSnapshot doc) {
        for (QueryDocumentSnapshot d : docs) {
            if (d.getReference().equals(doc.getReference())) return d;
        }
        return null;
    }

    public boolean isEmpty() {
        return documents.isEmpty();
    }

    public int size() {
        return documents.size();
    }

    @Override
    public Iterator<QueryDocumentSnapshot> iterator() {
        return new ArrayList<>(documents).iterator();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QuerySnapshot && documents.equals(((QuerySnapshot) o).documents);
    }

    @Override
    public int hashCode() {
        return documents.hashCode();
    }

    @Override
    public String toString() {
        return "QuerySnapshot" + documents;
    }
}
