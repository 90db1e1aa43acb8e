/*
 * Declaration-only stand-in: the Firebase Messaging intent service, merged by the optimizer into app/tasks/DispatchRunnable kind 6 under this name.
 * No job of the app reaches it.
 */
package e5;

import android.content.Intent;

public class g_2 {
    public void b(Intent intent) {
    }
}
