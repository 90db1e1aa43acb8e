/*
 * Background task that queries the service at API version 5 with a one-item list holding
 * params.sku, the value of skuDetails.b() and the type "subs", and returns the service's answer.
 */
package c.b.a.a;

import java.util.Arrays;
import java.util.concurrent.Callable;

public final class SkuDetailsCallable implements Callable {

    public final BillingClientImpl client;
    public final BillingFlowParams params;
    public final j_2 skuDetails;

    public SkuDetailsCallable(BillingClientImpl client, BillingFlowParams billingFlowParams, j_2 skuDetails2) {
        this.client = client;
        this.params = billingFlowParams;
        this.skuDetails = skuDetails2;
    }

    @Override
    public final Object call() {
        c.c.b.c.h.l.d service = this.client.service;
        String packageName = this.client.applicationContext.getPackageName();
        // Only params.sku is taken from the flow parameters; its other fields have no effect on
        // this call.
        return service.d2(5, packageName, Arrays.asList(new String[]{this.params.sku}), this.skuDetails.b(), "subs", null);
    }
}
