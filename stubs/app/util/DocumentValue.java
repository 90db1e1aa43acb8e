/*
 * Declaration-only stand-in: Firestore's protobuf value (firestore.v1.Value with its ArrayValue) that the optimizer merged into app/signals/SignalUtils under this
 * name. No job of the app reaches it.
 */
package app.util;

import java.util.List;

public abstract class DocumentValue {
    /** The array this value holds. */
    public abstract DocumentValue getArrayValue();

    /** The elements of an array value. */
    public abstract List<DocumentValue> getValuesList();
}
