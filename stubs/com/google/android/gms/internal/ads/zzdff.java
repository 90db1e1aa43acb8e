// Stand-in for a Google Mobile Ads internal (com.google.android.gms.internal.ads.zzdff, a signals receiver) that merged app code calls (declaration only).
package com.google.android.gms.internal.ads;

import com.google.android.gms.ads.nonagon.signalgeneration.q;

public interface zzdff {
    void zza(q result);

    void zzb(String errorMessage);
}
