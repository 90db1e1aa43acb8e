package com.zalnotor.dfstudio

import com.android.billingclient.api.Purchase
import com.google.firebase.firestore.FirebaseFirestore
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.UUID

/** The credit packs of the stores' tests: Play's catalogue for the billing stand-in, paid purchases, and the user's credits. */
object CreditPacks {

    /** Each pack's product id, with its title and price. */
    val packs = mapOf(
        "dfstudio_credits_100" to ("100 Credits" to "€0.99"),
        "dfstudio_credits_300" to ("300 Credits" to "€2.49"),
        "dfstudio_credits_1000" to ("1000 Credits" to "€6.99"),
        "dfstudio_credits_10000" to ("10000 Credits" to "€49.99"),
    )

    /** Play's catalogue for the billing stand-in: each pack with its own title and price. */
    fun useCatalogue() {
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

    /** A purchase as Play reports a paid one: made only here, handed to the app's purchases-updated path. */
    fun paidPurchase(productId: String, orderId: String?): Purchase {
        val json = JSONObject().put("packageName", RuntimeEnvironment.getApplication().packageName)
            .put("productId", productId).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
            .put("purchaseToken", "token-" + UUID.randomUUID()).put("quantity", 1).put("acknowledged", false)
        if (orderId != null) json.put("orderId", orderId)
        return Purchase(json.toString(), "signature")
    }

    /** users/{uid}'s credits field. */
    fun credits(uid: String): Any? =
        TestApp.await(FirebaseFirestore.getInstance().collection("users").document(uid).get()).get("credits")
}
