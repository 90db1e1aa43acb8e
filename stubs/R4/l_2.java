/*
 * Declaration-only stand-in: a Firestore patch mutation, merged by the optimizer into app/tasks/CallbackHolder under this name.
 * No job of the app reaches it.
 */
package R4;

public class l_2 {
    public l_2(Q4.h_2 key, Q4.l_2 value, f_2 mask, m_2 precondition) {
    }
}
