/*
 * For each purchase in the list, updates the matching face set item's buttons, which
 * TabNavigationStore holds in mapTwo by product id. A purchase is handled only when its
 * purchaseState equals PURCHASED and its product id is a key of mapTwo. Depending on
 * isAcknowledged, the item's button is either re-enabled with the product title taken from mapOne,
 * or disabled and labelled "Processing". In the second case, a PurchaseCompletionListener is
 * attached to the user's purchases document, and its registration is stored in mapThree.
 */
package com.zalnotor.dfstudio.galberio0.tabs

import com.android.billingclient.api.Purchase
import org.json.JSONObject

class PurchaseVerifier(private val navigationStore: TabNavigationStore) :
    Function1<List<Purchase>?, Unit> {
    override operator fun invoke(purchaseList: List<Purchase>?) {
        // A null list and an empty list both fail this check, so nothing happens.
        if (purchaseList?.isNotEmpty() == true) {
            purchaseList.size
            for (purchase in purchaseList) {
                // The purchase's original JSON
                val purchaseJsonObject = JSONObject(purchase.originalJson)
                // optString returns a default instead of throwing when the JSON has no productId
                // key.
                val productId = purchaseJsonObject.optString("productId")
                val purchaseState = purchase.purchaseState
                // Purchases in any other state, or for products without a binding in mapTwo, leave
                // the UI unchanged.
                if (purchaseState == Purchase.PurchaseState.PURCHASED
                    && navigationStore.mapTwo.containsKey(productId)
                ) {
                    purchase.isAcknowledged
                    // The `!!` relies on the containsKey check in the condition above.
                    val faceSetItemBinding = navigationStore.mapTwo[productId]!!
                    // isAcknowledged tells whether the purchase is already settled
                    if (purchase.isAcknowledged) {
                        faceSetItemBinding.purchaseButton.isEnabled = true
                        // This is null when mapOne has no entry for the id, and the button text is
                        // then set to null.
                        val productDetails =
                            navigationStore.mapOne[productId]
                        faceSetItemBinding.purchaseButton.text = productDetails?.title
                    } else {
                        faceSetItemBinding.purchaseButton.isEnabled = false
                        faceSetItemBinding.purchaseButton.text = "Processing"
                        // Watch the purchase's document, keyed by its token
                        val listenerRegistration =
                            navigationStore.userDocument.collection("purchases")
                                .document(purchase.purchaseToken).addSnapshotListener(
                                    PurchaseCompletionListener(
                                        navigationStore,
                                            productId,
                                            faceSetItemBinding, purchase, 1
                                    )
                                )
                        // A later purchase for the same product id replaces the registration
                        // stored here earlier.
                        navigationStore.mapThree[productId] = listenerRegistration
                        navigationStore.mapThree[productId].toString()
                    }
                } else {
                    purchase.isAcknowledged
                }
            }
        }
    }
}
