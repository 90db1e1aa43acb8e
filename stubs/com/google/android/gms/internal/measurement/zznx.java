// Stand-in for a Google Analytics for Firebase internal (com.google.android.gms.internal.measurement.zznx, measurement flags) that merged app code reads: with no flag server here, each flag is off (numbers 0).
package com.google.android.gms.internal.measurement;

public final class zznx {
    private zznx() {}

    public static boolean zzb() { return false; }
}
