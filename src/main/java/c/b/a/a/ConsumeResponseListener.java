/*
 * Callback receiving a consume result and the purchase token it concerns.
 */
package c.b.a.a;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String str);
}
