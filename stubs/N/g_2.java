/*
 * Declaration-only stand-in: Volley's executor over a Handler, merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package N;

import android.os.Handler;
import java.util.concurrent.Executor;

public class g_2 implements Executor {
    private final Handler handler;

    public g_2(Handler handler, int kind) {
        this.handler = handler;
    }

    @Override
    public void execute(Runnable command) {
        handler.post(command);
    }
}
