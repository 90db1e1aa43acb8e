/*
 * Declaration-only stand-in: a Firestore value listener, merged by the optimizer into app/tasks/CallbackHolder under this name.
 * No job of the app reaches it.
 */
package U4;

public interface m_2 {
    void a(Object value);
}
