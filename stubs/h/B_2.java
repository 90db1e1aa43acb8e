/*
 * Declaration-only stand-in: AppCompat's delegate (r = close the action menu, y = window), merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package h;

import android.view.Window;

public class B_2 {
    public Window y;

    public void r(m.l_2 menu) {
    }
}
