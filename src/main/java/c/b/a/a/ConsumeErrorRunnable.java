/*
 * Reports a failed consume: it logs the response code, then passes the stored result and purchase
 * token to the listener unchanged.
 */
package c.b.a.a;

public final class ConsumeErrorRunnable implements Runnable {

    public final int responseCode;
    public final ConsumeResponseListener listener;
    public final BillingResult result;
    public final String token;

    public ConsumeErrorRunnable(int i, ConsumeResponseListener listener2, BillingResult result2, String token2) {
        this.responseCode = i;
        this.listener = listener2;
        this.result = result2;
        this.token = token2;
    }

    @Override
    public final void run() {
        int i = this.responseCode;
        // The 63 given to the builder is only its starting capacity; longer text still fits.
        c.c.b.c.h.l.a.b("BillingClient", new StringBuilder(63).append("Error consuming purchase with token. Response code: ").append(i).toString());
        this.listener.onConsumeResponse(this.result, this.token);
    }
}
