/*
 * Declaration-only stand-in: an Analytics event logger interface (b = log event), merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package f3;

import android.os.Bundle;

public interface r1_2 {
    void b(String appId, String name, Bundle params);
}
