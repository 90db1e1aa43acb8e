/*
 * The V6 screens' store: started from the main UI's store card (V6MainUiClickListener 3). It holds
 * the state that its purchase callbacks read: the shared V3Billing, the product details and the
 * pending purchase listeners keyed by product id (ClickDispatcher 7 launches a purchase,
 * PurchaseCompletionListener settles one), and whether a purchase is pending.
 */
package com.zalnotor.dfstudio.galberio1.v5

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.ProductDetails
import com.google.firebase.firestore.ListenerRegistration
import com.zalnotor.dfstudio.galberio1.V3Billing

class V5StoreActivity : AppCompatActivity() {
    val viewModel: V3Billing by viewModels()
    val productDetails = hashMapOf<String, ProductDetails>()
    val pendingPurchases = hashMapOf<String, ListenerRegistration>()
    var purchasePending = false
}
