/*
 * Routes billing callbacks into BillingViewModel. A product-details result whose a is 0 goes to
 * purchaseUpdates and starts queryPurchases. Loaded and user-updated purchase lists both send each
 * purchase whose a() is 1 to handlePurchase, and then pass the full list to
 * productDetailsLiveData. Any other value of a leaves the view model untouched.
 */
package com.zalnotor.dfstudio.galberio1

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import d1.d_2

class PurchaseResponseHandler(val billingManager: BillingViewModel) {

    // Handles the response from querying product details
    fun onProductDetailsResponse(
        billingResult: d_2,
        productDetailsList: ArrayList<ProductDetails>?
    ) {
        // queryPurchases runs only after this check, so a nonzero a also stops the purchase
        // reload.
        if (billingResult.a == 0) {
            // Update product details in the ViewModel
            billingManager.purchaseUpdates.h(productDetailsList)
            // After querying product details, proceed to query existing purchases
            billingManager.queryPurchases()
        }
    }

    // Handles the response from querying purchases
    fun onPurchasesLoaded(billingResult: d_2, purchases: List<Purchase>?) {
        // A null list is skipped. Otherwise the whole list is passed on, not only the entries
        // whose a() is 1.
        if (billingResult.a == 0 && purchases != null) {
            purchases.forEach { purchase ->
                // State 1 marks a completed purchase
                if (purchase.a() == 1) {
                    // Handle the purchase
                    billingManager.handlePurchase(purchase)
                }
            }

            // Notify the UI about the loaded purchases
            billingManager.productDetailsLiveData.h(purchases.toList())
        }
    }

    // Handles purchase updates from the user
    fun onPurchasesUpdated(billingResult: d_2, purchases: List<Purchase>) {
        if (billingResult.a == 0) {
            purchases.toString()

            // Process the list of purchases
            purchases.forEach { purchase ->
                // State 1 marks a completed purchase
                if (purchase.a() == 1) {
                    // Handle the purchase
                    billingManager.handlePurchase(purchase)
                }
            }
            // Unlike onPurchasesLoaded, the list is passed on as given, without a toList copy.
            billingManager.productDetailsLiveData.h(purchases)
        } else {
            purchases.toString()
        }
    }
}
