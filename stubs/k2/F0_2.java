/*
 * Declaration-only stand-in: the AdMob request builder's state (b = network extras, d = test devices), merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package k2;

import android.os.Bundle;
import java.util.HashSet;

public class F0_2 {
    public final Bundle b = new Bundle();
    public final HashSet<String> d = new HashSet<>();
}
