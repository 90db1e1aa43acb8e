/*
 * Callback for a consume request on one purchase, holding the BillingManager that issued it. On
 * result code 0 it shows a toast naming the product found in the manager's skuDetailsMap. Whatever
 * the code, it then calls queryPurchases so the manager's purchase list is queried again.
 */
package app.billing;

import android.content.Context;
import android.widget.Toast;

import c.b.a.a.j_2;

public final class PurchaseConsumeListener implements c.b.a.a.g {
    public final BillingManager manager;
    public final c.b.a.a.h purchase;

    public PurchaseConsumeListener(BillingManager manager, c.b.a.a.h purchase) {
        this.manager = manager;
        this.purchase = purchase;
    }

    @Override
    public final void a(c.b.a.a.e billingResult, String outToken) {
        m.m.c.g.d(billingResult, "billingResult");
        m.m.c.g.d(outToken, "outToken");
        m.m.c.g.c(billingResult.b, "billingResult.debugMessage");
        if (billingResult.a == 0) {
            this.purchase.a();
            m.m.c.g.d("BillingLifecycle", "tag");
            try {
                Context applicationContext = this.manager.application.getApplicationContext();
                StringBuilder builder = new StringBuilder().append("Processed ");
                // If skuDetailsMap lacks this SKU, for example because details haven't been
                // answered yet, productName stays null and the toast reads "Processed null". Any
                // exception here is swallowed, so queryPurchases below still runs.
                j_2 details = this.manager.skuDetailsMap.get(this.purchase.b());
                String title;
                String productName;
                if (details != null && (title = details.b.optString("title")) != null) {
                    productName = m.s.d.h(title, " (Deepfake Studio)", "", false, 4);
                } else {
                    productName = null;
                }
                Toast.makeText(applicationContext, builder.append(productName).toString(), 1).show();
            } catch (Exception ignored) {
            }
        } else {
            m.m.c.g.d("BillingLifecycle", "tag");
        }
        this.manager.queryPurchases();
    }
}
