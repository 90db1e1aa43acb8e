// Stand-in for a Google Mobile Ads internal (com.google.android.gms.internal.ads.zzgcf, a future's callback) that merged app code implements (declaration only).
package com.google.android.gms.internal.ads;

public interface zzgcf<V> {
    void zza(Throwable throwable);

    void zzb(V result);
}
