/*
 * Declaration-only stand-in: Firestore's assertion helper, merged by the optimizer into app/tasks/CallbackHolder and app/firestore/FirestoreListener under this name.
 * No job of the app reaches it.
 */
package e1;

public class a_2 {
    public static void m(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
