/*
 * Posts the given purchase parameters to a remote validation function through UserRequestHelper
 * and reports the reply: a zero error code is only logged, any other code shows a long toast plus
 * an error log, and no reply shows a network-error toast.
 */
package com.zalnotor.dfstudio.galberio1

import android.util.Log
import android.widget.Toast
import app.auth.UserRequestHelper

suspend fun V3Billing.validatePurchaseRequest(
    updateParams: HashMap<String, Any>
) {
    val requestHelper = UserRequestHelper.getInstance(getContext())

    val response = requestHelper.requestReply("https://functions.example/validatePurchase-validatePurchase", "", updateParams)
    Log.d("ValidatePurchase", "Response: $response")

    if (response != null) {
        val error = response["error"] // Get the error field
        // Success needs the error value to equal the integer 0; any other value, including a
        // string "0", takes the error path.
        if (error == 0) {
            Log.d("ValidatePurchase", "Response: " + response.getString("message"))
        } else {
            // Handle error case
            try {
                Toast.makeText(getContext(), "Error $error: " + response.getString("message"), Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
            }
            Log.e("ValidatePurchase", "Error $error: " + response.getString("message"))
        }
    } else {
        // No response from the server
        try {
            Toast.makeText(getContext(), "Network error", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
        }
    }
}
