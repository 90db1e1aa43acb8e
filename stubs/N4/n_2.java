/*
 * Declaration-only stand-in: the Firestore client and its sync engine, merged by the optimizer into app/tasks/CallbackHolder and app/tasks/DispatchRunnable kind 1 under this name.
 * No job of the app reaches it.
 */
package N4;

import java.util.Map;

public class n_2 {
    public SyncEngine f;

    public static class SyncEngine {
        public P4.i a;
        public Map<Object, Object> w;
        public Object z;
        public RemoteStore b;

        public void c(String method) {
        }

        public void d(Object changes, Object remoteEvent) {
        }
    }

    public static class RemoteStore {
        public void b() {
        }
    }
}
