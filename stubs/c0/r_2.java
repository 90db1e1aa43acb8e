/*
 * Declaration-only stand-in: an EmojiCompat font metadata loader, merged by the optimizer into app/tasks/DispatchRunnable kind 3 under this name.
 * No job of the app reaches it.
 */
package c0;

import java.util.concurrent.Executor;

public class r_2 {
    public final Object d = new Object();
    public Executor f;
}
