/*
 * Declaration-only stand-in: a font-provider lookup, merged by the optimizer into app/tasks/DispatchRunnable kind 3 under this name.
 * No job of the app reaches it.
 */
package com.bumptech.glide;

public class c_2 {
    public Object b;

    public static c_2 c(Object request) {
        return null;
    }
}
