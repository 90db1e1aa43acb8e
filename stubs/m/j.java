/*
 * Declaration-only stand-in: AppCompat's menu builder callback (e = item selected, l = mode change), merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package m;

import android.view.MenuItem;

public interface j {
    boolean e(l_2 menu, MenuItem item);

    void l(l_2 menu);
}
