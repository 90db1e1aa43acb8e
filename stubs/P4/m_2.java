/*
 * Declaration-only stand-in: a holder for an allocated Firestore target, merged by the optimizer into app/tasks/DispatchRunnable kind 2 under this name.
 * No job of the app reaches it.
 */
package P4;

public class m_2 {
    public int a;
    public Object b;
}
