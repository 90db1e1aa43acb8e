/*
 * Declaration-only stand-in: an EmojiCompat metadata loader, merged by the optimizer into app/tasks/DispatchRunnable kind 3 under this name.
 * No job of the app reaches it.
 */
package c0;

public interface j {
    void a(Object callback);
}
