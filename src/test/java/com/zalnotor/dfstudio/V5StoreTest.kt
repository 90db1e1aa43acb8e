package com.zalnotor.dfstudio

import android.content.Intent
import android.view.View
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProxyBillingActivity
import com.android.billingclient.api.Purchase
import com.google.firebase.firestore.FirebaseFirestore
import com.zalnotor.dfstudio.galberio1.PurchaseResponseHandler
import com.zalnotor.dfstudio.galberio1.swapdevice.V6MainUiActivity
import com.zalnotor.dfstudio.galberio1.v5.V5StoreActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.UUID

/** The V6 screens' store (V5StoreActivity), opened from the V6 main screen's store card. */
@RunWith(RobolectricTestRunner::class)
class V5StoreTest {

    private val packs = mapOf(
        "dfstudio_credits_100" to ("100 Credits" to "€0.99"),
        "dfstudio_credits_300" to ("300 Credits" to "€2.49"),
        "dfstudio_credits_1000" to ("1000 Credits" to "€6.99"),
        "dfstudio_credits_10000" to ("10000 Credits" to "€49.99"),
    )

    /** Play's catalogue for the billing stand-in, as StoreTest gives it. */
    private fun useCatalogue() {
        val products = JSONArray()
        for ((id, pack) in packs) {
            products.put(
                JSONObject().put("productId", id).put("type", "inapp").put("title", pack.first)
                    .put("name", pack.first).put("description", "Credits for the studio")
                    .put("oneTimePurchaseOfferDetails", JSONObject().put("formattedPrice", pack.second)
                        .put("priceAmountMicros", 990000L).put("priceCurrencyCode", "EUR"))
            )
        }
        val file = File.createTempFile("billing-products", ".json")
        file.writeText(products.toString())
        System.setProperty("billing.products", file.path)
    }

    /** Starts the V6 main screen as the V5 list does, clicks its store card and opens what it starts. */
    private fun openStore(uid: String): V5StoreActivity {
        useCatalogue()
        val main = Robolectric.buildActivity(V6MainUiActivity::class.java, Intent()).setup().get()
        val user = FirebaseFirestore.getInstance().collection("users").document(uid)
        TestApp.waitFor("start-up") {
            main.viewModel.dataReady.value == true && main.binding.progressOverlay.visibility == View.GONE &&
                TestApp.await(user.get()).get("currentVersionCode") == 69L
        }
        main.findViewById<View>(R.id.storeCard).performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(V5StoreActivity::class.java.name, started.component!!.className)
        val store = Robolectric.buildActivity(V5StoreActivity::class.java, started).setup().get()
        TestApp.waitFor("the store's cards") { store.binding.container.childCount == 4 }
        return store
    }

    private fun credits(uid: String): Any? =
        TestApp.await(FirebaseFirestore.getInstance().collection("users").document(uid).get()).get("credits")

    @Test
    fun storeCardListsThePacksWithCreditsAndAnUnpaidBuyCreditsNothing() {
        val user = TestApp.newUser()
        val store = openStore(user.uid)
        val shown = store.productCards.mapValues { (_, card) -> card.titleText.text.toString() to card.purchaseButton.text.toString() }
        assertEquals(packs, shown)
        TestApp.waitFor("credits 0") { store.binding.textCreditCount.text.toString() == "Credits: 0" }
        TestApp.setUserFields(user.uid, "credits" to 300L)
        TestApp.waitFor("credits 300") { store.binding.textCreditCount.text.toString() == "Credits: 300" }

        val card = store.productCards.getValue("dfstudio_credits_1000")
        card.purchaseButton.performClick()
        TestApp.waitFor("the purchase sheet") { shadowOf(store).peekNextStartedActivity() != null }
        assertEquals(ProxyBillingActivity::class.java.name, shadowOf(store).nextStartedActivity.component!!.className)
        assertTrue(store.purchasePending)
        TestApp.waitFor("the unpaid answer") { true }
        assertTrue(card.purchaseButton.isEnabled)
        assertEquals("€6.99", card.purchaseButton.text.toString())
        assertEquals(300L, credits(user.uid))
        assertTrue(TestApp.await(FirebaseFirestore.getInstance().collection("users/${user.uid}/purchases").get()).isEmpty)
    }

    @Test
    fun aCompletedPurchaseIsRefusedAndSettlesOnceProcessed() {
        val user = TestApp.newUser()
        val store = openStore(user.uid)
        val card = store.productCards.getValue("dfstudio_credits_300")
        card.purchaseButton.performClick()
        TestApp.waitFor("the purchase sheet") { shadowOf(store).peekNextStartedActivity() != null }

        // A paid purchase as Play would report it: made only here, handed to the app's purchases-updated path
        val json = JSONObject().put("packageName", RuntimeEnvironment.getApplication().packageName)
            .put("productId", "dfstudio_credits_300").put("orderId", "GPA.1234-5678-9012-34567")
            .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
            .put("purchaseToken", "token-" + UUID.randomUUID()).put("quantity", 1).put("acknowledged", false)
        val purchase = Purchase(json.toString(), "signature")
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        PurchaseResponseHandler(store.viewModel).onPurchasesUpdated(ok, listOf(purchase))

        // validatePurchase refuses it: the card waits on the purchase and nothing is credited
        TestApp.waitFor("the refusal") { ShadowToast.getTextOfLatestToast()?.startsWith("Error 8:") == true }
        assertFalse(card.purchaseButton.isEnabled)
        assertEquals("Processing", card.purchaseButton.text.toString())
        assertTrue(store.purchasePending)
        assertEquals(0L, credits(user.uid))
        val doc = FirebaseFirestore.getInstance().document("users/${user.uid}/purchases/${purchase.purchaseToken}")
        assertFalse(TestApp.await(doc.get()).exists())

        // Once the backend marks it processed, the V5 branch frees the card with its price and ends the pending purchase
        TestApp.await(doc.set(mapOf("processed" to true)))
        TestApp.waitFor("the freed card") { card.purchaseButton.isEnabled }
        assertEquals("€2.49", card.purchaseButton.text.toString())
        assertFalse(store.pendingPurchases.containsKey("dfstudio_credits_300"))
        assertFalse(store.purchasePending)
        assertEquals(0L, credits(user.uid))
    }
}
