// Stand-in for a Google Mobile Ads internal (com.google.android.gms.internal.ads.zzfui, a character matcher) that merged app code calls.
package com.google.android.gms.internal.ads;

public final class zzfui {
    private final char match;

    private zzfui(char match) {
        this.match = match;
    }

    /** The matcher of one character. */
    public static zzfui zzc(char match) {
        return new zzfui(match);
    }

    boolean matches(char c) {
        return c == match;
    }
}
