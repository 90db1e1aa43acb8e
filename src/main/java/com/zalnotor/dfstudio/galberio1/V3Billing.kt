/*
 * Posts the given purchase parameters to a remote validation function through UserRequestHelper
 * and reports the reply: a zero error code is only logged, any other code shows a long toast plus
 * an error log, and no reply shows a network-error toast.
 */
package com.zalnotor.dfstudio.galberio1

import android.app.Activity
import android.app.Application
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.auth.UserRequestHelper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.firebase.crashlytics.internal.common.CommonUtils
import kotlinx.coroutines.launch
import org.json.JSONObject

suspend fun V3Billing.validatePurchaseRequest(
    updateParams: HashMap<String, Any>
) {
    val requestHelper = UserRequestHelper.getInstance(getApplication<Application>())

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
                Toast.makeText(getApplication<Application>(), "Error $error: " + response.getString("message"), Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
            }
            Log.e("ValidatePurchase", "Error $error: " + response.getString("message"))
        }
    } else {
        // No response from the server
        try {
            Toast.makeText(getApplication<Application>(), "Network error", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
        }
    }
}

/*
 * Runs an in-app purchase cycle inside an AndroidViewModel, using one BillingClient created at
 * construction. startConnection either connects the client or, when the client already reports
 * ready, goes straight to queryProductDetails, which queries a fixed catalogue of four products.
 * launchBillingFlow2 launches the billing flow for one chosen product. handlePurchase then reads
 * the purchase JSON and hands its fields to a coroutine that validates the purchase.
 */

/**
 * Holds one client for its whole lifetime: the client is built once in init with a
 * PurchaseResponseHandler bound to this instance, and every method below reads that same client
 * instead of creating a new one.
 */
class V3Billing(app: Application) : AndroidViewModel(app) {
    var retryCount = 0
    /**
     * Assigned exactly once, in init. Its isReady result gates the queries below.
     */
    val billingClient: BillingClient
    val purchaseUpdates = MutableLiveData<List<ProductDetails>>()
    val productDetailsLiveData = MutableLiveData<List<Purchase>>()

    init {
        val purchaseHandler = PurchaseResponseHandler(this)
        // The handler passed here is given this ViewModel, so results the client reports through
        // it can reach this instance.
        billingClient = BillingClient.newBuilder(app).setListener(purchaseHandler).enablePendingPurchases().build()
    }
    /**
     * Sends the purchase's token through consumeParams. The listener gets the result together
     * with the token, so it can tell which purchase was consumed.
     */
    fun consumePurchase(purchase: Purchase) {
        // A purchase with no token is rejected with IllegalArgumentException before the client is
        // touched, so nothing is logged for it.
        val purchaseToken = purchase.purchaseToken
            ?: throw IllegalArgumentException("Purchase token must be set")
        val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()
        val consumeListener = AcknowledgePurchaseCallback(purchase, this)
        val client = this.billingClient
        client.consumeAsync(consumeParams) { result, outToken -> consumeListener.onAcknowledgeResponse(result, outToken) }
    }
    /**
     * Builds a details query for four fixed product ids, all of type "inapp". The query is
     * submitted only if the client is ready; if it is not, the method returns without calling any
     * handler.
     */
    fun queryProductDetails() {
        var productMap = hashMapOf(
            "dfstudio_credits_100" to "inapp",
            "dfstudio_credits_300" to "inapp",
            "dfstudio_credits_1000" to "inapp",
            "dfstudio_credits_10000" to "inapp",
        )
        val productList = ArrayList<QueryProductDetailsParams.Product>()

        // Each map entry becomes one product built from the id (key) and type (value). The order
        // follows HashMap iteration, not the order written above.
        for (entry in productMap){
            productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(entry.key)
                    .setProductType(entry.value)
                    .build()
            )
        }

        val queryParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build()
        val client = billingClient
        // Nothing is sent and no handler is called when the client is not ready; startConnection
        // calls this method only on its ready branch.
        if (client.isReady) {
            // A fresh handler is made for each query.
            val productHandler = PurchaseResponseHandler(this)
            client.queryProductDetailsAsync(queryParams, productHandler)
        }
    }
    /**
     * Either refreshes product details on a ready client or starts a connection. The
     * stateListener built here from this ViewModel queries the products once the setup succeeds.
     */
    fun startConnection() {
        if (billingClient.isReady) {
            queryProductDetails()
        }
        else{
            val client = billingClient
            val stateListener = BillingConnectionListener(this)
            client.startConnection(stateListener)
        }
    }
    /**
     * Launches a purchase for one product: the product becomes the only entry of the flow's
     * product list, and the client starts the purchase screen from the given activity. A failed
     * launch is reported to the PurchaseResponseHandler given to the client.
     */
    fun launchBillingFlow2(activity: Activity, productDetails: ProductDetails) {
        val paramsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
        paramsBuilder.setProductDetails(productDetails)

        val list = listOf(paramsBuilder.build())
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(list)
            .build()

        val client = billingClient
        client.launchBillingFlow(activity, billingFlowParams)
    }
    /**
     * Queries the user's in-app purchases when the client is ready. When it is not ready, the
     * method returns without logging or calling any handler.
     */
    fun queryPurchases() {
        val client = billingClient
        if (!client.isReady) {
            return
        }
        val purchasesHandler = PurchaseResponseHandler(this)
        val queryParams = QueryPurchasesParams.newBuilder().setProductType("inapp").build()
        client.queryPurchasesAsync(queryParams) { result, purchases -> purchasesHandler.onPurchasesLoaded(result, purchases) }
    }
    /**
     * Copies the fields of one purchase into a map and hands it to a coroutine in viewModelScope,
     * so the work is cancelled when the ViewModel is cleared. A purchase whose orderId is missing
     * or empty is not processed; a long toast reading "item error" is shown instead.
     */
    fun handlePurchase( purchase: Purchase) {
        var purchaseMap = hashMapOf<String, Any>()
        // productId comes from parsing the purchase's original JSON, so malformed text throws
        // JSONException here, and a missing key gives an empty string.
        var productId = JSONObject(purchase.originalJson).optString("productId")
        purchase.toString()
        purchaseMap["sku"] = productId
        JSONObject(purchase.originalJson).also { json ->
            purchaseMap["orderId"] = json.optString("orderId").takeIf { !TextUtils.isEmpty(it) } ?:""
            purchaseMap["purchaseToken"] = purchase.purchaseToken
            purchaseMap["purchaseTime"] = json.optLong("purchaseTime")
            purchaseMap["packageName"] = json.optString("packageName")
            // The map also records whether the device looks rooted under "isDeviceRooted".
            purchaseMap["isDeviceRooted"] = CommonUtils.isRooted()
        }

        if (purchaseMap["orderId"] != "") {
            viewModelScope.launch() {
                handlePurchaseJob(purchaseMap)
            }
        } else {
            // Any exception while showing the toast is caught and dropped, so this branch never
            // throws.
            try {
                Toast.makeText(
                    getApplication<Application>(),
                    "item error",
                    Toast.LENGTH_LONG
                ).show()
            } catch (e: Exception) {
            }
        }

    }
    private suspend fun handlePurchaseJob( purchaseMap: HashMap<String, Any>) {
        validatePurchaseRequest(purchaseMap)
    }
}
