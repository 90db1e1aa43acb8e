/*
 * Declaration-only stand-in: a Firestore snapshot version, merged by the optimizer into app/tasks/CallbackHolder under this name.
 * No job of the app reaches it.
 */
package Q4;

public class n_2 {
    public static Object b;
}
