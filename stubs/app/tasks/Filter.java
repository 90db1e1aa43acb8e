/*
 * Declaration-only stand-in: Firestore's query filter (core.Filter) that the optimizer merged into app/signals/SignalUtils under this
 * name. No job of the app reaches it.
 */
package app.tasks;

import java.util.List;

public abstract class Filter {
    /** The filter's terms: itself for a field filter, its children for a composite. */
    public abstract List<Filter> getFilters();
}
