/*
 * Declaration-only stand-in: a Firestore document key, merged by the optimizer into app/tasks/CallbackHolder under this name.
 * No job of the app reaches it.
 */
package Q4;

public class h_2 {
}
