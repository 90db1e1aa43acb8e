/*
 * Declaration-only stand-in: the listener of a drag-to-select RecyclerView adapter, merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package app.selection;

public interface SelectionListener {
    void onItemSelected(int position, Object holder);

    void onItemDeselected(int position, Object holder);

    void onSelectionStarted();

    void onSelectionEnded();

    void onMaxSelectionReached();
}
