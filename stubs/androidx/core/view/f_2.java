/*
 * Declaration-only stand-in: AndroidX core's ContentInfo compat, merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package androidx.core.view;

public class f_2 {
    public f_2(C3.d_2 compat) {
    }
}
