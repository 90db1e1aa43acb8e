/*
 * Declaration-only stand-in: an Analytics event task, merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package Z0;

import android.os.Bundle;

public class o_2 implements Runnable {
    public o_2(Object owner, String appId, String name, Bundle params, int kind) {
    }

    @Override
    public void run() {
    }
}
