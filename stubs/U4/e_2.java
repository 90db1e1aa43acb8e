/*
 * Declaration-only stand-in: the Firestore async queue, merged by the optimizer into app/tasks/CallbackHolder under this name.
 * No job of the app reaches it.
 */
package U4;

public class e_2 {
    public void z(Runnable task) {
    }
}
