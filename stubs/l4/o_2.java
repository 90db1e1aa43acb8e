/*
 * Declaration-only stand-in: a qualified Firebase component key, merged by the optimizer into app/tasks/CallbackHolder under this name.
 * No job of the app reaches it.
 */
package l4;

public class o_2 {
}
