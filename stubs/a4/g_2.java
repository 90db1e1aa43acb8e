/*
 * Declaration-only stand-in: the Firebase app, merged by the optimizer into app/tasks/CallbackHolder under this name.
 * No job of the app reaches it.
 */
package a4;

public class g_2 {
}
