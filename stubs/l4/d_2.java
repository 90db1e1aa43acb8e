/*
 * Declaration-only stand-in: a Firebase component factory, merged by the optimizer into app/tasks/CallbackHolder under this name.
 * No job of the app reaches it.
 */
package l4;

public interface d_2 {
    Object h(k2.o_2 container);
}
