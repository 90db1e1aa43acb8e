/*
 * Plain holder of purchase-flow options; SkuDetailsCallable reads sku from it, and prorationMode
 * starts at 0.
 */
package c.b.a.a;

import java.util.ArrayList;

public class BillingFlowParams {
    public boolean personalized;
    public String accountId;
    public String sku;
    public String oldSku;
    public String profileId;
    public ArrayList<j_2> skuDetailsList;
    public boolean replaceSkus;
    public int prorationMode = 0;
}
