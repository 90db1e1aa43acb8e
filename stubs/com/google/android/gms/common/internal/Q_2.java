/*
 * Declaration-only stand-in: Google's Preconditions (i = checkNotNull), merged by the optimizer into app/wrapper/TaggedWrapper (also named by swapdevice/TabAndTokenHandler) under this name.
 * No job of the app reaches it.
 */
package com.google.android.gms.common.internal;

public final class Q_2 {
    private Q_2() {
    }

    public static <T> T i(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
