/*
 * Reports a successful consume: logs a fixed message, then hands the stored result and token to
 * the listener unchanged.
 */
package c.b.a.a;

public final class ConsumeSuccessRunnable implements Runnable {

    public final ConsumeResponseListener listener;
    public final BillingResult result;
    public final String token;

    public ConsumeSuccessRunnable(ConsumeResponseListener listener2, BillingResult result2, String token2) {
        this.listener = listener2;
        this.result = result2;
        this.token = token2;
    }

    @Override
    public final void run() {
        // Logging happens first, so the message appears even if the listener throws.
        c.c.b.c.h.l.a.a("BillingClient", "Successfully consumed purchase.");
        this.listener.onConsumeResponse(this.result, this.token);
    }
}
