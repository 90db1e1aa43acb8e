// Stand-in for a Google Analytics for Firebase internal (com.google.android.gms.internal.measurement.zzmz, measurement flags) that merged app code reads: with no flag server here, each flag is off (numbers 0).
package com.google.android.gms.internal.measurement;

public final class zzmz {
    private zzmz() {}

    public static boolean zza() { return false; }

    public static boolean zzaa() { return false; }

    public static long zzab() { return 0L; }

    public static long zzac() { return 0L; }

    public static long zzah() { return 0L; }

    public static boolean zzam() { return false; }

    public static boolean zzaq() { return false; }

    public static boolean zzav() { return false; }

    public static boolean zzaw() { return false; }

    public static boolean zzay() { return false; }

    public static boolean zzb() { return false; }

    public static long zzc() { return 0L; }

    public static boolean zzd() { return false; }

    public static long zzg() { return 0L; }

    public static long zzh() { return 0L; }

    public static long zzi() { return 0L; }

    public static boolean zzp() { return false; }
}
