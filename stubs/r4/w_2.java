/*
 * Declaration-only stand-in: a Tasks continuation that completes a TaskCompletionSource, merged by the optimizer into app/tasks/DispatchRunnable (other kinds) under this name.
 * No job of the app reaches it.
 */
package r4;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class w_2 implements Continuation<Object, Object> {
    public w_2(TaskCompletionSource<?> completion, int kind) {
    }

    @Override
    public Object then(Task<Object> task) {
        return null;
    }
}
