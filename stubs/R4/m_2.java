/*
 * Declaration-only stand-in: a Firestore precondition, merged by the optimizer into app/tasks/CallbackHolder under this name.
 * No job of the app reaches it.
 */
package R4;

public class m_2 {
    public m_2(Object updateTime, Boolean exists) {
    }
}
