/*
 * Wraps one purchase's JSON text and signature, parsing the JSON once in the constructor and
 * reading fields from it on demand. Equality compares both raw strings, while hashCode uses only
 * the JSON, which stays consistent because equal objects have equal JSON.
 */
package c.b.a.a;

import android.text.TextUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    public final String originalJson;
    public final String signature;
    public final JSONObject jsonObject;

    public String getPurchaseToken() {
        // Prefers the "token" key and falls back to "purchaseToken"; with neither key present the
        // result is an empty string.
        return this.jsonObject.optString("token", this.jsonObject.optString("purchaseToken"));
    }

    public String getProductId() {
        return this.jsonObject.optString("productId");
    }

    public boolean isAcknowledged() {
        // A missing key counts as acknowledged, since the default is true.
        return this.jsonObject.optBoolean("acknowledged", true);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Purchase)) {
            return false;
        }
        Purchase other = (Purchase) o;
        return TextUtils.equals(this.originalJson, other.originalJson) && TextUtils.equals(this.signature, other.signature);
    }

    @Override
    public int hashCode() {
        return this.originalJson.hashCode();
    }

    @Override
    public String toString() {
        String valueOf = String.valueOf(this.originalJson);
        // Both branches produce the same prefix; empty JSON text yields just "Purchase. Json: ".
        return valueOf.length() != 0 ? "Purchase. Json: ".concat(valueOf) : new String("Purchase. Json: ");
    }

    /**
     * Throws JSONException for text that is not a JSON object, so no Purchase is created from bad
     * input.
     */
    public Purchase(String str, String str2) throws JSONException {
        this.originalJson = str;
        this.signature = str2;
        this.jsonObject = new JSONObject(this.originalJson);
    }

    public static class PurchasesResult {
        public final List<Purchase> purchases;

        /**
         * The BillingResult argument is not kept; only the list is stored.
         */
        public PurchasesResult(BillingResult billingResult, List<Purchase> list) {
            this.purchases = list;
        }
    }
}
