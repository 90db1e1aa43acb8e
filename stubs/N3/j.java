/*
 * Declaration-only stand-in: a Material text-field internal that the optimizer merged into
 * app/auth/ClickHandler kind 2 under this name. No job of the app reaches it.
 */
package N3;

public class j {
    public void u() {
    }
}
