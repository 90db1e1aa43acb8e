/*
 * Declaration-only stand-in: a Firebase provider, merged by the optimizer into app/tasks/CallbackHolder under this name.
 * No job of the app reaches it.
 */
package V4;

public class g_2 {
}
