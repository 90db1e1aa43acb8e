/*
 * Declaration-only stand-in: an activity result (a = result code, b = data) as merged code names it, merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package e;

import android.content.Intent;

public class a_2 {
    public int a;
    public Intent b;
}
