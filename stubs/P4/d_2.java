/*
 * Declaration-only stand-in: the result of a Firestore local write (batch id and changes), merged by the optimizer into app/tasks/CallbackHolder and app/tasks/DispatchRunnable kind 1 under this name.
 * No job of the app reaches it.
 */
package P4;

import java.util.Map;

public class d_2 {
    public int a;
    public Object b;

    public static d_2 a(int batchId, Map<?, ?> changes) {
        return null;
    }
}
