/*
 * Declaration-only stand-in: a Google API client, merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package M2;

public class c_2 {
    public Object service;
}
