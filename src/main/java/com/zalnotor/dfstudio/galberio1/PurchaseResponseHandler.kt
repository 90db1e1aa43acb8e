/*
 * Routes billing callbacks into V3Billing. A product-details result whose response code is 0 goes
 * to purchaseUpdates and starts queryPurchases. Loaded and user-updated purchase lists both send
 * each purchase whose state is 1 to handlePurchase, and then pass the full list to
 * productDetailsLiveData. Any other response code leaves the view model untouched.
 */
package com.zalnotor.dfstudio.galberio1

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener

class PurchaseResponseHandler(val billingManager: V3Billing) : ProductDetailsResponseListener, PurchasesUpdatedListener {

    // Handles the response from querying product details
    override fun onProductDetailsResponse(
        billingResult: BillingResult,
        productDetailsList: List<ProductDetails>
    ) {
        // queryPurchases runs only after this check, so a nonzero code also stops the purchase
        // reload.
        if (billingResult.responseCode == 0) {
            // Update product details in the ViewModel
            billingManager.purchaseUpdates.value = productDetailsList
            // After querying product details, proceed to query existing purchases
            billingManager.queryPurchases()
        }
    }

    // Handles the response from querying purchases
    fun onPurchasesLoaded(billingResult: BillingResult, purchases: List<Purchase>?) {
        // A null list is skipped. Otherwise the whole list is passed on, not only the entries
        // whose state is 1.
        if (billingResult.responseCode == 0 && purchases != null) {
            purchases.forEach { purchase ->
                // State 1 marks a completed purchase
                if (purchase.purchaseState == 1) {
                    // Handle the purchase
                    billingManager.handlePurchase(purchase)
                }
            }

            // Notify the UI about the loaded purchases
            billingManager.productDetailsLiveData.value = purchases.toList()
        }
    }

    // Handles purchase updates from the user
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode == 0 && purchases != null) {
            purchases.toString()

            // Process the list of purchases
            purchases.forEach { purchase ->
                // State 1 marks a completed purchase
                if (purchase.purchaseState == 1) {
                    // Handle the purchase
                    billingManager.handlePurchase(purchase)
                }
            }
            // Unlike onPurchasesLoaded, the list is passed on as given, without a toList copy.
            billingManager.productDetailsLiveData.value = purchases
        } else {
            purchases.toString()
        }
    }
}
