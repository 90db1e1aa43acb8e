/*
 * Reports a consume that threw. It logs the exception text and answers the listener with the fixed
 * t.j result and the token; the exception itself is not passed on.
 */
package c.b.a.a;

public final class ConsumeExceptionRunnable implements Runnable {

    public final Exception exception;
    public final ConsumeResponseListener listener;
    public final String token;

    public ConsumeExceptionRunnable(Exception exc, ConsumeResponseListener listener2, String token2) {
        this.exception = exc;
        this.listener = listener2;
        this.token = token2;
    }

    @Override
    public final void run() {
        // String.valueOf turns a null exception into "null" rather than throwing.
        String valueOf = String.valueOf(this.exception);
        int length = valueOf.length();
        c.c.b.c.h.l.a.b("BillingClient", new StringBuilder(length + 30).append("Error consuming purchase; ex: ").append(valueOf).toString());
        this.listener.onConsumeResponse(t.j, this.token);
    }
}
