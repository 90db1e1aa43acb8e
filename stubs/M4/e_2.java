/*
 * Declaration-only stand-in: a Firestore user (the credential's user), merged by the optimizer into app/tasks/CallbackHolder under this name.
 * No job of the app reaches it.
 */
package M4;

public class e_2 {
}
