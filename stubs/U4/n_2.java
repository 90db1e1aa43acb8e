/*
 * Declaration-only stand-in: a Firestore supplier, merged by the optimizer into app/tasks/CallbackHolder under this name.
 * No job of the app reaches it.
 */
package U4;

public interface n_2 {
    Object get();
}
