/*
 * Declaration-only stand-in: a Firestore field mask, merged by the optimizer into app/tasks/CallbackHolder under this name.
 * No job of the app reaches it.
 */
package R4;

public class f_2 {
}
