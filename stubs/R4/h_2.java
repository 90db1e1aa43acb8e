/*
 * Declaration-only stand-in: a Firestore mutation, merged by the optimizer into app/tasks/CallbackHolder and app/tasks/DispatchRunnable kind 1 under this name.
 * No job of the app reaches it.
 */
package R4;

import java.util.List;

public class h_2 {
    public Q4.h_2 a;
    public List<?> c;

    public static h_2 c(Object document, f_2 mask) {
        return null;
    }
}
