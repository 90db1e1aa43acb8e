/*
 * Declaration-only stand-in: an Analytics measurement object, merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package f3;

public class V_2 {
}
