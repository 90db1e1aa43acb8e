/*
 * Declaration-only stand-in: a Material text-field internal (an end-icon delegate) that the
 * optimizer merged into app/auth/ClickHandler kind 1 under this name. No job of the app reaches it.
 */
package N3;

import android.widget.EditText;

public class d_2 {
    public EditText i;

    public void q() {
    }
}
