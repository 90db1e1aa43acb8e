/*
 * Declaration-only stand-in: a Firestore query target, merged by the optimizer into app/tasks/DispatchRunnable kind 2 under this name.
 * No job of the app reaches it.
 */
package N4;

public class z_2 {
}
