/*
 * Declaration-only stand-in: Firestore's composite filter (core.CompositeFilter: terms joined by AND or OR) that the optimizer merged into app/signals/SignalUtils under this
 * name. No job of the app reaches it.
 */
package app.tasks;

import com.google.firebase.firestore.core.CompositeFilter.Operator;
import java.util.ArrayList;
import java.util.List;

public class CompositeFilter extends Filter {
    private final List<Filter> filters;
    private final Operator operator;

    public CompositeFilter(List<Filter> filters, Operator operator) {
        this.filters = new ArrayList<>(filters);
        this.operator = operator;
    }

    @Override
    public List<Filter> getFilters() {
        return filters;
    }

    public Operator getOperator() {
        return operator;
    }

    public boolean isConjunction() {
        return operator == Operator.AND;
    }
}
