/*
 * Background task that asks the connected service for a purchase intent. It passes the API
 * version, the app's package name, the value of skuDetails.b(), the item type and the extra
 * bundle, and returns whatever the service gives back.
 */
package c.b.a.a;

import android.os.Bundle;

import java.util.concurrent.Callable;

public final class GetBuyIntentCallable implements Callable {

    public final BillingClientImpl client;
    public final int apiVersion;
    public final j_2 skuDetails;
    public final String type;
    public final Bundle extraParams;

    /**
     * The BillingFlowParams argument is accepted but not stored.
     */
    public GetBuyIntentCallable(BillingClientImpl client, int i, j_2 skuDetails2, String str, BillingFlowParams billingFlowParams, Bundle bundle) {
        this.client = client;
        this.apiVersion = i;
        this.skuDetails = skuDetails2;
        this.type = str;
        this.extraParams = bundle;
    }

    @Override
    public final Object call() {
        // service is read when the task runs, not when it is built, so the client must be
        // connected by then.
        c.c.b.c.h.l.d service = this.client.service;
        int i = this.apiVersion;
        String packageName = this.client.applicationContext.getPackageName();
        String sku = this.skuDetails.b();
        String str = this.type;
        return service.h2(i, packageName, sku, str, null, this.extraParams);
    }
}
