/*
 * Declaration-only stand-in: a Firebase deferred handler, merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package C4;

public class a_2 {
    public a_2(Object owner, int kind) {
    }
}
