/*
 * Declaration-only stand-in: the fragment special-effects controller, merged by the optimizer into app/tasks/CallbackHolder and app/tasks/DispatchRunnable kind 8 under this name.
 * No job of the app reaches it.
 */
package h0;

import android.view.ViewGroup;

public class h_2 {
    public ViewGroup a;
}
