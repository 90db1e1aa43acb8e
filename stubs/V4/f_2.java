/*
 * Declaration-only stand-in: the Mobile Ads click-intent launcher that faceset/FaceSetUtils' ad
 * overlay branch calls (k). No job of the app reaches it: no ad overlay opens here.
 */
package V4;

import android.content.Context;
import android.content.Intent;
import com.google.android.gms.ads.internal.overlay.AdOverlayInfoParcel;

public final class f_2 {
    private f_2() {
    }

    public static boolean k(Context context, AdOverlayInfoParcel.LaunchIntentInfo launchInfo, Object listener, Intent intent) {
        return false;
    }
}
