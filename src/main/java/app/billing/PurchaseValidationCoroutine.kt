/*
 * Sends a purchase's parameters to a cloud validation function and reports what comes back. A
 * successful result is only logged. An error code, or no response at all, is shown to the user as
 * a long toast and also logged. The BillingManager is held only to reach its application context.
 * validate suspends, so it must be called from a coroutine.
 */
package app.billing

import android.util.Log
import android.widget.Toast
import app.login.RequestManager

internal class PurchaseValidationCoroutine(
    private val owner: BillingManager, // The outer class instance
    private val params: HashMap<String, Any>
) {
    suspend fun validate() {
        // Validate the purchase with the cloud function
        val rm = RequestManager.getInstance(owner.mApplication)
        val validatePurchasePath = "https://cloud-functions.example/validatePurchase-validatePurchase"
        val rValidate = rm.callFunction(validatePurchasePath, "", params)

        Log.e("BillingLifecycle handlePurchase", "Response: $rValidate")
        // A null response is treated as a network failure.
        if (rValidate != null) {
            val error = rValidate.get("error")
            // Only a value equal to 0 counts as success; anything else is shown to the user as
            // "Error <code>: <message>".
            if (error == 0) {
                val msg = rValidate.getString("message")
                Log.d("BillingLifecycle handlePurchase", msg)
            } else {
                try {
                    val errorMsg = rValidate.getString("message")
                    Toast.makeText(owner.mApplication, "Error $error: $errorMsg", Toast.LENGTH_LONG).show()
                } catch (e: Exception) {
                }
                Log.d("BillingLifecycle handlePurchase", "Error $error: " + rValidate.getString("message"))
            }
        } else {
            try {
                Toast.makeText(owner.mApplication, "Network error", Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
            }
            Log.d("BillingLifecycle handlePurchase", "Network error")
        }
    }
}
