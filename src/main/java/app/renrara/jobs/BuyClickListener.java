/*
 * Starts a one-item purchase when a store button is clicked. The listener's SkuDetails is wrapped
 * in a list, validated and put into a BillingFlowParams. The billing client is then read from the
 * fragment's BillingManager and checked against a chain of client flags, each failing check
 * handing a result to clientImpl.d.b.a_5.a. When every check passes, a Bundle of purchase extras
 * is built, a callable is run with a 5000 ms wait, and the returned PendingIntent is launched
 * through ProxyBillingActivity. The fragment's billingClient and its inner client must be set
 * before a click, or the click ends by throwing.
 */
package app.renrara.jobs;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import app.billing.BillingManager;

import c.b.a.a.BillingClient;
import c.b.a.a.BillingClientImpl;
import c.b.a.a.BillingFlowParams;
import c.b.a.a.BillingResult;
import c.b.a.a.SkuDetails;
import c.b.a.a.g0;
import c.b.a.a.h0;
import c.b.a.a.t;

import com.android.billingclient.api.ProxyBillingActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import m.m.c.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Click handler bound to one store item; each click rebuilds the params and the request bundle
 * from the stored SkuDetails, so no state carries over between clicks.
 */
public final class BuyClickListener implements View.OnClickListener {
    /**
     * Source of the BillingManager and of the Activity used to start the purchase screen.
     */
    public final StoreFragment fragment;
    /**
     * The item to buy, placed in the purchase list on every click.
     */
    public final SkuDetails skuDetails;

    @Override
    public final void onClick(View view) {
        SkuDetails skuDetails = this.skuDetails;
        // The list holds exactly one element, the field value, so a null skuDetails is caught by
        // the null check below.
        ArrayList<SkuDetails> skuDetailsList = new ArrayList<>();
        skuDetailsList.add(skuDetails);
        if (skuDetailsList.isEmpty()) {
            throw new IllegalArgumentException("SkuDetails must be provided.");
        }
        int size = skuDetailsList.size();
        for (int i = 0; i < size; i++) {
            if (skuDetailsList.get(i) == null) {
                throw new IllegalArgumentException("SKU cannot be null.");
            }
        }
        // Type and package checks run only for lists of two or more entries.
        if (skuDetailsList.size() > 1) {
            SkuDetails first = skuDetailsList.get(0);
            String type = first.c();
            int typeCount = skuDetailsList.size();
            for (int i = 0; i < typeCount; i++) {
                SkuDetails other = skuDetailsList.get(i);
                // A mismatch throws only when neither type is "play_pass_subs": types "subs" and
                // "inapp" throw, but "play_pass_subs" and "inapp" pass.
                if (!type.equals("play_pass_subs") && !other.c().equals("play_pass_subs") && !type.equals(other.c())) {
                    throw new IllegalArgumentException("SKUs should have the same type.");
                }
            }
            String packageName = first.d();
            int packageCount = skuDetailsList.size();
            for (int i = 0; i < packageCount; i++) {
                SkuDetails other = skuDetailsList.get(i);
                if (!type.equals("play_pass_subs") && !other.c().equals("play_pass_subs") && !packageName.equals(other.d())) {
                    throw new IllegalArgumentException("All SKUs must have the same package name.");
                }
            }
        }
        BillingFlowParams params = new BillingFlowParams();
        // params.a is true exactly when first.d() is non-empty; a true value later requires
        // clientImpl.k, or the extra-params failure is reported.
        params.a = !skuDetailsList.get(0).d().isEmpty();
        params.b = null;
        params.e = null;
        params.c = null;
        params.d = null;
        params.f = 0;
        params.g = skuDetailsList;
        params.h = false;
        StoreFragment fragment = this.fragment;
        BillingManager billingManager = fragment.billingClient;
        // A missing BillingManager ends the click with an exception, and nothing reaches the
        // purchases listener.
        if (billingManager == null) {
            Intrinsics.g("billingClient");
            throw null;
        }
        Activity activity = fragment.u0();
        BillingClient client = billingManager.billingClient;
        if (client == null) {
            Intrinsics.g("billingClient");
            throw null;
        }
        BillingClientImpl clientImpl = (BillingClientImpl) client;
        BillingResult result;
        // Every path reports its result to the purchases listener before leaving this block.
        launch: {
            // The checks run in a fixed order and the first failing one decides the result: client
            // readiness, then subscription support, then the replaced-SKU case, then extra params,
            // then multi-item support.
            if (!clientImpl.a()) {
                result = t.j;
                clientImpl.d.b.a_5.a(result, null);
            } else {
                ArrayList<SkuDetails> skus = new ArrayList<>();
                skus.addAll(params.g);
                SkuDetails first = skus.get(0);
                String type = first.c();
                // Only the exact type "subs" needs clientImpl.h.
                if (type.equals("subs") && !clientImpl.h) {
                    c.c.b.c.h.l.a.b("BillingClient", "Current client doesn't support subscriptions.");
                    result = t.l;
                    clientImpl.d.b.a_5.a(result, null);
                } else {
                    String oldSku = params.c;
                    // A replaced SKU in params.c is allowed only when clientImpl.i is set;
                    // otherwise the subscriptions-update failure is reported.
                    if (oldSku == null || clientImpl.i) {
                        // Any non-default extra (params.h, an account id, a profile id, a non-zero
                        // proration mode, or params.a) needs clientImpl.k.
                        if ((params.h || params.b != null || params.e != null || params.f != 0 || params.a) && !clientImpl.k) {
                            c.c.b.c.h.l.a.b("BillingClient",
                                    "Current client doesn't support extra params for buy intent.");
                            result = t.f;
                            clientImpl.d.b.a_5.a(result, null);
                        } else if (skus.size() <= 1 || clientImpl.p) {
                            String skuList = "";
                            // The separator ", " goes after every entry except the last, so two
                            // SKUs give one separator and one SKU gives none.
                            for (int i = 0; i < skus.size(); i++) {
                                String prefix = String.valueOf(skuList);
                                String sku = String.valueOf(skus.get(i));
                                int prefixLength = prefix.length();
                                int skuLength = sku.length();
                                skuList = c.b.b.a.a.o(new StringBuilder(prefixLength + skuLength), prefix, sku);
                                if (i < skus.size() - 1) {
                                    skuList = String.valueOf(skuList).concat(", ");
                                }
                            }
                            int skuListLength = String.valueOf(skuList).length();
                            int typeLength = type.length();
                            // The capacity 41 is the length of the two fixed strings: 28 for
                            // "Constructing buy intent for " plus 13 for ", item type: ".
                            c.c.b.c.h.l.a.a("BillingClient",
                                    c.b.b.a.a.q(new StringBuilder(skuListLength + 41 + typeLength),
                                    "Constructing buy intent for ", skuList, ", item type: ", type));
                            // Leaving this block early reports the failure result set just before.
                            failed: {
                                Callable callable;
                                // With clientImpl.k, a full extras Bundle goes to a g0 callable;
                                // without it, the callable is h0 when a replaced SKU is set, else
                                // l_2, and no bundle is built.
                                if (clientImpl.k) {
                                    boolean pendingPurchasesSupported = clientImpl.l;
                                    boolean pendingPurchasesEnabled = clientImpl.q;
                                    String libraryVersion = clientImpl.b;
                                    Bundle bundle = new Bundle();
                                    bundle.putString("playBillingLibraryVersion", libraryVersion);
                                    int prorationMode = params.f;
                                    // A proration mode of 0 is left out of the bundle instead of
                                    // being sent as 0.
                                    if (prorationMode != 0) {
                                        bundle.putInt("prorationMode", prorationMode);
                                    }
                                    if (!TextUtils.isEmpty(params.b)) {
                                        bundle.putString("accountId", params.b);
                                    }
                                    if (!TextUtils.isEmpty(params.e)) {
                                        bundle.putString("obfuscatedProfileId", params.e);
                                    }
                                    if (params.h) {
                                        bundle.putBoolean("vr", true);
                                    }
                                    if (!TextUtils.isEmpty(params.c)) {
                                        bundle.putStringArrayList("skusToReplace",
                                                new ArrayList<>(Arrays.asList(new String[]{params.c})));
                                    }
                                    if (!TextUtils.isEmpty(params.d)) {
                                        bundle.putString("oldSkuPurchaseToken", params.d);
                                    }
                                    if (!TextUtils.isEmpty(null)) {
                                        bundle.putString("oldSkuPurchaseId", null);
                                    }
                                    if (!TextUtils.isEmpty(null)) {
                                        bundle.putString("paymentsPurchaseParams", null);
                                    }
                                    // Pending purchases are requested only when both clientImpl.l
                                    // and clientImpl.q are true.
                                    if (pendingPurchasesSupported && pendingPurchasesEnabled) {
                                        bundle.putBoolean("enablePendingPurchases", true);
                                    }
                                    ArrayList<String> skuDetailsTokens = new ArrayList<>();
                                    ArrayList<String> offerIdTokens = new ArrayList<>();
                                    ArrayList<String> offerIds = new ArrayList<>();
                                    ArrayList<Integer> offerTypes = new ArrayList<>();
                                    int skuCount = skus.size();
                                    boolean hasOfferIdTokens = false;
                                    boolean hasOfferIds = false;
                                    boolean hasOfferTypes = false;
                                    // The three offer lists get one entry per SKU, empty or zero
                                    // included, so index i matches SKU i; skuDetailsTokens gets
                                    // only non-empty tokens.
                                    for (int i = 0; i < skuCount; i++) {
                                        SkuDetails sku = skus.get(i);
                                        if (!sku.b.optString("skuDetailsToken").isEmpty()) {
                                            skuDetailsTokens.add(sku.b.optString("skuDetailsToken"));
                                        }
                                        String json = sku.a;
                                        String offerIdToken = "";
                                        try {
                                            // The token is parsed again from the raw JSON in
                                            // sku.a, not read from sku.b; a parse failure leaves
                                            // it empty.
                                            offerIdToken = new JSONObject(json).optString("offer_id_token");
                                        } catch (JSONException e) {
                                            // the offer id token stays empty
                                        }
                                        String offerId = sku.b.optString("offer_id");
                                        int offerType = sku.b.optInt("offer_type");
                                        offerIdTokens.add(offerIdToken);
                                        hasOfferIdTokens |= !TextUtils.isEmpty(offerIdToken);
                                        offerIds.add(offerId);
                                        hasOfferIds |= !TextUtils.isEmpty(offerId);
                                        offerTypes.add(Integer.valueOf(offerType));
                                        hasOfferTypes |= offerType != 0;
                                    }
                                    if (!skuDetailsTokens.isEmpty()) {
                                        bundle.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
                                    }
                                    // A single non-empty offer id token makes the request need
                                    // clientImpl.n; without it, result t.g is reported and no
                                    // request is sent.
                                    if (hasOfferIdTokens) {
                                        if (!clientImpl.n) {
                                            result = t.g;
                                            break failed;
                                        }
                                        bundle.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens);
                                    }
                                    // Offer ids and types are sent only if at least one SKU has a
                                    // non-empty id or a non-zero type.
                                    if (hasOfferIds) {
                                        bundle.putStringArrayList("SKU_OFFER_ID_LIST", offerIds);
                                    }
                                    if (hasOfferTypes) {
                                        bundle.putIntegerArrayList("SKU_OFFER_TYPE_LIST", offerTypes);
                                    }
                                    boolean hasPackageName;
                                    // hasPackageName feeds the API version choice below.
                                    if (!TextUtils.isEmpty(first.d())) {
                                        bundle.putString("skuPackageName", first.d());
                                        hasPackageName = true;
                                    } else {
                                        hasPackageName = false;
                                    }
                                    if (!TextUtils.isEmpty(null)) {
                                        bundle.putString("accountName", null);
                                    }
                                    // The first SKU goes to the callable separately, so only
                                    // indexes from 1 are listed as additional items, with types
                                    // kept in the same order.
                                    if (skus.size() > 1) {
                                        ArrayList<String> additionalSkus = new ArrayList<>(skus.size() - 1);
                                        ArrayList<String> additionalSkuTypes = new ArrayList<>(skus.size() - 1);
                                        for (int i = 1; i < skus.size(); i++) {
                                            additionalSkus.add(skus.get(i).b());
                                            additionalSkuTypes.add(skus.get(i).c());
                                        }
                                        bundle.putStringArrayList("additionalSkus", additionalSkus);
                                        bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                                    }
                                    // A PROXY_PACKAGE extra on the launching activity's intent is
                                    // forwarded with its installed versionName, or "package not
                                    // found" when the package lookup fails.
                                    if (!TextUtils.isEmpty(activity.getIntent().getStringExtra("PROXY_PACKAGE"))) {
                                        String proxyPackage = activity.getIntent().getStringExtra("PROXY_PACKAGE");
                                        bundle.putString("proxyPackage", proxyPackage);
                                        try {
                                            bundle.putString("proxyPackageVersion",
                                                    clientImpl.e.getPackageManager().getPackageInfo(proxyPackage, 0).versionName);
                                        } catch (PackageManager.NameNotFoundException e) {
                                            bundle.putString("proxyPackageVersion", "package not found");
                                        }
                                    }
                                    // Conditions are tried in order: o with a package name gives
                                    // 15, else l gives 9, else params.h gives 7, else 6. Here
                                    // params.h is false, so with o and l both false the version is
                                    // 6.
                                    int apiVersion = clientImpl.o && hasPackageName ? 15 : clientImpl.l ? 9 : params.h ? 7 : 6;
                                    callable = new g0(clientImpl, apiVersion, first, type, params, bundle);
                                } else {
                                    callable = oldSku != null ? new h0(clientImpl, params, first) : new c.b.a.a.l_2(clientImpl, first, type);
                                }
                                // The get below waits at most 5000 ms; a timeout or cancellation
                                // goes to the first catch, any other failure to the second.
                                Future future = clientImpl.d(callable, 5000L, null);
                                try {
                                    Bundle response = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
                                    int responseCode = c.c.b.c.h.l.a.d(response, "BillingClient");
                                    String debugMessage = c.c.b.c.h.l.a.e(response, "BillingClient");
                                    // A non-zero code is reported with the debug message from the
                                    // response, and leaving launch skips the generic failure
                                    // report.
                                    if (responseCode != 0) {
                                        c.c.b.c.h.l.a.b("BillingClient",
                                                new StringBuilder(52)
                                                .append("Unable to buy item, Error response code: ").append(responseCode)
                                                .toString());
                                        result = new BillingResult();
                                        result.a = responseCode;
                                        result.b = debugMessage;
                                        clientImpl.d.b.a_5.a(result, null);
                                        break launch;
                                    }
                                    // On a zero code, the BUY_INTENT PendingIntent is handed to
                                    // ProxyBillingActivity, started from the fragment's activity.
                                    Intent intent = new Intent(activity, ProxyBillingActivity.class);
                                    intent.putExtra("BUY_INTENT", (PendingIntent) response.getParcelable("BUY_INTENT"));
                                    activity.startActivity(intent);
                                } catch (TimeoutException | CancellationException e) {
                                    int messageLength = String.valueOf(skuList).length();
                                    c.c.b.c.h.l.a.b("BillingClient",
                                            new StringBuilder(messageLength + 68)
                                            .append("Time out while launching billing flow: ; for sku: ").append(skuList)
                                            .append("; try to reconnect").toString());
                                    // Timeout and cancellation map to t.k, any other exception to
                                    // t.j; both leave failed so the report after that block
                                    // delivers them.
                                    result = t.k;
                                    break failed;
                                } catch (Exception e) {
                                    int messageLength = String.valueOf(skuList).length();
                                    c.c.b.c.h.l.a.b("BillingClient",
                                            new StringBuilder(messageLength + 69)
                                            .append("Exception while launching billing flow: ; for sku: ").append(skuList)
                                            .append("; try to reconnect").toString());
                                    result = t.j;
                                    break failed;
                                }
                                // Setting t.i and leaving launch jumps past the report that
                                // follows the failed block.
                                result = t.i;
                                break launch;
                            }
                            clientImpl.d.b.a_5.a(result, null);
                        } else {
                            // Reached only when more than one SKU is listed and clientImpl.p is
                            // false.
                            c.c.b.c.h.l.a.b("BillingClient", "Current client doesn't support multi-item purchases.");
                            result = t.n;
                            clientImpl.d.b.a_5.a(result, null);
                        }
                    } else {
                        c.c.b.c.h.l.a.b("BillingClient", "Current client doesn't support subscriptions update.");
                        result = t.m;
                        clientImpl.d.b.a_5.a(result, null);
                    }
                }
            }
        }
    }

    public BuyClickListener(StoreFragment fragment, SkuDetails skuDetails) {
        super();
        this.fragment = fragment;
        this.skuDetails = skuDetails;
    }
}
