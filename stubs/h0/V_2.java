/*
 * Declaration-only stand-in: a fragment special-effects operation, merged by the optimizer into app/tasks/CallbackHolder and app/tasks/DispatchRunnable kind 7 under this name.
 * No job of the app reaches it.
 */
package h0;

import android.view.View;

public class V_2 {
    public FragmentRef c;
    public State a;

    public static class FragmentRef {
        public View R;
    }

    public static class State {
        public void a(View view) {
        }
    }
}
