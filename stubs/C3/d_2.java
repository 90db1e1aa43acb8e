/*
 * Declaration-only stand-in: a merged holder (a ContentInfo wrapper, or a WebView message port wrapper with b = port), merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package C3;

import android.view.ContentInfo;

public class d_2 {
    public Object b;

    public d_2(ContentInfo contentInfo) {
    }

    public d_2(int kind, boolean flag) {
    }
}
