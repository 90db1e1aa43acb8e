/*
 * Background task that asks the service for purchase history at API version 3, passing the app
 * package, the value of purchaseRecord.b() and the continuation token, and returns the service's
 * answer.
 */
package c.b.a.a;

import java.util.concurrent.Callable;

public final class PurchaseHistoryCallable implements Callable {

    public final BillingClientImpl client;
    public final String continuationToken;
    public final j_2 purchaseRecord;

    public PurchaseHistoryCallable(BillingClientImpl client, j_2 purchaseRecord2, String str) {
        this.client = client;
        this.purchaseRecord = purchaseRecord2;
        this.continuationToken = str;
    }

    @Override
    public final Object call() {
        return this.client.service.P1(3, this.client.applicationContext.getPackageName(), this.purchaseRecord.b(), this.continuationToken, null);
    }
}
