// Stand-in for a Google Mobile Ads internal (com.google.android.gms.internal.ads.zzbbl, the ads flag values): with no flag server here, each flag has its default.
package com.google.android.gms.internal.ads;

public class zzbbl {
    public Object zza(zzbbn<?> flag) {
        return flag.zzb();
    }
}
