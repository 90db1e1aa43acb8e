// Stand-in for Google Play Billing com.android.billingclient.api.ProxyBillingActivityV2: the store's purchase screen host; with no store behind it, it closes at once.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Bundle;
import android.os.ResultReceiver;

public class ProxyBillingActivityV2 extends Activity {
    /** Where the flow's result goes (read by the merged result callback). */
    public ResultReceiver J;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
