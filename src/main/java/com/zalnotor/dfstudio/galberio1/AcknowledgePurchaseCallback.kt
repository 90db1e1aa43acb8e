/*
 * Reacts to an acknowledgement result for one purchase by reloading purchases through
 * V3Billing, whatever the result. purchase.purchaseToken is read only when the response code is 0.
 */
package com.zalnotor.dfstudio.galberio1

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

class AcknowledgePurchaseCallback(
    val purchase: Purchase,
    val billingManager: V3Billing
){
    fun onAcknowledgeResponse(billingResult: BillingResult, outToken: String) {
        if (billingResult.responseCode == 0) {
            // After successful acknowledgment, update purchases
            purchase.purchaseToken
            billingManager.queryPurchases() // Always notify about updated purchases
        } else {
            billingManager.queryPurchases() // Still notify of purchases even if there is an error
        }
    }
}
