/*
 * Declaration-only stand-in: AndroidX core's window insets controller before API 30, merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package H2;

import android.view.View;

public class i {
    public i(View view, int kind) {
    }
}
