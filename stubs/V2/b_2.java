/*
 * Declaration-only stand-in: an EmojiCompat font-request loader, merged by the optimizer into app/tasks/DispatchRunnable kind 3 under this name.
 * No job of the app reaches it.
 */
package V2;

public class b_2 {
    public Object b;
}
