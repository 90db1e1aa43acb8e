/*
 * Declaration-only stand-in: Firebase App Check, merged by the optimizer into app/tasks/CallbackHolder (also named by app/wrapper/TaggedWrapper and TabAndTokenHandler) under this name.
 * No job of the app reaches it.
 */
package g4;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

public class b_2 {
    /** The cached App Check token (TabAndTokenHandler mode 3). */
    public d_2 j;

    public b_2(a4.g_2 app, Object heartBeatController, Executor uiExecutor, Executor liteExecutor,
            Executor backgroundExecutor, ScheduledExecutorService scheduledExecutor) {
    }
}
