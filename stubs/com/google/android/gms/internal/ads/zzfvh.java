// Stand-in for a Google Mobile Ads internal (com.google.android.gms.internal.ads.zzfvh, a string splitter) that merged app code calls.
package com.google.android.gms.internal.ads;

import java.util.ArrayList;
import java.util.List;

public final class zzfvh {
    private final zzfui separator;

    private zzfvh(zzfui separator) {
        this.separator = separator;
    }

    /** The splitter on the matcher's characters. */
    public static zzfvh zzb(zzfui separator) {
        return new zzfvh(separator);
    }

    /** The parts of the text between separators (empty parts kept). */
    public Iterable<String> zzc(CharSequence text) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (separator.matches(text.charAt(i))) {
                parts.add(text.subSequence(start, i).toString());
                start = i + 1;
            }
        }
        parts.add(text.subSequence(start, text.length()).toString());
        return parts;
    }
}
