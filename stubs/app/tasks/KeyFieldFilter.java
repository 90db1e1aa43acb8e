/*
 * Declaration-only stand-in: Firestore's document-key filter (core.KeyFieldFilter) that the optimizer merged into app/signals/SignalUtils under this
 * name. No job of the app reaches it.
 */
package app.tasks;

import app.util.DocumentValue;
import com.google.firebase.firestore.core.FieldFilter.Operator;

public class KeyFieldFilter extends FieldFilter {
    protected KeyFieldFilter(Object field, Operator operator, DocumentValue value) {
        super(field, operator, value);
    }
}
