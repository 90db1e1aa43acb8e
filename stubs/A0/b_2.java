/*
 * Declaration-only stand-in: a Volley response, merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package A0;

public class b_2 {
}
