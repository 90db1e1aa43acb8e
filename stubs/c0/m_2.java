/*
 * Declaration-only stand-in: an EmojiCompat loader callback, merged by the optimizer into app/tasks/DispatchRunnable kind 3 under this name.
 * No job of the app reaches it.
 */
package c0;

import java.util.concurrent.Executor;

public class m_2 {
    public m_2(com.bumptech.glide.d_2 callback, Executor executor) {
    }
}
