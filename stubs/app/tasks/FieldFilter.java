/*
 * Declaration-only stand-in: Firestore's field filter (core.FieldFilter: field, operator, value) that the optimizer merged into app/signals/SignalUtils under this
 * name. No job of the app reaches it.
 */
package app.tasks;

import app.util.DocumentValue;
import com.google.firebase.firestore.core.FieldFilter.Operator;
import java.util.Collections;
import java.util.List;

public class FieldFilter extends Filter {
    private final Object field;
    private final Operator operator;
    private final DocumentValue value;

    protected FieldFilter(Object field, Operator operator, DocumentValue value) {
        this.field = field;
        this.operator = operator;
        this.value = value;
    }

    public static FieldFilter create(Object field, Operator operator, DocumentValue value) {
        return new FieldFilter(field, operator, value);
    }

    public Object getField() {
        return field;
    }

    public Operator getOperator() {
        return operator;
    }

    public DocumentValue getValue() {
        return value;
    }

    @Override
    public List<Filter> getFilters() {
        return Collections.singletonList(this);
    }
}
