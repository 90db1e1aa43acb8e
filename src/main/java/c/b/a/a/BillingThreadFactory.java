/*
 * Wraps the default thread factory to name each thread PlayBillingLibrary-N, with N counting up
 * from 1 per factory; executeAsync builds its pool with one.
 */
package c.b.a.a;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class BillingThreadFactory implements ThreadFactory {
    public final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
    public final AtomicInteger threadCount = new AtomicInteger(1);

    /**
     * The client argument is not kept.
     */
    public BillingThreadFactory(BillingClientImpl client) {
    }

    @Override
    public final Thread newThread(Runnable r) {
        Thread thread = this.defaultFactory.newThread(r);
        // getAndIncrement gives each thread a distinct number even when threads are created
        // concurrently.
        int andIncrement = this.threadCount.getAndIncrement();
        thread.setName(new StringBuilder(30).append("PlayBillingLibrary-").append(andIncrement).toString());
        return thread;
    }
}
