/*
 * Declaration-only stand-in: an activity result callback (g = on result) as merged code names it, merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package e;

public interface b_2<O> {
    void g(O result);
}
