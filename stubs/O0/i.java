/*
 * Declaration-only stand-in: AndroidX WebKit's JavaScript reply proxy, merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package O0;

public class i {
}
