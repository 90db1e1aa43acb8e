/*
 * Waits on a Firestore document tied to one purchase and acts once its "processed" field reads
 * true. It then removes its own registration from the fragment's purchaseTasks map, keyed by
 * purchase.b(), so no further events arrive. Next it re-enables the item's buy button and puts the
 * price from skuDetailsBySku back on it. If purchase.c() is false, it consumes the purchase
 * through the fragment's BillingManager and sends the outcome to a PurchaseConsumeListener.
 * Snapshots that arrive with an error, or whose field is not true, change nothing and leave the
 * listener registered.
 */
package app.renrara.jobs;

import android.view.View;
import android.widget.Button;

import app.login.IdRegistry;
import app.billing.BillingManager;
import app.billing.PurchaseConsumeListener;

import c.b.a.a.BillingClient;
import c.b.a.a.BillingClientImpl;
import c.b.a.a.BillingResult;
import c.b.a.a.ConsumeParams;
import c.b.a.a.Purchase;
import c.b.a.a.SkuDetails;
import c.b.a.a.a0;
import c.b.a.a.t;
import c.b.a.a.z;
import c.c.d.y.DocumentSnapshot;
import c.c.d.y.EventListener;
import c.c.d.y.FirebaseFirestoreException;
import c.c.d.y.ListenerRegistration;

import m.m.c.Intrinsics;

/**
 * Bound to one purchase, the store row view showing it, and the holder that leads to the fragment.
 */
public final class PurchaseObserver<T> implements EventListener {
    public final Purchase purchase;
    public final View purchaseView;
    public final StoreItemHolder holder;

    @Override
    public void onEvent(Object value, FirebaseFirestoreException p) {
        DocumentSnapshot snapshot = (DocumentSnapshot)value;
        // Errors from the listener are ignored.
        if(p == null) {
            Intrinsics.b(snapshot);
            Object processed = snapshot.d("processed");
            // parseBoolean accepts any casing of "true"; a missing field gives "null" and so
            // false, so the observer keeps waiting.
            if(Boolean.parseBoolean(String.valueOf(processed))) {
                // Removing the registration before the UI work means a processed document is
                // handled once even if Firestore fires again.
                ListenerRegistration registration = this.holder.fragment.purchaseTasks.get(this.purchase.b());
                if(registration != null) {
                    registration.remove();
                }

                this.holder.fragment.purchaseTasks.remove(this.purchase.b());
                Button buyButton = (Button)this.purchaseView.findViewById(IdRegistry.buttonStoreItemPriceBuy);
                Intrinsics.c(buyButton, "purchaseView.buttonStoreItemPriceBuy");
                buyButton.setEnabled(true);
                // Both lookups use the same view id, so the price text goes onto the button just
                // enabled.
                Button priceButton = (Button)this.purchaseView.findViewById(IdRegistry.buttonStoreItemPriceBuy);
                Intrinsics.c(priceButton, "purchaseView.buttonStoreItemPriceBuy");
                SkuDetails skuDetails = this.holder.fragment.skuDetailsBySku.get(this.purchase.b());
                // Without cached SkuDetails for this SKU the button text becomes null.
                priceButton.setText(skuDetails != null?skuDetails.a():null);
                // Consumption happens only when purchase.c() is false; otherwise only the button
                // is reset.
                if(!this.purchase.c()) {
                    BillingManager billingManager = this.holder.fragment.billingClient;
                    if(billingManager == null) {
                        Intrinsics.g("billingClient");
                        throw null;
                    }

                    Purchase purchase = this.purchase;
                    String purchaseToken = purchase.a();
                    // A null token stops the consume by throwing, before any request is built.
                    if(purchaseToken == null) {
                        throw new IllegalArgumentException("Purchase token must be set");
                    }
                    ConsumeParams consumeParams = new ConsumeParams();
                    consumeParams.a = purchaseToken;
                    BillingClient client = billingManager.billingClient;
                    if(client == null) {
                        Intrinsics.g("billingClient");
                        throw null;
                    }
                    PurchaseConsumeListener consumeListener = new PurchaseConsumeListener(billingManager, purchase);
                    BillingClientImpl clientImpl = (BillingClientImpl)client;
                    BillingResult result;
                    // A client that fails clientImpl.a() gets t.j passed straight to the consume
                    // listener, with no request made.
                    if(!clientImpl.a()) {
                        result = t.j;
                    } else {
                        // A started consume reports to the listener on its own.
                        if(clientImpl.d(new z(clientImpl, consumeParams, consumeListener), 30000L, new a0(consumeListener, consumeParams)) != null) {
                            return;
                        }
                        // A null from clientImpl.d means the consume did not start, and the result
                        // of clientImpl.c() is reported instead.
                        result = clientImpl.c();
                    }
                    // The listener gets the result together with the token that was to be
                    // consumed.
                    consumeListener.onConsumeResponse(result, consumeParams.a);
                }

            }
        }
    }

    public PurchaseObserver(Purchase purchase, View purchaseView, StoreItemHolder holder) {
        super();
        this.purchase = purchase;
        this.purchaseView = purchaseView;
        this.holder = holder;
    }
}
