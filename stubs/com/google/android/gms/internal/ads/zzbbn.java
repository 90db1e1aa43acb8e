// Stand-in for a Google Mobile Ads internal (com.google.android.gms.internal.ads.zzbbn, one ads flag: its key and default value).
package com.google.android.gms.internal.ads;

public final class zzbbn<T> {
    private final String key;
    private final T defaultValue;

    zzbbn(String key, T defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String zza() { return key; }

    /** The flag's default value. */
    public T zzb() { return defaultValue; }
}
