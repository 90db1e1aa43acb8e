/*
 * Callback receiving a billing result together with a list of purchases.
 */
package c.b.a.a;

import java.util.List;

public interface PurchasesResponseListener {
    void onPurchasesResponse(BillingResult billingResult, List<Purchase> list);
}
