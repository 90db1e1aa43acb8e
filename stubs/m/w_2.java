/*
 * Declaration-only stand-in: AppCompat's menu presenter callback (a = close menu, o = open submenu), merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package m;

public interface w_2 {
    void a(l_2 menu, boolean allMenusAreClosing);

    boolean o(l_2 subMenu);
}
