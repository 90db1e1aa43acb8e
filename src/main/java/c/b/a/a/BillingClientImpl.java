/*
 * Holds a billing client's connection state and runs its service calls on a background pool. The
 * constructor reads a version name by reflection, keeps the application context and builds an x
 * from it and the purchases listener. isReady and getBillingResult derive their answers from
 * clientState. executeAsync submits a Callable and schedules a FutureTimeoutRunnable on the main
 * thread to cancel it after 95% of the timeout. Callables such as GetBuyIntentCallable read
 * service and applicationContext from this object when they run.
 */
package c.b.a.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class BillingClientImpl extends BaseBillingClient {
    public final String versionName;

    public boolean billingSupported;
    public boolean connectionRequested;
    public boolean subscriptionsSupported;
    public boolean subscriptionsUpdateSupported;
    public boolean priceChangeSupported;
    public boolean inAppItemsSupported;
    public boolean purchaseHistorySupported;
    public boolean skuDetailsSupported;
    public boolean initialized;
    public c.c.b.c.h.l.d service;
    public ExecutorService executor;
    public Context applicationContext;
    public x billingConfig;
    public s serviceConnection;
    public final Handler mainHandler;
    /**
     * Compared against 0, 2 and 3 below; only 2, with service and serviceConnection both set,
     * counts as ready.
     */
    public int clientState;
    public int retryCount;

    public BillingClientImpl(String appName, Context context, PurchasesResponseListener listener) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        this.clientState = 0;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.retryCount = 0;
        String versionName2;
        try {
            // Any failure here, such as a missing class or field, falls back to "3.0.3".
            versionName2 = (String) Class.forName("c.b.a.b.a").getField("VERSION_NAME").get(null);
        } catch (Exception e) {
            versionName2 = "3.0.3";
        }
        this.versionName = versionName2;
        // The application context is kept rather than the one passed in, so a short-lived context
        // such as an Activity is not retained.
        this.applicationContext = context.getApplicationContext();
        this.billingConfig = new x(this.applicationContext, listener);
        this.initialized = true;
    }

    @Override
    public final boolean isReady() {
        return (this.clientState != 2 || this.service == null || this.serviceConnection == null) ? false : true;
    }

    public final void postToMainThread(Runnable runnable) {
        // Thread.interrupted() also clears the interrupt flag, so an interrupted caller has this
        // runnable dropped once and the flag reset.
        if (!Thread.interrupted()) {
            this.mainHandler.post(runnable);
        }
    }

    public final BillingResult getBillingResult() {
        // States 0 and 3 give t.j; every other state gives t.h.
        return (this.clientState == 0 || this.clientState == 3) ? t.j : t.h;
    }

    /**
     * Returns null when submission fails, so callers must check for it. The watchdog delay is 95%
     * of timeout; for example, 30000 ms gives 28500 ms.
     */
    public final <T> Future<T> executeAsync(Callable<T> callable, long timeout, Runnable onTimeout) {
        long longTimeout = (long) (0.95d * timeout);
        // The pool is built on the first call and reused by every later one.
        if (this.executor == null) {
            this.executor = Executors.newFixedThreadPool(c.c.b.c.h.l.a.a, new BillingThreadFactory(this));
        }
        Future<T> future;
        try {
            future = this.executor.submit(callable);
        } catch (Exception e) {
            int length = String.valueOf(e).length();
            c.c.b.c.h.l.a.b("BillingClient", new StringBuilder(length + 28).append("Async task throws exception ").append(e).toString());
            return null;
        }
        // The watchdog runs on the main looper and does nothing if the future has finished by
        // then.
        this.mainHandler.postDelayed(new FutureTimeoutRunnable(future, onTimeout), longTimeout);
        return future;
    }
}
