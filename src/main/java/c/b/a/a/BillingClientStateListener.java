/*
 * Callbacks for the end of setup, with its result, and for loss of the service connection.
 */
package c.b.a.a;

public interface BillingClientStateListener {

    void onBillingServiceDisconnected();

    void onBillingSetupFinished(BillingResult billingResult);
}
