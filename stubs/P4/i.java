/*
 * Declaration-only stand-in: the Firestore local store, merged by the optimizer into app/tasks/CallbackHolder and app/tasks/DispatchRunnable kinds 1 and 2 under this name.
 * No job of the app reaches it.
 */
package P4;

import com.google.firebase.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class i {
    public Persistence a;
    public LocalDocuments e;
    public OverlayView f;
    public MutationQueue c;
    public OverlayCache d;
    public TargetIdGenerator l;
    public TargetCache i;

    public static class Persistence {
        /**
         * Returns null without running the supplier in this stub, unlike Firestore's persistence
         * layer, which runs the supplier inside a transaction and returns its result.
         */
        public Object F(String action, Object supplier) {
            return null;
        }

        public Sequence t() {
            return null;
        }
    }

    public static class Sequence {
        public long f() {
            return 0L;
        }
    }

    public static class LocalDocuments {
        public Map<Object, Object> E(Set<?> keys) {
            return null;
        }
    }

    public static class OverlayView {
        public void f(Map<?, ?> overlays, Set<?> keys) {
        }

        public Map<Object, Object> a(Map<?, ?> documents, Map<?, ?> overlays, Set<?> existence) {
            return null;
        }
    }

    public static class MutationQueue {
        public R4.i b(Timestamp localWriteTime, List<?> baseMutations, List<?> mutations) {
            return null;
        }
    }

    public static class OverlayCache {
        public void a0(int largestBatchId, Map<?, ?> overlays) {
        }
    }

    public static class TargetIdGenerator {
        public int a;
    }

    public static class TargetCache {
        public void b(Object targetData) {
        }
    }
}
