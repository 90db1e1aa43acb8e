// Stand-in for a Play Billing internal (com.google.android.gms.internal.play_billing.zzb, its logging and result helpers) that merged app code calls.
package com.google.android.gms.internal.play_billing;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;

public final class zzb {
    private zzb() {}

    /** The billing result an activity's result Intent carries (RESPONSE_CODE, DEBUG_MESSAGE); ERROR when there is none. */
    public static BillingResult zze(Intent intent, String tag) {
        if (intent == null) {
            zzk(tag, "Got null intent!");
            return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR)
                    .setDebugMessage("An internal error occurred.").build();
        }
        Bundle extras = intent.getExtras();
        int code = extras == null ? BillingClient.BillingResponseCode.ERROR
                : extras.getInt("RESPONSE_CODE", BillingClient.BillingResponseCode.ERROR);
        String message = extras == null ? "" : String.valueOf(extras.getString("DEBUG_MESSAGE", ""));
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    public static void zzj(String tag, String message) {
        Log.v(tag, message);
    }

    public static void zzk(String tag, String message) {
        Log.w(tag, message);
    }

    public static void zzl(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }
}
