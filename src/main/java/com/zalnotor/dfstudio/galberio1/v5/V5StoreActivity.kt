/*
 * The V6 screens' store: started from the main UI's store card (V6MainUiClickListener 3). It shows
 * the Store tab's layout: the user's credits live from users/<uid> and one product card per credit
 * pack from the shared V3Billing, with its title and price. A card's button launches a purchase
 * through ClickDispatcher 7, which marks the purchase pending. A purchase update goes through the
 * view model's validation; an unacknowledged purchased pack then shows "Processing" while
 * users/<uid>/purchases/<token> is watched, and PurchaseCompletionListener settles it once the
 * backend marks it processed: the card's button is freed with its price, the purchase consumed
 * and purchasePending cleared. productDetails and pendingPurchases are keyed by product id.
 */
package com.zalnotor.dfstudio.galberio1.v5

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBindings
import app.auth.ClickDispatcher
import app.auth.LiveDataObserver
import app.galberio.FacesetItemBinding
import bindings.JobsBinding
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.tabs.PurchaseCompletionListener
import com.zalnotor.dfstudio.galberio1.V3Billing
import org.json.JSONObject

class V5StoreActivity : AppCompatActivity() {
    val viewModel: V3Billing by viewModels()
    val productDetails = hashMapOf<String, ProductDetails>()
    val pendingPurchases = hashMapOf<String, ListenerRegistration>()
    var purchasePending = false

    /** The product cards by product id, as the Store tab's mapTwo. */
    val productCards = hashMapOf<String, FacesetItemBinding>()
    lateinit var binding: JobsBinding
    val userDocument = FirebaseFirestore.getInstance().collection("users")
        .document(FirebaseAuth.getInstance().currentUser!!.uid)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = layoutInflater.inflate(R.layout.jobs, null, false) as ConstraintLayout
        binding = JobsBinding(
            root,
            ViewBindings.findChildViewById(root, R.id.storeItemContainer)!!,
            ViewBindings.findChildViewById(root, R.id.textCreditCount)!!,
            7
        )
        setContentView(root)

        // As in the Store tab: purchaseUpdates carries the product details, productDetailsLiveData
        // the purchases.
        viewModel.purchaseUpdates.observe(this, LiveDataObserver(::showProducts))
        viewModel.productDetailsLiveData.observe(this, LiveDataObserver(::watchPurchases))

        userDocument.addSnapshotListener { snapshot, error ->
            if (error == null && snapshot != null) {
                binding.textCreditCount.text = String.format("Credits: %s", snapshot.get("credits")?.toString() ?: "0")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel.startConnection()
    }

    /** Adds one card per product not shown yet: title, description, and the price on its button. */
    fun showProducts(products: List<ProductDetails>) {
        for (product in products) {
            if (productDetails.containsKey(product.productId)) continue
            val card = layoutInflater.inflate(R.layout.store_item, binding.container, false) as CardView
            val itemBinding = FacesetItemBinding(
                card,
                ViewBindings.findChildViewById<Button>(card, R.id.buttonStoreItemPriceBuy)!!,
                ViewBindings.findChildViewById<TextView>(card, R.id.textViewStoreItemDescription)!!,
                ViewBindings.findChildViewById<TextView>(card, R.id.textViewStoreItemName)!!
            )
            itemBinding.titleText.text = product.title
            itemBinding.descriptionText.text = product.description
            itemBinding.purchaseButton.isEnabled = true
            itemBinding.purchaseButton.text = product.oneTimePurchaseOfferDetails?.formattedPrice
            itemBinding.purchaseButton.setOnClickListener(ClickDispatcher(7, this, product))
            productDetails[product.productId] = product
            productCards[product.productId] = itemBinding
            binding.container.addView(card)
        }
    }

    /**
     * As the Store tab's PurchaseVerifier: a purchased pack that is acknowledged frees its card; one
     * that is not shows "Processing" and its purchase document is watched until the backend marks
     * it processed (PurchaseCompletionListener's V5StoreActivity branch).
     */
    fun watchPurchases(purchases: List<Purchase>?) {
        for (purchase in purchases ?: return) {
            val productId = JSONObject(purchase.originalJson).optString("productId")
            val card = productCards[productId]
            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED || card == null) continue
            if (purchase.isAcknowledged) {
                card.purchaseButton.isEnabled = true
                card.purchaseButton.text = productDetails[productId]?.oneTimePurchaseOfferDetails?.formattedPrice
            } else {
                card.purchaseButton.isEnabled = false
                card.purchaseButton.text = "Processing"
                pendingPurchases[productId] = userDocument.collection("purchases").document(purchase.purchaseToken)
                    .addSnapshotListener(PurchaseCompletionListener(this, productId, card.purchaseButton, purchase, 2))
            }
        }
    }
}
