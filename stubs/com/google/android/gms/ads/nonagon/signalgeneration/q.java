// Stand-in for a Google Mobile Ads internal (com.google.android.gms.ads.nonagon.signalgeneration.q, a signal-generation result) that merged app code names (declaration only).
package com.google.android.gms.ads.nonagon.signalgeneration;

public class q {
}
