/*
 * Exercises the Store tab of StudioMasterActivity: the cards built from the credit pack catalogue,
 * the live credit count, the billing flow started from a card and the handling of purchase updates
 * through PurchaseResponseHandler. openStore loads the catalogue with useCatalogue, builds the
 * studio and selects tab 3. It waits until four cards are in the container and returns both the
 * activity and the fragment. Credits and purchase documents are read back from Firestore under the
 * user's path to show what was and was not credited.
 */
package com.zalnotor.dfstudio

import android.content.Intent
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProxyBillingActivity
import com.google.android.material.tabs.TabLayout
import com.google.firebase.firestore.FirebaseFirestore
import com.zalnotor.dfstudio.CreditPacks.credits
import com.zalnotor.dfstudio.CreditPacks.packs
import com.zalnotor.dfstudio.CreditPacks.paidPurchase
import com.zalnotor.dfstudio.CreditPacks.useCatalogue
import com.zalnotor.dfstudio.galberio0.StudioMasterActivity
import com.zalnotor.dfstudio.galberio0.tabs.TabNavigationStore
import com.zalnotor.dfstudio.galberio1.PurchaseResponseHandler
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

@RunWith(RobolectricTestRunner::class)
class StoreTest {

    /** Opens the studio as the start router does and selects its Store tab. */
    private fun openStore(): Pair<StudioMasterActivity, TabNavigationStore> {
        // useCatalogue is called before the studio is built, so the store fragment has the
        // catalogue from its start.
        useCatalogue()
        val intent = Intent(RuntimeEnvironment.getApplication(), StudioMasterActivity::class.java)
        val studio = Robolectric.buildActivity(StudioMasterActivity::class.java, intent).setup().get()
        (studio.binding.tabLayout as TabLayout).getTabAt(3)!!.select()
        // Index 3 matches the tab selected above.
        val store = studio.adapter.fragments[3] as TabNavigationStore
        // The view is checked first because binding is read only once the fragment's view exists,
        // and four is the card count this catalogue gives.
        TestApp.waitFor("the store's cards") { store.view != null && store.binding.container.childCount == 4 }
        return studio to store
    }

    @Test
    fun storeListsTheCreditPacksWithTitleAndPriceAndTheUsersCreditsLive() {
        val user = TestApp.newUser()
        val (_, store) = openStore()
        // Maps each product id to its shown title and button text, so the result compares directly
        // with packs.
        val shown = store.mapTwo.mapValues { (_, card) -> card.titleText.text.toString() to card.purchaseButton.text.toString() }
        assertEquals(packs, shown)
        assertTrue(store.mapTwo.values.all { it.purchaseButton.isEnabled && it.root.parent === store.binding.container })

        TestApp.waitFor("credits 0") { store.binding.textCreditCount.text.toString() == "Credits: 0" }
        // Writing credits to the user document updates the label with no reload, which shows the
        // count follows changes live.
        TestApp.setUserFields(user.uid, "credits" to 300L)
        TestApp.waitFor("credits 300") { store.binding.textCreditCount.text.toString() == "Credits: 300" }
    }

    @Test
    fun buyingAPackStartsTheBillingFlowAndUnpaidCreditsNothing() {
        val user = TestApp.newUser()
        val (studio, store) = openStore()
        val card = store.mapTwo.getValue("dfstudio_credits_1000")
        card.purchaseButton.performClick()
        TestApp.waitFor("the purchase sheet") { shadowOf(studio).peekNextStartedActivity() != null }
        // ProxyBillingActivity is the activity the billing library starts to show its purchase
        // sheet.
        assertEquals(ProxyBillingActivity::class.java.name, shadowOf(studio).nextStartedActivity.component!!.className)
        // the unpaid answer came in that wait and left the card as it was
        assertTrue(card.purchaseButton.isEnabled)
        assertEquals("€6.99", card.purchaseButton.text.toString())
        assertEquals(0L, credits(user.uid))
        // No purchase document is written for a purchase that was never paid.
        assertTrue(TestApp.await(FirebaseFirestore.getInstance().collection("users/${user.uid}/purchases").get()).isEmpty)
    }

    @Test
    fun aCompletedPurchaseIsRefusedByValidatePurchaseAndCreditsNothing() {
        val user = TestApp.newUser()
        val (_, store) = openStore()
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        // Calling onPurchasesUpdated directly feeds in a paid purchase the way the billing library
        // would, without going through the sheet.
        val updated = PurchaseResponseHandler(store.getViewModel())

        // Without an order id the purchase is not sent for validation
        updated.onPurchasesUpdated(ok, listOf(paidPurchase("dfstudio_credits_100", null)))
        TestApp.waitFor("item error") { ShadowToast.getTextOfLatestToast() == "item error" }

        // With one, validatePurchase refuses it: the card waits on the purchase and nothing is credited
        val purchase = paidPurchase("dfstudio_credits_300", "GPA.1234-5678-9012-34567")
        updated.onPurchasesUpdated(ok, listOf(purchase))
        TestApp.waitFor("the refusal") { ShadowToast.getTextOfLatestToast()?.startsWith("Error 8:") == true }
        val card = store.mapTwo.getValue("dfstudio_credits_300")
        assertFalse(card.purchaseButton.isEnabled)
        // While the purchase is refused, the card stays disabled and reads Processing, and neither
        // credits nor a purchase document appear.
        assertEquals("Processing", card.purchaseButton.text.toString())
        assertEquals(0L, credits(user.uid))
        assertFalse(TestApp.await(FirebaseFirestore.getInstance().document("users/${user.uid}/purchases/${purchase.purchaseToken}").get()).exists())

        // Once the backend marks the purchase processed, the card is freed and the purchase consumed
        TestApp.await(FirebaseFirestore.getInstance().document("users/${user.uid}/purchases/${purchase.purchaseToken}").set(mapOf("processed" to true)))
        TestApp.waitFor("the freed card") { card.purchaseButton.isEnabled }
        // Once processed is seen, the button returns to this pack's price and the product leaves
        // mapThree.
        assertEquals("€2.49", card.purchaseButton.text.toString())
        assertFalse(store.mapThree.containsKey("dfstudio_credits_300"))
    }
}
