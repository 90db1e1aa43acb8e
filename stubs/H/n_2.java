/*
 * Declaration-only stand-in: a Firestore client task run with the new user, merged by the optimizer into app/tasks/CallbackHolder under this name.
 * No job of the app reaches it.
 */
package H;

public class n_2 implements Runnable {
    public n_2(int kind, Object client, Object user) {
    }

    @Override
    public void run() {
    }
}
