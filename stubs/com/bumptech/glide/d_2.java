/*
 * Declaration-only stand-in: an EmojiCompat metadata load callback, merged by the optimizer into app/tasks/DispatchRunnable kind 3 under this name.
 * No job of the app reaches it.
 */
package com.bumptech.glide;

public class d_2 {
    public void f(Throwable throwable) {
    }
}
