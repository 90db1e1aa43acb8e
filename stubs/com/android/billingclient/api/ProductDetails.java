// Stand-in for Google Play Billing com.android.billingclient.api.ProductDetails: a product's details, read from Play's JSON form.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProductDetails {
    private final String jsonString;
    private final JSONObject json;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    ProductDetails(String jsonString) throws JSONException {
        this.jsonString = jsonString;
        this.json = new JSONObject(jsonString);
        if (getProductId().isEmpty()) {
            throw new IllegalArgumentException("Product id cannot be empty.");
        }
        if (getProductType().isEmpty()) {
            throw new IllegalArgumentException("Product type cannot be empty.");
        }
        JSONObject oneTime = json.optJSONObject("oneTimePurchaseOfferDetails");
        oneTimePurchaseOfferDetails = oneTime == null ? null : new OneTimePurchaseOfferDetails(oneTime);
        JSONArray subs = json.optJSONArray("subscriptionOfferDetails");
        if (subs == null) {
            subscriptionOfferDetails = null;
        } else {
            List<SubscriptionOfferDetails> list = new ArrayList<>();
            for (int i = 0; i < subs.length(); i++) {
                list.add(new SubscriptionOfferDetails(subs.getJSONObject(i)));
            }
            subscriptionOfferDetails = Collections.unmodifiableList(list);
        }
    }

    public String getProductId() { return json.optString("productId"); }

    public String getProductType() { return json.optString("type"); }

    public String getTitle() { return json.optString("title"); }

    public String getName() { return json.optString("name"); }

    public String getDescription() { return json.optString("description"); }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return oneTimePurchaseOfferDetails; }

    /** Null for one-time products. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return subscriptionOfferDetails; }

    @Override
    public boolean equals(Object other) {
        return other instanceof ProductDetails && jsonString.equals(((ProductDetails) other).jsonString);
    }

    @Override
    public int hashCode() { return jsonString.hashCode(); }

    @Override
    public String toString() {
        return "ProductDetails{jsonString='" + jsonString + "', parsedJson=" + json + ", productId='" + getProductId()
                + "', productType='" + getProductType() + "', title='" + getTitle() + "'}";
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;
        private final String offerIdToken;

        OneTimePurchaseOfferDetails(JSONObject json) {
            formattedPrice = json.optString("formattedPrice");
            priceAmountMicros = json.optLong("priceAmountMicros");
            priceCurrencyCode = json.optString("priceCurrencyCode");
            offerIdToken = json.optString("offerIdToken");
        }

        public String getFormattedPrice() { return formattedPrice; }

        public long getPriceAmountMicros() { return priceAmountMicros; }

        public String getPriceCurrencyCode() { return priceCurrencyCode; }

        String offerIdToken() { return offerIdToken; }
    }

    /**
     * Only the base plan id, offer id, offer token and tags are read here. The Play Billing class
     * also parses each offer's pricing phases and exposes them through getPricingPhases, which
     * this stub lacks.
     */
    public static final class SubscriptionOfferDetails {
        private final String basePlanId;
        private final String offerId;
        private final String offerToken;
        private final List<String> offerTags;

        SubscriptionOfferDetails(JSONObject json) {
            basePlanId = json.optString("basePlanId");
            String id = json.optString("offerId");
            offerId = id.isEmpty() ? null : id;
            offerToken = json.optString("offerIdToken");
            List<String> tags = new ArrayList<>();
            JSONArray array = json.optJSONArray("offerTags");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    tags.add(array.optString(i));
                }
            }
            offerTags = Collections.unmodifiableList(tags);
        }

        public String getBasePlanId() { return basePlanId; }

        public String getOfferId() { return offerId; }

        public String getOfferToken() { return offerToken; }

        public List<String> getOfferTags() { return offerTags; }
    }
}
