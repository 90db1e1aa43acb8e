/*
 * Declaration-only stand-in: a CoordinatorLayout behavior, merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package w4;

public class c_2 {
}
