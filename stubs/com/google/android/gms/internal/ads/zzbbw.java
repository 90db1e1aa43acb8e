// Stand-in for a Google Mobile Ads internal (com.google.android.gms.internal.ads.zzbbw, the ads flags) holding the flags merged app code reads, each with a plain default (off, 0, empty).
package com.google.android.gms.internal.ads;

import android.content.Context;

public final class zzbbw {
    public static final zzbbn<Boolean> zzdd = new zzbbn<>("gad:dd", false);
    public static final zzbbn<Boolean> zzde = new zzbbn<>("gad:de", false);
    public static final zzbbn<Boolean> zzdZ = new zzbbn<>("gad:dZ", false);
    public static final zzbbn<Boolean> zzea = new zzbbn<>("gad:ea", false);
    public static final zzbbn<Boolean> zzhd = new zzbbn<>("gad:hd", false);
    public static final zzbbn<Boolean> zzhe = new zzbbn<>("gad:he", false);
    public static final zzbbn<Boolean> zzhf = new zzbbn<>("gad:hf", false);
    public static final zzbbn<Boolean> zzhg = new zzbbn<>("gad:hg", false);
    public static final zzbbn<Boolean> zzhh = new zzbbn<>("gad:hh", false);
    public static final zzbbn<String> zzhi = new zzbbn<>("gad:hi", "");
    public static final zzbbn<Integer> zzhj = new zzbbn<>("gad:hj", 0);
    public static final zzbbn<Boolean> zzhk = new zzbbn<>("gad:hk", false);

    private zzbbw() {}

    /** Loads the flags for a context: nothing to load here, the defaults stand. */
    public static void zza(Context context) {}
}
