/*
 * Watchdog that executeAsync posts to the main thread after a delay. If the task is still running,
 * it is cancelled with interruption and logged, and the optional onTimeout callback runs.
 */
package c.b.a.a;

import java.util.concurrent.Future;

public final class FutureTimeoutRunnable implements Runnable {

    public final Future future;
    public final Runnable onTimeout;

    public FutureTimeoutRunnable(Future future2, Runnable onTimeout2) {
        this.future = future2;
        this.onTimeout = onTimeout2;
    }

    @Override
    public final void run() {
        // A finished or already cancelled future is left alone, so a task that completed in time
        // triggers nothing.
        if (!this.future.isDone() && !this.future.isCancelled()) {
            this.future.cancel(true);
            c.c.b.c.h.l.a.b("BillingClient", "Async task is taking too long, cancel it!");
            Runnable onTimeout2 = this.onTimeout;
            if (onTimeout2 != null) {
                onTimeout2.run();
            }
        }
    }
}
