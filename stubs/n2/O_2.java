/*
 * Declaration-only stand-in: the Mobile Ads activity starter that faceset/FaceSetUtils' ad overlay
 * branch hands its intent to (p). No job of the app reaches it: no ad overlay opens here.
 */
package n2;

import android.content.Context;
import android.content.Intent;

public final class O_2 {
    private O_2() {
    }

    public static void p(Context context, Intent intent) {
    }
}
