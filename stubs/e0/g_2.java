/*
 * Declaration-only stand-in: an EmojiCompat TextView helper, merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package e0;

import android.widget.TextView;

public class g_2 {
    public g_2(TextView view) {
    }
}
