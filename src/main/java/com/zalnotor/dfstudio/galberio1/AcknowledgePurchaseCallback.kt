/*
 * Reacts to an acknowledgement result for one purchase by reloading purchases through
 * BillingViewModel, whatever the result. purchase.b() is called only when billingResult.a is 0.
 */
package com.zalnotor.dfstudio.galberio1

import com.android.billingclient.api.Purchase
import d1.d_2

class AcknowledgePurchaseCallback(
    val purchase: Purchase,
    val billingManager: BillingViewModel
){
    fun onAcknowledgeResponse(billingResult: d_2, outToken: String) {
        if (billingResult.a == 0) {
            // After successful acknowledgment, update purchases
            purchase.b()
            billingManager.queryPurchases() // Always notify about updated purchases
        } else {
            billingManager.queryPurchases() // Still notify of purchases even if there is an error
        }
    }
}
