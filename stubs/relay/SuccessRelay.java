/*
 * Stand-in for a play-services-tasks internal that the optimizer merged into
 * app/auth/TaskResultListener's storage-continuation kind under this name: a success listener
 * that hands the result on to a TaskCompletionSource.
 */
package relay;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class SuccessRelay implements OnSuccessListener<Object> {
    private final TaskCompletionSource<Object> source;
    private final int kind;

    @SuppressWarnings("unchecked")
    public SuccessRelay(TaskCompletionSource<?> source, int kind) {
        this.source = (TaskCompletionSource<Object>) source;
        this.kind = kind;
    }

    @Override
    public void onSuccess(Object result) {
        source.setResult(result);
    }
}
