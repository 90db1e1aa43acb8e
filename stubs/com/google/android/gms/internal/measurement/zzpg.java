// Stand-in for a Google Analytics for Firebase internal (com.google.android.gms.internal.measurement.zzpg, measurement flags) that merged app code reads: with no flag server here, each flag is off (numbers 0).
package com.google.android.gms.internal.measurement;

public final class zzpg {
    private zzpg() {}

    public static boolean zzc() { return false; }

    public static boolean zzd() { return false; }
}
