// Stand-in for a Google Mobile Ads internal (com.google.android.gms.internal.ads.zzfel, an ad configuration) that merged app code reads (declaration only).
package com.google.android.gms.internal.ads;

public class zzfel {
    /** Whether the configuration allows the feature that reads it. */
    public boolean zzN;
}
