/*
 * Declaration-only stand-in: a fragment animation info, merged by the optimizer into app/tasks/CallbackHolder and app/tasks/DispatchRunnable kind 8 under this name.
 * No job of the app reaches it.
 */
package h0;

public class d_2 {
    public void e() {
    }
}
