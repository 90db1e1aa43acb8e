/*
 * Callback receiving a history result together with a list of j_2 records.
 */
package c.b.a.a;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<j_2> list);
}
