/*
 * Declaration-only stand-in: a Material text-field internal (the password-toggle end-icon
 * delegate) that the optimizer merged into app/auth/ClickHandler kind 3 under this name. No job of
 * the app reaches it.
 */
package N3;

import android.widget.EditText;

public class w_2 {
    public EditText f;

    public void q() {
    }
}
