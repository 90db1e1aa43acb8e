/*
 * Declaration-only stand-in: a Firestore async event listener that can be muted, merged by the optimizer into app/tasks/DispatchRunnable kind 0 under this name.
 * No job of the app reaches it.
 */
package N4;

import com.google.firebase.firestore.FirebaseFirestoreException;

public class c_2 {
    public boolean c;
    public Listener b;

    public interface Listener {
        void a(Object value, FirebaseFirestoreException error);
    }
}
