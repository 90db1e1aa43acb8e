// Stand-in for a Google Analytics for Firebase internal (com.google.android.gms.internal.measurement.zznl, measurement flags) that merged app code reads: with no flag server here, each flag is off (numbers 0).
package com.google.android.gms.internal.measurement;

public final class zznl {
    private zznl() {}

    public static boolean zzb() { return false; }
}
