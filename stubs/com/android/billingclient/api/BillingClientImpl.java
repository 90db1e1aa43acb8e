// Stand-in for Google Play Billing's BillingClientImpl: answers on the main thread, lists the products asked for, completes no purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Google Play Billing's BillingClientImpl: answers on the main thread; lists the products asked for
 * that the JSON catalogue holds (the file the system property billing.products names, default
 * seed/billing/products.json: the store's configured products); owns no purchase, so a purchase flow ends
 * USER_CANCELED with no Purchase.
 */
class BillingClientImpl extends BillingClient {
    /** System property: a JSON file holding an array of products in Play's form (productId, type, title, name, description, oneTimePurchaseOfferDetails). */
    static final String CATALOGUE_PROPERTY = "billing.products";

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile int state = ConnectionState.DISCONNECTED;

    BillingClientImpl(Context context, PurchasesUpdatedListener purchasesUpdatedListener) {
        this.context = context;
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service connection is disconnected.");
    }

    @Override
    public boolean isReady() {
        return state == ConnectionState.CONNECTED;
    }

    @Override
    public int getConnectionState() {
        return state;
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        if (state == ConnectionState.CONNECTED) {
            mainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
            return;
        }
        if (state == ConnectionState.CONNECTING) {
            mainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.DEVELOPER_ERROR,
                    "Client is already in the process of connecting to billing service.")));
            return;
        }
        if (state == ConnectionState.CLOSED) {
            mainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.DEVELOPER_ERROR,
                    "Client was already closed and can't be reused. Please create another instance.")));
            return;
        }
        // Play Billing binds to the Play Store service and can fail setup, for example with
        // BILLING_UNAVAILABLE. This stub always reaches CONNECTED one main-loop turn later. If
        // endConnection runs first, the posted check skips the listener entirely.
        state = ConnectionState.CONNECTING;
        mainHandler.post(() -> {
            if (state != ConnectionState.CONNECTING) {
                return;
            }
            state = ConnectionState.CONNECTED;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    @Override
    public void endConnection() {
        state = ConnectionState.CLOSED;
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        if (!isReady()) {
            mainHandler.post(() -> listener.onProductDetailsResponse(disconnected(), new ArrayList<>()));
            return;
        }
        List<ProductDetails> details = new ArrayList<>();
        BillingResult outcome;
        try {
            // Play Billing fetches product details from Google Play. Here they come from the local
            // catalogue, so a missing file gives OK with no products, and a read or parse failure
            // gives ERROR with an empty list.
            Map<String, JSONObject> catalogue = readCatalogue();
            for (QueryProductDetailsParams.Product product : params.getProductList()) {
                JSONObject json = catalogue.get(product.getProductId());
                if (json == null || !product.getProductType().equals(json.optString("type"))) {
                    continue; // the store has no such product of this type
                }
                details.add(new ProductDetails(json.toString()));
            }
            outcome = result(BillingResponseCode.OK, "");
        } catch (Exception e) {
            details.clear();
            outcome = result(BillingResponseCode.ERROR, "Error reading the product catalogue: " + e);
        }
        final BillingResult response = outcome;
        mainHandler.post(() -> listener.onProductDetailsResponse(response, details));
    }

    private Map<String, JSONObject> readCatalogue() throws Exception {
        String path = System.getProperty(CATALOGUE_PROPERTY, "seed/billing/products.json");
        if (!new File(path).isFile()) {
            return Collections.emptyMap();
        }
        JSONArray array = new JSONArray(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        Map<String, JSONObject> catalogue = new HashMap<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject product = array.getJSONObject(i);
            catalogue.put(product.getString("productId"), product);
        }
        return catalogue;
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        queryPurchasesAsync(params.getProductType(), listener);
    }

    @Override
    public void queryPurchasesAsync(String productType, PurchasesResponseListener listener) {
        if (!isReady()) {
            mainHandler.post(() -> listener.onQueryPurchasesResponse(disconnected(), new ArrayList<>()));
            return;
        }
        if (productType == null || productType.isEmpty()) {
            mainHandler.post(() -> listener.onQueryPurchasesResponse(
                    result(BillingResponseCode.DEVELOPER_ERROR, "Please provide a valid product type."), new ArrayList<>()));
            return;
        }
        // No purchase ever completes here, so the account owns none.
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), new ArrayList<>()));
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) {
            BillingResult result = disconnected();
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result, null));
            return result;
        }
        // The purchase sheet opens (Play's proxy activity) and is left unpaid: the flow ends cancelled, with no purchase.
        activity.startActivity(new Intent(activity, ProxyBillingActivity.class));
        // In Play Billing the buyer can pay, and the listener then gets OK with the purchases.
        // Every flow here ends USER_CANCELED with a null list, posted after OK is returned.
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                result(BillingResponseCode.USER_CANCELED, "The purchase was not paid."), null));
        return result(BillingResponseCode.OK, "");
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult outcome = settle(params.getPurchaseToken());
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(outcome));
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        BillingResult outcome = settle(params.getPurchaseToken());
        mainHandler.post(() -> listener.onConsumeResponse(outcome, params.getPurchaseToken()));
    }

    private BillingResult settle(String purchaseToken) {
        if (!isReady()) {
            return disconnected();
        }
        if (purchaseToken == null || purchaseToken.isEmpty()) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "Invalid purchase token.");
        }
        // The store completed no purchase, so it owns none under this token.
        return result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned by the user.");
    }
}
