/*
 * Shows the purchasable store items and the user's credit count, driven by LiveData from the
 * shared BillingManager. onViewCreated obtains the manager and observes three streams. SKU details
 * inflate one store_item row per new sku into storeItemContainer, purchases switch a row's buy
 * button between its price and a processing state, and credits update a text label. The two
 * sku-keyed maps record what has already been inflated, so repeated emissions add no duplicate
 * rows. onResume asks the manager to re-query details once billing is ready, and each
 * unacknowledged purchase is followed through a Firestore snapshot listener on the user's purchase
 * document.
 */
package app.renrara.jobs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import app.billing.BillingManager
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.StudioMasterActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

class StoreFragment : Fragment() {
    private val tag = "TabNavigationStore"
    private var studioActivity: StudioMasterActivity? = null

    private lateinit var billingClient: BillingManager
    /**
     * skuDetailsBySku and storeItemViews are filled together and cleared together, so a sku in one
     * map has an entry in the other.
     */
    private val skuDetailsBySku = HashMap<String, SkuDetails>()
    private val storeItemViews = HashMap<String, View>()
    /**
     * Holds one snapshot listener registration per sku, and a later unacknowledged purchase for
     * the same sku replaces the stored entry.
     */
    private val purchaseTasks = HashMap<String, ListenerRegistration>()
    private val firebaseFirestore: FirebaseFirestore = FirebaseFirestore.getInstance()
    private val firebaseUser: FirebaseUser? = FirebaseAuth.getInstance().currentUser
    /**
     * Evaluated when the fragment is constructed, so a signed-in user is required then, and with
     * no current user the !! throws.
     */
    private val userDoc: DocumentReference = firebaseFirestore.collection("users").document(firebaseUser!!.uid)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // A host that is not StudioMasterActivity leaves studioActivity null instead of
            // crashing.
            studioActivity = activity as StudioMasterActivity
        } catch (e: Exception) {
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        // Both checks fall back to false on any exception, so an unset or unready billing manager
        // skips the re-query instead of crashing.
        val billingInitialized = try {
            ::billingClient.isInitialized
        } catch (e: Exception) {
            false
        }
        val billingReady = try {
            billingClient.billingClient.isReady
        } catch (e: Exception) {
            false
        }
        if (billingInitialized && billingReady) {
            if (skuDetailsBySku.isNotEmpty()) {
                val view = view
                if (view != null) {
                    val storeItemContainer = view.findViewById<LinearLayout>(R.id.storeItemContainer)
                    // If details are cached but the container holds exactly one child, the rows
                    // are taken as gone. Both maps are cleared so the next details emission
                    // inflates every sku again instead of skipping it as a duplicate.
                    if (storeItemContainer != null && storeItemContainer.childCount == 1) {
                        skuDetailsBySku.clear()
                        storeItemViews.clear()
                    }
                }
            }
            // The result arrives through detailsLiveData and is handled by the observer registered
            // in onViewCreated.
            billingClient.querySkuDetails()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Assigned here, before onResume runs, which needs it to be initialized.
        billingClient = BillingManager.getInstance(requireActivity().application)
        // Observing with viewLifecycleOwner stops delivery once the view is destroyed, so rows are
        // never added to a dead view.
        billingClient.detailsLiveData.observe(viewLifecycleOwner) { skusWithSkuDetails ->
            for (entry in skusWithSkuDetails.entries) {
                if (!skuDetailsBySku.containsKey(entry.value.sku)) {  // Don't add duplicate skuDetails
                    val details = entry.value
                    // The container is passed only for layout parameters, and attachToRoot is
                    // false because the row is added explicitly after both maps are updated.
                    val storeItemView = LayoutInflater.from(view.findViewById<LinearLayout>(R.id.storeItemContainer).context).inflate(
                        R.layout.store_item,
                        view.findViewById(R.id.storeItemContainer), false)
                    val textViewName = storeItemView.findViewById<TextView>(R.id.textViewStoreItemName)
                    // A fixed store suffix is removed from the title so only the item name is
                    // shown.
                    textViewName.text = details.title.replace(" (Deepfake Studio)", "")
                    val textViewDescription = storeItemView.findViewById<TextView>(R.id.textViewStoreItemDescription)
                    textViewDescription.text = details.description
                    val buttonBuy = storeItemView.findViewById<Button>(R.id.buttonStoreItemPriceBuy)
                    buttonBuy.isEnabled = true
                    buttonBuy.text = details.price
                    storeItemView.findViewById<Button>(R.id.buttonStoreItemPriceBuy).setOnClickListener(
                        BuyClickListener(this@StoreFragment, details))
                    skuDetailsBySku[details.sku] = details
                    storeItemViews[details.sku] = storeItemView
                    view.findViewById<LinearLayout>(R.id.storeItemContainer).addView(storeItemView)
                }
            }
        }
        billingClient.purchasesLiveData.observe(viewLifecycleOwner) { purchasesLocal ->
            if (null != purchasesLocal) {
                for (purchase in purchasesLocal) {
                    // Purchases in other states, or for skus without an inflated row, are ignored,
                    // so a purchase that arrives before its details changes nothing.
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED
                        && storeItemViews.containsKey(purchase.sku)) {
                        val sku = purchase.sku
                        val isAcknowledged = purchase.isAcknowledged
                        val purchaseView = storeItemViews[purchase.sku]!!
                        if (purchase.isAcknowledged) {  // order has already been verified
                            purchaseView.findViewById<Button>(R.id.buttonStoreItemPriceBuy)
                                .isEnabled = true  // re-enable button as everything is complete
                            // Restores the price text that the processing state replaced.
                            purchaseView.findViewById<Button>(R.id.buttonStoreItemPriceBuy)
                                .setText(skuDetailsBySku[purchase.sku]?.price)
                        } else {
                            purchaseView.findViewById<Button>(R.id.buttonStoreItemPriceBuy).isEnabled = false
                            purchaseView.findViewById<Button>(R.id.buttonStoreItemPriceBuy).text = "Processing"
                            // Watches users/{uid}/purchases/{purchaseToken}, and PurchaseObserver
                            // is given the purchase, the row view and this fragment.
                            val orderReference = userDoc.collection("purchases")
                                .document(purchase.purchaseToken)
                                .addSnapshotListener(PurchaseObserver(purchase, purchaseView, this))
                            purchaseTasks[purchase.sku] = orderReference
                            purchaseTasks[purchase.sku].toString()
                        }
                    }
                }
            }
        }
        billingClient.credits.observe(viewLifecycleOwner, CreditCountObserver(view))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view =
            inflater.inflate(R.layout.fragment_navigation_store, container, false)
        return view
    }

    /**
     * Keeps the fragment's root view and looks up the label on each change, so a value of 5 shows
     * as "Credits: 5".
     */
    class CreditCountObserver(private val view: View) : Observer<Int?> {
        override fun onChanged(integer: Int?) {
            val textCreditCount = view.findViewById<TextView>(R.id.textCreditCount)
            textCreditCount.text = "Credits: $integer"
        }
    }
}
