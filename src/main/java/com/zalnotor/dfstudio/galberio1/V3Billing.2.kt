/*
 * Runs an in-app purchase cycle inside an AndroidViewModel, using one client object created at
 * construction. startConnection either binds the store's billing service or, when the client
 * already reports ready, goes straight to queryProductDetails, which validates a fixed catalogue
 * of four products before submitting the query. launchBillingFlow2 turns one chosen product into a
 * request Bundle, waits up to five seconds for a buy response and starts ProxyBillingActivity with
 * the returned PendingIntent. handlePurchase then reads the purchase JSON and hands its fields to
 * a coroutine. Each operation first tests client.a(), and each failure is both logged through
 * client.f(d1.l_2.a(...)) and handed to that operation's listener.
 */
package com.zalnotor.dfstudio.galberio1

import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.android.billingclient.api.ProxyBillingActivity
import com.android.billingclient.api.Purchase
import com.google.android.gms.ads.nonagon.signalgeneration.b_2
import com.google.android.gms.internal.mlkit_vision_face_bundled.a_2
import com.google.android.gms.internal.play_billing.zzaa
import com.google.android.gms.internal.play_billing.zzai
import com.google.android.gms.internal.play_billing.zzan
import com.google.android.gms.internal.play_billing.zzb
import k2.M0_2
import kotlinx.coroutines.launch
import org.json.JSONObject
import t4.v0_2
import java.util.Arrays
import java.util.concurrent.CancellationException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.coroutines.suspendCoroutine

/**
 * Holds one client for its whole lifetime: the client is built once in init with a
 * PurchaseResponseHandler bound to this instance, and every method below reads that same client
 * instead of creating a new one.
 */
class V3Billing(app: Application) : AndroidViewModel(app) {
    var retryCount = 0
    /**
     * Assigned exactly once, in init. Its a() result gates every call below, and its integer field
     * a is the state value that startConnection reads and writes.
     */
    val billingClient: d1.a_2
    val purchaseUpdates = MutableLiveData<List<Purchase>>()
    val productDetailsLiveData = MutableLiveData<List<d1.g_2>>()

    init {
        val purchaseHandler = PurchaseResponseHandler(this)
        val clientParams = n4.c_2(9)
        // The handler passed here is given this ViewModel, so results the client reports through
        // it can reach this instance.
        billingClient = d1.a_2(clientParams, app, purchaseHandler)
    }
    /**
     * Sends the purchase's token through consumeParams. When the client is not ready, the listener
     * is called at once with d1.n_2.h. Otherwise the work is submitted through client.e, and the
     * listener gets client.d() only when client.e returns null. In both failure cases the listener
     * also receives the token, so it can tell which purchase failed.
     */
    fun consumePurchase(purchase: Purchase) {
        // A purchase with no token is rejected with IllegalArgumentException before the client is
        // touched, so nothing is logged for it.
        val purchaseToken = purchase.b()
            ?: throw IllegalArgumentException("Purchase token must be set")
        val consumeParams = A0.a_2()
        consumeParams.a = purchaseToken
        val consumeListener = AcknowledgePurchaseCallback(purchase, this)
        val client = this.billingClient
        if (!client.a()) {
            val result = d1.n_2.h
            client.f(d1.l_2.a(2, 4, result))
            consumeListener.a(result, consumeParams.a)
        } else if (client.e(b_2(client, consumeParams, consumeListener, 4), 30000L, J2.k_2(client, consumeListener, consumeParams, 19), client.b()) == null) {
            val result = client.d()
            client.f(d1.l_2.a(25, 4, result))
            consumeListener.a(result, consumeParams.a)
        }
    }
    /**
     * Builds and checks a details query for four fixed product ids, all of type "inapp". The query
     * is submitted only if the client is ready; if it is not, the method returns without calling
     * any handler.
     */
    fun queryProductDetails() {
        var productMap = hashMapOf(
            "dfstudio_credits_100" to "inapp",
            "dfstudio_credits_300" to "inapp",
            "dfstudio_credits_1000" to "inapp",
            "dfstudio_credits_10000" to "inapp",
        )
        val queryParamsBuilder = g5.c_2(19, false)
        val productList = ArrayList<d1.i>()

        // Each map entry becomes one d1.i built from the id (key) and type (value). The order
        // follows HashMap iteration, not the order written above.
        for (entry in productMap){
            val productBuilder = d1.h_2()
            productBuilder.a = entry.key
            productBuilder.b = entry.value

            // Entries typed "first_party" are refused, as are entries with a null id or type. Each
            // of these throws IllegalArgumentException and stops the whole query before the client
            // is used.
            if ("first_party" == productBuilder.b) {
                throw IllegalArgumentException("Serialized doc id must be provided for first party products.")
            }
            require(productBuilder.a != null) { "Product id must be provided." }
            require(productBuilder.b != null) { "Product type must be provided." }

            productList.add(d1.i(productBuilder))
        }

        val immutableList = productList.toList()

        // An empty catalogue throws here, before any client call.
        require(!immutableList.isEmpty()) { "Product list cannot be empty." }

        // Collects every product type except "play_pass_subs", and more than one distinct type
        // fails. With the four "inapp" entries the set is {"inapp"}, size 1, so the check passes;
        // adding one "subs" entry would make it size 2 and throw.
        val hashSet = HashSet<String>()
        for (product in immutableList) {

            if ("play_pass_subs" != product.b) {
                hashSet.add(product.b)
            }
        }
        require(hashSet.size <= 1) { "All products should be of the same product type." }

        queryParamsBuilder.b = zzai.zzj(immutableList)
        val queryParams = C3.d_2(queryParamsBuilder)
        val client = billingClient
        // Nothing is sent and no handler is called when the client is not ready; startConnection
        // calls this method only on its ready branch.
        if (client.a()) {
            // A fresh handler is made for each query. On every failure below it gets an empty
            // ArrayList together with the result, so it never sees a partial list.
            val productHandler = PurchaseResponseHandler(this)
            if (!client.a()) {
                val result = d1.n_2.h
                client.f(d1.l_2.a(2, 7, result))
                productHandler.a(result, ArrayList())
            } else if (!client.p) {
                zzb.zzk("BillingClient","Querying product details is not supported.")
                val result = d1.n_2.m
                client.f(d1.l_2.a(20, 7, result))
                productHandler.a(result, ArrayList())
            } else if (client.e(b_2(client, queryParams, productHandler, 5), 30000L, F.d_2(21, client, productHandler), client.b()) == null) {
                val result = client.d()
                client.f(d1.l_2.a(25, 7, result))
                productHandler.a(result, ArrayList())
            }
        }
    }
    /**
     * Either refreshes product details on a ready client or starts a bind. The stateListener built
     * here from this ViewModel receives every immediate outcome; after a successful bind the
     * method returns without calling it.
     */
    fun startConnection() {
        if (billingClient.a()) {
            queryProductDetails()
        }
        else{
            val client = billingClient
            val stateListener = C3.d_2(this, 17)
            if (client.a()) {
                zzb.zzj("BillingClient","Service connection is valid. No need to re-initialize.")
                client.g(d1.l_2.b(6))
                stateListener.u(d1.n_2.g)
            } else {
                val errorCode: Int
                // client.a acts as a state field: the values 1 and 3 both refuse a new attempt and
                // report a result at once, and any other value starts a bind.
                if (client.a == 1) {
                    zzb.zzk("BillingClient","Client is already in the process of connecting to billing service.")
                    val result = d1.n_2.c
                    client.f(d1.l_2.a(37, 6, result))
                    stateListener.u(result)
                } else if (client.a == 3) {
                    zzb.zzk("BillingClient","Client was already closed and can't be reused. Please create another instance.")
                    val result = d1.n_2.h
                    client.f(d1.l_2.a(38, 6, result))
                    stateListener.u(result)
                } else {
                    // The state is set to 1 before binding, so a second call made meanwhile takes
                    // the refusal branch above instead of binding twice.
                    client.a = 1
                    zzb.zzj("BillingClient","Starting in-app billing setup.")
                    // The connection object later handed to bindService is stored in client.h and
                    // is built around the same stateListener.
                    client.h = d1.k_2(client, stateListener)
                    val intent=Intent("com.android.vending.billing.InAppBillingService.BIND")
                    intent.setPackage("com.android.vending")
                    // Looks up services that answer the billing bind action inside the store
                    // package; only the first match is used.
                    val resolveInfoList = client.e.getPackageManager().queryIntentServices(intent, 0)
                    // Each failure picks its own code for the log. No match gives 41, a match
                    // without serviceInfo gives 1, a service outside "com.android.vending" or
                    // without a class name gives 40, and a refused bindService gives 39.
                    if (resolveInfoList != null && resolveInfoList.isNotEmpty()) {
                        val serviceInfo = resolveInfoList[0].serviceInfo
                        if (serviceInfo != null) {
                            val servicePackage = serviceInfo.packageName
                            val serviceName = serviceInfo.name
                            if ("com.android.vending" != servicePackage || serviceName == null) {
                                zzb.zzk("BillingClient","The device doesn't have valid Play Store.")
                                errorCode = 40
                            } else {
                                val componentName = ComponentName(servicePackage, serviceName)
                                val intent2 = Intent(intent)
                                intent2.setComponent(componentName)
                                // The bind intent carries client.b under
                                // "playBillingLibraryVersion".
                                intent2.putExtra("playBillingLibraryVersion", client.b)
                                // Flag 1 is Context.BIND_AUTO_CREATE. A true result returns at
                                // once and leaves client.a at 1.
                                if (client.e.bindService(intent2, client.h, 1)) {
                                    zzb.zzj("BillingClient","Service was bonded successfully.")
                                    return
                                }
                                zzb.zzk("BillingClient","Connection to Billing service is blocked.")
                                errorCode = 39
                            }
                        } else {
                            errorCode = 1
                        }
                    } else {
                        errorCode = 41
                    }
                    // Resetting the state to 0 on any failure lets a later startConnection try
                    // again instead of being refused as already connecting. stateListener then
                    // gets d1.n_2.b, whichever code was logged.
                    client.a = 0
                    zzb.zzj("BillingClient","Billing service unavailable on device.")
                    val unavailable = d1.n_2.b
                    client.f(d1.l_2.a(errorCode, 6, unavailable))
                    stateListener.u(unavailable)
                }
            }
        }
    }
    /**
     * Launches a purchase for one product. Parameters are built and validated first, and bad input
     * throws IllegalArgumentException. Then the client's readiness and feature flags are checked,
     * a request Bundle is filled, and a buy task is run with a 5000 ms wait. Finally, the returned
     * PendingIntent is passed to ProxyBillingActivity, started from the given activity.
     */
    fun launchBillingFlow2(activity: Activity, productDetails: d1.g_2) {
        val paramsBuilder = T4.c_2(15)
        paramsBuilder.b = productDetails

        // The offer token is copied only when productDetails.a() and its b field are both
        // non-null; otherwise paramsBuilder.c stays unset.
        if (productDetails.a() != null) {
            val offerToken = productDetails.a().b
            if (offerToken != null) {
                paramsBuilder.c = offerToken
            }
        }
        zzaa.zzc(paramsBuilder.b as d1.g_2, "ProductDetails is required for constructing ProductDetailsParams.")
        // The offer-token check runs only when the details' j field is non-null; for other
        // products a missing token is allowed.
        if ((paramsBuilder.b as d1.g_2).j != null) {
            zzaa.zzc(paramsBuilder.c as String?, "offerToken is required for constructing ProductDetailsParams for subscriptions.")
        }

        // The single product becomes a one-element list, so the same-type and same-package loops
        // below pass trivially. With size 1, only index 0 is visited and it is never compared.
        val immutableList: List<d1.b_2> = v0_2.x(d1.b_2(paramsBuilder))
        val list = ArrayList<d1.b_2>(immutableList)
        val hasProducts = !list.isEmpty()
        if (!hasProducts) {
            throw IllegalArgumentException("Details of the products must be provided.")
        }
        val firstParams = list[0]
        for (i in list.indices) {
            val productDetailsParams = list[i]
            if (productDetailsParams == null) {
                throw IllegalArgumentException("ProductDetailsParams cannot be null.")
            }
            if (i != 0) {
                val details = productDetailsParams.a
                // Products typed "play_pass_subs" are exempt from the same-type rule; every other
                // product must share the first one's type d.
                if (details.d != firstParams.a.d && details.d != "play_pass_subs") {
                    throw IllegalArgumentException("All products should have same ProductType.")
                }
            }
        }
        // The first product's "packageName" from its JSON b is the reference. optString yields an
        // empty string when the key is missing, so a missing key compares as "".
        val packageName = firstParams.a.b.optString("packageName")
        val iterator: Iterator<d1.b_2> = list.iterator()
        while (iterator.hasNext()) {
            val next = iterator.next()
            if (firstParams.a.d != "play_pass_subs" && next.a.d != "play_pass_subs") {
                if (packageName != next.a.b.optString("packageName")) {
                    throw IllegalArgumentException(
                        "All products must have the same package name.",
                    )
                }
            }
        }
        val billingFlowParams = M0_2()
        // a becomes true when the first product's JSON has a non-empty "packageName". For example,
        // a product with packageName "x" gives a = true, which later makes the extra-params test
        // require client.k.
        billingFlowParams.a = hasProducts && !list[0].a.b.optString("packageName").isEmpty()
        billingFlowParams.d = null
        billingFlowParams.e = null
        val hasOldPurchase = !TextUtils.isEmpty(null) || !TextUtils.isEmpty(null)
        val hasExternalTransactionId = !TextUtils.isEmpty(null)
        if (hasOldPurchase && hasExternalTransactionId) {
            throw IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.")
        }
        val subscriptionUpdateParams = O5.a_2(1)
        subscriptionUpdateParams.b = null
        subscriptionUpdateParams.d = 0
        subscriptionUpdateParams.c = null
        billingFlowParams.f = subscriptionUpdateParams

        // b is a new empty list and g holds the product params list; skuList and productParamsList
        // below are read back from these two fields.
        billingFlowParams.b = ArrayList<Any?>()
        billingFlowParams.c = false
        billingFlowParams.g = zzai.zzj(list)

        // Every early return below ends the flow with its result already logged and delivered.
        var billingResult: d1.d_2
        val client = billingClient
        // The whole launch requires client.d and its c to be non-null; otherwise d1.n_2.o is
        // logged with code 12 and the method ends.
        if (client.d != null && client.d.c != null) {
            if (!client.a()) {
                billingResult = d1.n_2.h
                client.f(d1.l_2.a(2, 2, billingResult))
                client.c(billingResult)
            } else {
                val skuList = ArrayList<Any?>()
                skuList.addAll(billingFlowParams.b as ArrayList<*>)
                val productParamsList = billingFlowParams.g as zzai<*>

                a_2.v(zzan.zza(skuList, null))
                // The details that supply productId and productType come from productParamsList
                // through zzan.zza, cast to d1.b_2.
                val productDetailsParams = zzan.zza(productParamsList, null) as d1.b_2
                val firstDetails = productDetailsParams.a
                val productId = firstDetails.c
                val productType = firstDetails.d

                // A "subs" product needs client.i; without it, d1.n_2.j is logged and delivered
                // through client.c.
                if (productType == "subs" && !client.i) {
                    zzb.zzk("BillingClient","Current client doesn't support subscriptions.")
                    billingResult = d1.n_2.j
                    client.f(d1.l_2.a(9, 2, billingResult))
                    client.c(billingResult)
                } else {

                    val updateParams = billingFlowParams.f as O5.a_2
                    val accountId = billingFlowParams.d
                    val profileId = billingFlowParams.e
                    // Any of these extras needs client.k: a non-null accountId or profileId, a
                    // non-null c or nonzero d on the update params, or a true a or c flag. Since a
                    // is true whenever the product JSON has a packageName, such a product on a
                    // client without k stops here with d1.n_2.e.
                    if ((accountId != null || profileId != null || updateParams.c != null || updateParams.d != 0 || billingFlowParams.a || billingFlowParams.c) && !client.k) {
                        zzb.zzk("BillingClient","Current client doesn't support extra params for buy intent.")
                        billingResult = d1.n_2.e
                        client.f(d1.l_2.a(18, 2, billingResult))
                        client.c(billingResult)

                    }else if(skuList.size > 1 && !client.o){
                        zzb.zzk("BillingClient","Current client doesn't support multi-item purchases.")
                        billingResult = d1.n_2.k
                        client.f(d1.l_2.a(19, 2, billingResult))
                        client.c(billingResult)

                    }else if(productParamsList.isNotEmpty() && !client.p){
                        zzb.zzk("BillingClient","Current client doesn't support purchases with ProductDetails.")
                        billingResult = d1.n_2.m
                        client.f(d1.l_2.a(20, 2, billingResult))
                        client.c(billingResult)
                    }else{
                        val future: Future<*>?
                        val errorReason: Int
                        // There are two request paths. With client.k, a full Bundle goes into the
                        // buy task and errorReason is 78. Without it, a shorter task carries only
                        // productId and productType, and errorReason is 80. errorReason is logged
                        // only when the response bundle is null.
                        if (client.k) {
                            val enablePendingPurchases = client.l
                            val enableAlternativeBilling = client.u
                            val libraryVersion = client.b
                            val bundle = Bundle()
                            bundle.putString("playBillingLibraryVersion", libraryVersion)
                            // prorationMode is written only when nonzero. Since d was set to 0
                            // above, it is left out for launches made here.
                            val prorationMode = (billingFlowParams.f as O5.a_2).d
                            if (prorationMode != 0) {
                                bundle.putInt("prorationMode", prorationMode)
                            }
                            // The account and profile ids are added only when non-empty; both were
                            // set to null above.
                            if (!TextUtils.isEmpty(billingFlowParams.d as String?)) {
                                bundle.putString("accountId", billingFlowParams.d as String?)
                            }
                            if (!TextUtils.isEmpty(billingFlowParams.e as String?)) {
                                bundle.putString("obfuscatedProfileId", billingFlowParams.e as String?)
                            }
                            if (billingFlowParams.c) {
                                bundle.putBoolean("isOfferPersonalizedByDeveloper", true)
                            }
                            if (!TextUtils.isEmpty(null)) {
                                bundle.putStringArrayList("skusToReplace", ArrayList(Arrays.asList<String?>(null)))
                            }
                            if (!TextUtils.isEmpty((billingFlowParams.f as O5.a_2).b)) {
                                bundle.putString("oldSkuPurchaseToken", (billingFlowParams.f as O5.a_2).b)
                            }
                            if (!TextUtils.isEmpty(null)) {
                                bundle.putString("oldSkuPurchaseId", null)
                            }
                            if (!TextUtils.isEmpty((billingFlowParams.f as O5.a_2).c)) {
                                bundle.putString("originalExternalTransactionId", (billingFlowParams.f as O5.a_2).c)
                            }
                            if (!TextUtils.isEmpty(null)) {
                                bundle.putString("paymentsPurchaseParams", null)
                            }
                            // These two flags come from the client's l and u fields and are
                            // written only when true.
                            if (enablePendingPurchases) {
                                bundle.putBoolean("enablePendingPurchases", true)
                            }
                            if (enableAlternativeBilling) {
                                bundle.putBoolean("enableAlternativeBilling", true)
                            }

                            if (skuList.isNotEmpty()) {
                                val skuDetailsTokens = ArrayList<String>()
                                ArrayList<String>()
                                ArrayList<String>()
                                ArrayList<String>()
                                ArrayList<String>()
                                for (sku in skuList) {
                                    a_2.v(sku)
                                    throw NullPointerException()
                                }
                                if (!skuDetailsTokens.isEmpty()) {
                                    bundle.putStringArrayList("skuDetailsTokens", skuDetailsTokens)
                                }
                                if (skuList.size > 1) {
                                    val additionalSkus = ArrayList<String>(skuList.size - 1)
                                    val additionalSkuTypes = ArrayList<String>(skuList.size - 1)
                                    val size = skuList.size
                                    if (1 < size) {
                                        a_2.v(skuList[1])
                                        throw NullPointerException()
                                    }
                                    bundle.putStringArrayList("additionalSkus", additionalSkus)
                                    bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes)
                                }
                            } else {
                                // One pass over the product params fills the parallel lists. Every
                                // product adds its offer token b, adds details.h and details.i
                                // when non-empty, and products after the first add their id c and
                                // type d to the additional lists. For example, P1 and P2 give two
                                // offer tokens, but additionalSkus holds only P2's id, because
                                // P1's id travels as productId to the buy task.
                                val additionalSkus = ArrayList<String>(productParamsList.size - 1)
                                val additionalSkuTypes = ArrayList<String>(productParamsList.size - 1)
                                val skuDetailsTokens = ArrayList<String>()
                                val offerIdTokens = ArrayList<String>()
                                val serializedDocIds = ArrayList<String>()
                                var index = 0
                                while (index < productParamsList.size) {
                                    val params = productParamsList[index] as d1.b_2
                                    val details = params.a
                                    if (!details.h.isEmpty()) {
                                        skuDetailsTokens.add(details.h)
                                    }
                                    offerIdTokens.add(params.b)
                                    if (!TextUtils.isEmpty(details.i)) {
                                        serializedDocIds.add(details.i)
                                    }
                                    if (index > 0) {
                                        additionalSkus.add((productParamsList[index] as d1.b_2).a.c)
                                        additionalSkuTypes.add((productParamsList[index] as d1.b_2).a.d)
                                    }
                                    index++
                                }
                                // The offer-token list is written on every pass through this
                                // branch, while the other lists are added only when non-empty.
                                bundle.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens)
                                if (!skuDetailsTokens.isEmpty()) {
                                    bundle.putStringArrayList("skuDetailsTokens", skuDetailsTokens)
                                }
                                if (!serializedDocIds.isEmpty()) {
                                    bundle.putStringArrayList("SKU_SERIALIZED_DOCID_LIST", serializedDocIds)
                                }
                                if (!additionalSkus.isEmpty()) {
                                    bundle.putStringArrayList("additionalSkus", additionalSkus)
                                    bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes)
                                }
                            }

                            // When the offer-token key is present, this path needs client.m.
                            // Without it, d1.n_2.l is logged with code 21 and delivered, and the
                            // method returns.
                            if (bundle.containsKey("SKU_OFFER_ID_TOKEN_LIST") && !client.m) {
                                billingResult = d1.n_2.l
                                client.f(d1.l_2.a(21, 2, billingResult))
                                client.c(billingResult)
                                return

                            } else {
                                // The package name is read from the details fetched above. When
                                // present, it is also added as "skuPackageName" and feeds the
                                // request-type choice.
                                val hasSkuPackageName = if (TextUtils.isEmpty(productDetailsParams.a.b.optString("packageName"))) {
                                    false
                                } else {
                                    bundle.putString("skuPackageName", productDetailsParams.a.b.optString("packageName"))
                                    true
                                }
                                if (!TextUtils.isEmpty(null)) {
                                    bundle.putString("accountName", null)
                                }
                                // When the launching activity was itself started with a
                                // "PROXY_PACKAGE" extra, that package and its versionName are
                                // forwarded. A package that cannot be found is recorded as
                                // "package not found" instead of failing the launch, and a null
                                // intent is only logged.
                                val intent = activity.intent
                                if (intent == null) {
                                    zzb.zzk("BillingClient","Activity's intent is null.")
                                } else if (!TextUtils.isEmpty(intent.getStringExtra("PROXY_PACKAGE"))) {
                                    val proxyPackage = intent.getStringExtra("PROXY_PACKAGE")
                                    bundle.putString("proxyPackage", proxyPackage)
                                    try {
                                        bundle.putString("proxyPackageVersion",
                                            client.e.getPackageManager().getPackageInfo(proxyPackage!!, 0).versionName)
                                    } catch (e2: PackageManager.NameNotFoundException) {
                                        bundle.putString("proxyPackageVersion", "package not found")
                                    }
                                }
                                // The first matching condition picks the request type: client.p
                                // with a non-empty product list gives 17, else client.n with a
                                // package name gives 15, else client.l gives 9, else 6. For
                                // example, p false, n true and a package name present give 15.
                                val requestType = if (client.p && productParamsList.isNotEmpty()) {
                                    17
                                } else if (client.n && hasSkuPackageName) {
                                    15
                                } else if (client.l) {
                                    9
                                } else {
                                    6
                                }
                                val buyIntentTask = d1.j(client, requestType, productId, productType, billingFlowParams, bundle)
                                val handler = client.c
                                // The buy task is run through client.e with 5000L and no second
                                // task, passing client.c as the last argument.
                                future = client.e(buyIntentTask, 5000L, null, handler)
                                errorReason = 78
                            }
                        } else {
                            future = client.e(b_2(client, productId, productType, 7), 5000L, null, client.c)
                            errorReason = 80
                        }
                        try {
                            // A null future ends the launch with d1.n_2.h, logged with code 25 and
                            // delivered through client.c.
                            if (future == null) {
                                billingResult = d1.n_2.h
                                client.f(d1.l_2.a(25, 2, billingResult))
                                client.c(billingResult)
                                return
                            }
                            // Waits at most 5000 ms for the response Bundle. A timeout throws
                            // TimeoutException, which is handled below the same way as
                            // cancellation.
                            val responseBundle = future.get(5000L, TimeUnit.MILLISECONDS) as Bundle?
                            val responseCode = zzb.zzb(responseBundle, "BillingClient")
                            val debugMessage = zzb.zzg(responseBundle, "BillingClient")
                            // A nonzero response code ends the launch with a result built from
                            // that code and its debug message. The log code is 23 when a bundle
                            // came back, and errorReason (78 or 80) when it was null.
                            if (responseCode != 0) {
                                zzb.zzk("BillingClient","Unable to buy item, Error response code: $responseCode")
                                billingResult = d1.n_2.a(responseCode, debugMessage)
                                client.f(d1.l_2.a(if (responseBundle != null) 23 else errorReason, 2, billingResult))
                                client.c(billingResult)
                                return
                            }
                            // On success, ProxyBillingActivity is started with the PendingIntent
                            // stored under "BUY_INTENT"; this method's work ends once the activity
                            // is started.
                            val proxyIntent = Intent(activity, ProxyBillingActivity::class.java)
                            proxyIntent.putExtra("BUY_INTENT", responseBundle!!.getParcelable<PendingIntent>("BUY_INTENT"))
                            activity.startActivity(proxyIntent)
                        } catch (e: TimeoutException) {
                            zzb.zzl("BillingClient","Time out while launching billing flow. Try to reconnect",e)
                            // Timeout and cancellation both produce d1.n_2.i with log code 4. Any
                            // other exception, including one thrown while starting the activity,
                            // produces d1.n_2.h with code 5.
                            billingResult = d1.n_2.i
                            client.f(d1.l_2.a(4, 2, billingResult))
                            client.c(billingResult)
                            return
                        } catch (e: CancellationException) {
                            zzb.zzl("BillingClient","Time out while launching billing flow. Try to reconnect",e)
                            billingResult = d1.n_2.i
                            client.f(d1.l_2.a(4, 2, billingResult))
                            client.c(billingResult)
                            return
                        } catch (e: Exception) {
                            zzb.zzl("BillingClient","Exception while launching billing flow. Try to reconnect",e)
                            billingResult = d1.n_2.h
                            client.f(d1.l_2.a(5, 2, billingResult))
                            client.c(billingResult)
                            return
                        }
                        billingResult = d1.n_2.g
                    }
                }

            }
        } else {
            billingResult = d1.n_2.o
            client.f(d1.l_2.a(12, 2, billingResult))
        }
    }
    /**
     * Submits a purchases query through client.e when the client is ready. When it is not ready,
     * the method returns without logging or calling any handler. This differs from the failure
     * branches below, which pass an empty list from zzai.zzk() to handler c.
     */
    fun queryPurchases() {
        val client = billingClient
        if (!client.a()) {
            return
        }
        val purchasesHandler = PurchaseResponseHandler(this)
        if (!client.a()) {
            val result = d1.n_2.h
            client.f(d1.l_2.a(2, 9, result))
            purchasesHandler.c(result, zzai.zzk())
        } else if (TextUtils.isEmpty("inapp")) {
            zzb.zzk("BillingClient","Please provide a valid product type.")
            val result = d1.n_2.d
            client.f(d1.l_2.a(50, 9, result))
            purchasesHandler.c(result, zzai.zzk())
        } else if (client.e(b_2(client, purchasesHandler), 30000L, F.d_2(20, client, purchasesHandler), client.b()) == null) {
            val result = client.d()
            client.f(d1.l_2.a(25, 9, result))
            purchasesHandler.c(result, zzai.zzk())
        }
    }
    /**
     * Copies the fields of one purchase into a map and hands it to a coroutine in viewModelScope,
     * so the work is cancelled when the ViewModel is cleared. A purchase whose orderId is missing
     * or empty is not processed; a long toast reading "item error" is shown instead.
     */
    fun handlePurchase( purchase: Purchase) {
        var purchaseMap = hashMapOf<String, Any>()
        // productId comes from parsing purchase.a as JSON, so malformed text throws JSONException
        // here, and a missing key gives an empty string.
        var productId = JSONObject(purchase.a).optString("productId")
        purchase.toString()
        purchaseMap["sku"] = productId
        purchase.c.also { json ->
            purchaseMap["orderId"] = json.optString("orderId").takeIf { !TextUtils.isEmpty(it) } ?:""
            purchaseMap["purchaseToken"] = purchase.b()
            purchaseMap["purchaseTime"] = json.optLong("purchaseTime")
            purchaseMap["packageName"] = json.optString("packageName")
            // The map also records the value returned by r4.f_2.h() under "isDeviceRooted".
            purchaseMap["isDeviceRooted"] = r4.f_2.h()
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
    private suspend fun handlePurchaseJob( purchaseMap: Map<String, Any>) = suspendCoroutine<Unit> {

    }
}
