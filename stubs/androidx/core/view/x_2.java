/*
 * Declaration-only stand-in: AndroidX core's window insets controller (API 30; d = view, e = controller), merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package androidx.core.view;

import android.view.View;
import android.view.WindowInsetsController;

public class x_2 {
    public View d;
    public WindowInsetsController e;

    public x_2(View view, int kind) {
    }
}
