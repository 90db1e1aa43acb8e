// Stand-in for Firestore's Query: filters, orderBy with Direction, limit, startAfter, get and snapshot listeners over one collection.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Query {
    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    private static final class Order {
        final FieldPath field;
        final Direction direction;

        Order(FieldPath field, Direction direction) {
            this.field = field;
            this.direction = direction;
        }
    }

    final FirebaseFirestore firestore;
    final String path;
    private final List<Filter> filters;
    private final List<Order> orders;
    private final long limit;
    /** startAfter: values for the orderBy fields, and the document id when it came from a snapshot. */
    private final List<Object> cursorValues;
    private final String cursorId;

    /** The SDK's internal firestore field, read as `b` by the snapshot wrapper merged into app/firestore/FirestoreListener. */
    public FirebaseFirestore getB() {
        return firestore;
    }

    Query(FirebaseFirestore firestore, String path) {
        this(firestore, path, Collections.emptyList(), Collections.emptyList(), -1, null, null);
    }

    private Query(FirebaseFirestore firestore, String path, List<Filter> filters, List<Order> orders, long limit,
                  List<Object> cursorValues, String cursorId) {
        this.firestore = firestore;
        this.path = path;
        this.filters = filters;
        this.orders = orders;
        this.limit = limit;
        this.cursorValues = cursorValues;
        this.cursorId = cursorId;
    }

    public Query where(Filter filter) {
        List<Filter> f = new ArrayList<>(filters);
        f.add(filter);
        return new Query(firestore, path, f, orders, limit, cursorValues, cursorId);
    }

    public Query whereEqualTo(String field, Object value) {
        return where(Filter.equalTo(field, value));
    }

    public Query whereIn(String field, List<?> values) {
        return where(Filter.inArray(field, values));
    }

    public Query whereGreaterThan(String field, Object value) {
        return where(Filter.greaterThan(field, value));
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        List<Order> o = new ArrayList<>(orders);
        o.add(new Order(FieldPath.fromDotSeparatedPath(field), direction));
        return new Query(firestore, path, filters, o, limit, cursorValues, cursorId);
    }

    public Query limit(long limit) {
        if (limit <= 0) throw new IllegalArgumentException("Invalid Query. Query limit (" + limit + ") is invalid. Limit must be positive.");
        return new Query(firestore, path, filters, orders, limit, cursorValues, cursorId);
    }

    /** Starts after this document, by its values for the orderBy fields and then its id. */
    public Query startAfter(DocumentSnapshot snapshot) {
        if (!snapshot.exists()) {
            throw new IllegalArgumentException("Can't use a DocumentSnapshot for a document that doesn't exist for startAfter().");
        }
        List<Object> values = new ArrayList<>();
        for (Order o : effectiveOrders()) {
            Object v = Values.lookup(snapshot.data, o.field);
            if (v == Values.MISSING) {
                throw new IllegalArgumentException("Invalid query. You are trying to start or end a query using a document for which the field '" + o.field + "' (used as the orderBy) does not exist.");
            }
            values.add(v);
        }
        return new Query(firestore, path, filters, orders, limit, values, snapshot.getId());
    }

    /** Starts after the documents whose orderBy fields equal these values. */
    public Query startAfter(Object... fieldValues) {
        if (fieldValues.length > orders.size()) {
            throw new IllegalArgumentException("Too many arguments provided to startAfter(). The number of arguments must be less than or equal to the number of orderBy() clauses.");
        }
        List<Object> values = new ArrayList<>();
        for (Object v : fieldValues) values.add(Values.encode(v));
        return new Query(firestore, path, filters, orders, limit, values, null);
    }

    /** The explicit orderBy fields, or the inequality field when there are none. */
    private List<Order> effectiveOrders() {
        if (!orders.isEmpty()) return orders;
        for (Filter f : filters) {
            FieldPath p = f.inequalityField();
            if (p != null) return Collections.singletonList(new Order(p, Direction.ASCENDING));
        }
        return orders;
    }

    QuerySnapshot run() {
        List<Order> order = effectiveOrders();
        List<QueryDocumentSnapshot> docs = new ArrayList<>();
        next:
        for (Map.Entry<String, Map<String, Object>> e : firestore.store.readCollection(path)) {
            for (Filter f : filters) if (!f.matches(e.getValue())) continue next;
            for (Order o : order) if (Values.lookup(e.getValue(), o.field) == Values.MISSING) continue next;
            docs.add(new QueryDocumentSnapshot(new DocumentReference(firestore, path + "/" + e.getKey()), e.getValue()));
        }
        final Direction idDirection = order.isEmpty() ? Direction.ASCENDING : order.get(order.size() - 1).direction;
        Comparator<QueryDocumentSnapshot> byOrder = (a, b) -> {
            for (Order o : order) {
                int c = Values.compare(Values.lookup(a.data, o.field), Values.lookup(b.data, o.field));
                if (c != 0) return o.direction == Direction.ASCENDING ? c : -c;
            }
            int c = a.getId().compareTo(b.getId());
            return idDirection == Direction.ASCENDING ? c : -c;
        };
        docs.sort(byOrder);
        if (cursorValues != null) {
            List<QueryDocumentSnapshot> after = new ArrayList<>();
            for (QueryDocumentSnapshot d : docs) if (isAfterCursor(d, order, idDirection)) after.add(d);
            docs = after;
        }
        if (limit >= 0 && docs.size() > limit) docs = new ArrayList<>(docs.subList(0, (int) limit));
        return new QuerySnapshot(docs);
    }

    private boolean isAfterCursor(QueryDocumentSnapshot d, List<Order> order, Direction idDirection) {
        for (int i = 0; i < cursorValues.size() && i < order.size(); i++) {
            Order o = order.get(i);
            int c = Values.compare(Values.lookup(d.data, o.field), cursorValues.get(i));
            if (c != 0) return (o.direction == Direction.ASCENDING ? c : -c) > 0;
        }
        if (cursorId == null) return false;
        int c = d.getId().compareTo(cursorId);
        return (idDirection == Direction.ASCENDING ? c : -c) > 0;
    }

    public Task<QuerySnapshot> get() {
        if (FirestoreRules.readDenied(path)) return Tasks.forException(FirestoreRules.permissionDenied());
        // The task is already complete when returned, since run() executes on the calling thread,
        // while the SDK's get() completes later, after its cache or backend answers.
        return Tasks.forResult(run());
    }

    /** Fires at once with the current results, then each time they change, on the main thread. */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        // FirestoreRules is not checked here, so a listener on a denied collection keeps getting
        // results. The SDK would instead pass a PERMISSION_DENIED error to the listener and stop
        // it.
        return new SnapshotWatcher<>(firestore.store, this::run, listener).start();
    }
}
