/*
 * Declaration-only stand-in: a Volley delivery runnable, merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package F;

public class d_2 {
}
