/*
 * Declaration-only stand-in: a Firebase component container, merged by the optimizer into app/tasks/CallbackHolder under this name.
 * No job of the app reaches it.
 */
package k2;

public interface o_2 {
    Object a(Class<?> type);

    Object e(Class<?> type);

    Object d(Object qualified);
}
