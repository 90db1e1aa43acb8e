/*
 * Declaration-only stand-in: AppCompat's toolbar action bar (b = decor toolbar, c = window callback), merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package h;

import android.view.Window;

public class H_2 {
    public DecorToolbar b;
    public Window.Callback c;

    public static class DecorToolbar {
        public ToolbarView a;
    }

    public static class ToolbarView {
        /** Whether the overflow menu shows. */
        public boolean p() {
            return false;
        }
    }
}
