/*
 * Declaration-only stand-in: Firestore target data, merged by the optimizer into app/tasks/DispatchRunnable kind 2 under this name.
 * No job of the app reaches it.
 */
package P4;

import com.google.firebase.firestore.local.QueryPurpose;

public class H_2 {
    public H_2(N4.z_2 target, int targetId, long sequenceNumber, QueryPurpose purpose) {
    }
}
