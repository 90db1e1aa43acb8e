/*
 * Declaration-only stand-in: a drag-to-select RecyclerView adapter's state, merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package app.selection;

import java.util.ArrayList;
import java.util.List;

public class SelectionAdapter {
    public boolean singleSelection;
    public boolean selectionActive;
    public int maxSelection;
    public int headerCount;
    public SelectionListener listener;
    public final List<Object> items = new ArrayList<>();
    public final List<Object> selectedItems = new ArrayList<>();
    public DragSelectHelper dragSelectHelper;
    public Observable a;

    public void setItemSelected(int position, boolean selected) {
    }

    public static class DragSelectHelper {
        public void endSelection() {
        }
    }

    /** The adapter's data observable (c = item changed). */
    public static class Observable {
        public void c(int position) {
        }
    }
}
