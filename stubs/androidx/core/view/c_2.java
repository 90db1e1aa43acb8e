/*
 * Declaration-only stand-in: AndroidX core's ContentInfo builder (d = build, i = extras, r = link Uri, t = flags), merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package androidx.core.view;

import android.net.Uri;
import android.os.Bundle;

public interface c_2 {
    f_2 d();

    void i(Bundle extras);

    void r(Uri uri);

    void t(int flags);
}
