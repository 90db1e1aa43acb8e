package com.zalnotor.dfstudio

import android.view.View
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProxyBillingActivity
import com.google.firebase.firestore.FirebaseFirestore
import com.zalnotor.dfstudio.CreditPacks.credits
import com.zalnotor.dfstudio.CreditPacks.packs
import com.zalnotor.dfstudio.CreditPacks.paidPurchase
import com.zalnotor.dfstudio.CreditPacks.useCatalogue
import com.zalnotor.dfstudio.galberio1.PurchaseResponseHandler
import com.zalnotor.dfstudio.galberio1.swapdevice.V6MainUiActivity
import com.zalnotor.dfstudio.galberio1.v5.V5StoreActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The V6 screens' store (V5StoreActivity), opened from the V6 main screen's store card. */
@RunWith(RobolectricTestRunner::class)
class V5StoreTest {

    private lateinit var main: V6MainUiActivity

    /** Starts the V6 main screen as the V5 list does, clicks its store card and opens what it starts. */
    private fun openStore(uid: String): V5StoreActivity {
        useCatalogue()
        main = V6Screens.startMain(uid)
        main.findViewById<View>(R.id.storeCard).performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(V5StoreActivity::class.java.name, started.component!!.className)
        val store = Robolectric.buildActivity(V5StoreActivity::class.java, started).setup().get()
        TestApp.waitFor("the store's cards") { store.binding.container.childCount == 4 }
        return store
    }

    @Test
    fun storeCardListsThePacksWithCreditsAndAnUnpaidBuyCreditsNothing() {
        val user = TestApp.newUser()
        val store = openStore(user.uid)
        val shown = store.productCards.mapValues { (_, card) -> card.titleText.text.toString() to card.purchaseButton.text.toString() }
        assertEquals(packs, shown)
        TestApp.waitFor("credits 0") { store.binding.textCreditCount.text.toString() == "Credits: 0" }
        TestApp.setUserFields(user.uid, "credits" to 300L)
        TestApp.waitFor("credits 300") { store.binding.textCreditCount.text.toString() == "Credits: 300" }
        // the V6 screens spend the same balance
        TestApp.waitFor("the V6 screens' 300") { main.viewModel.syncState.value == 300 }

        val card = store.productCards.getValue("dfstudio_credits_1000")
        card.purchaseButton.performClick()
        TestApp.waitFor("the purchase sheet") { shadowOf(store).peekNextStartedActivity() != null }
        assertEquals(ProxyBillingActivity::class.java.name, shadowOf(store).nextStartedActivity.component!!.className)
        // the unpaid answer came in that wait and left the card as it was
        assertTrue(store.purchasePending)
        assertTrue(card.purchaseButton.isEnabled)
        assertEquals("€6.99", card.purchaseButton.text.toString())
        assertEquals(300L, credits(user.uid))
        assertTrue(TestApp.await(FirebaseFirestore.getInstance().collection("users/${user.uid}/purchases").get()).isEmpty)
    }

    @Test
    fun aCompletedPurchaseWaitsOnItsDocumentAndSettlesOnceProcessed() {
        val user = TestApp.newUser()
        val store = openStore(user.uid)
        val card = store.productCards.getValue("dfstudio_credits_300")
        card.purchaseButton.performClick()
        TestApp.waitFor("the purchase sheet") { shadowOf(store).peekNextStartedActivity() != null }

        // A paid purchase as Play would report it, handed to the app's purchases-updated path
        val purchase = paidPurchase("dfstudio_credits_300", "GPA.1234-5678-9012-34567")
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        PurchaseResponseHandler(store.viewModel).onPurchasesUpdated(ok, listOf(purchase))

        // the card waits on the purchase's document (StoreTest follows validatePurchase's refusal)
        TestApp.waitFor("the waiting card") { card.purchaseButton.text.toString() == "Processing" }
        assertFalse(card.purchaseButton.isEnabled)
        assertTrue(store.purchasePending)
        val doc = FirebaseFirestore.getInstance().document("users/${user.uid}/purchases/${purchase.purchaseToken}")

        // Once the backend marks it processed, the V5 branch frees the card with its price and ends the pending purchase
        TestApp.await(doc.set(mapOf("processed" to true)))
        TestApp.waitFor("the freed card") { card.purchaseButton.isEnabled }
        assertEquals("€2.49", card.purchaseButton.text.toString())
        assertFalse(store.pendingPurchases.containsKey("dfstudio_credits_300"))
        assertFalse(store.purchasePending)
    }
}
