/*
 * Hears the outcome of BillingClient.startConnection for one V3Billing: a successful setup goes on
 * to query the product details; a lost connection is left to the next startConnection.
 */
package com.zalnotor.dfstudio.galberio1

import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult

class BillingConnectionListener(val billingManager: V3Billing) : BillingClientStateListener {
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == 0) {
            billingManager.queryProductDetails()
        }
    }

    override fun onBillingServiceDisconnected() {
    }
}
