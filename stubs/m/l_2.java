/*
 * Declaration-only stand-in: AppCompat's menu builder, merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package m;

public abstract class l_2 implements android.view.Menu {
}
