/*
 * Declaration-only stand-in: a Firestore mutation batch, merged by the optimizer into app/tasks/CallbackHolder under this name.
 * No job of the app reaches it.
 */
package R4;

import java.util.Set;

public class i {
    public int a;

    public Set<?> b() {
        return null;
    }

    public f_2 a(Object document, Object mask) {
        return null;
    }
}
