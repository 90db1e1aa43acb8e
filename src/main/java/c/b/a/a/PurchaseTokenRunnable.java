/*
 * Answers the listener with the fixed t.k result and with holder.a, which is read when the
 * runnable runs, not when it is built.
 */
package c.b.a.a;

public final class PurchaseTokenRunnable implements Runnable {

    public final ConsumeResponseListener listener;
    public final f holder;

    public PurchaseTokenRunnable(ConsumeResponseListener listener2, f holder2) {
        this.listener = listener2;
        this.holder = holder2;
    }

    @Override
    public final void run() {
        this.listener.onConsumeResponse(t.k, this.holder.a);
    }
}
