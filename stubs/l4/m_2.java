/*
 * Declaration-only stand-in: a Firebase deferred component (a = when available), merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package l4;

public interface m_2 {
    void a(Object handler);
}
