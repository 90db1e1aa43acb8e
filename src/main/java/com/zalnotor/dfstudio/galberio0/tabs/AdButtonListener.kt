/*
 * Ad event callback whose type decides how view and owner are cast. Type 0 uses owner as Renrara
 * and view as a nullable Button, so a null button skips the label update. Any other type forwards
 * the event to owner as a MediationInterstitialListener, with view passed as an AbstractAdViewAdapter; a wrong pairing of
 * type and arguments throws ClassCastException.
 */
package com.zalnotor.dfstudio.galberio0.tabs

import android.widget.Button
import com.zalnotor.dfstudio.R
import com.google.ads.mediation.AbstractAdViewAdapter
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.mediation.MediationInterstitialListener

// type 0 updates the rewarded-ad button; other types forward to the mediation listener
class AdButtonListener(
    private val type: Int,
    private val view: Any?,
    private val owner: Any
) : FullScreenContentCallback() {

    /**
     * For type 0, a dismissed ad enables the button with the Watch Ad label; for other types it
     * calls onAdClosed on the mediation listener.
     */
    override fun onAdDismissedFullScreenContent() {
        when (type) {
            0 -> {
                val renrara = owner as Renrara
                val button = view as Button?
                if (button != null) {
                    try {
                        // If getString throws, the literal label is used instead.
                        button.text = renrara.getString(R.string.watchads)
                    } catch (e: Exception) {
                        button.text = "Watch Ad"
                    }
                    button.isEnabled = true
                }
            }
            else -> {
                val mediationListener = owner as MediationInterstitialListener
                val adView = view as AbstractAdViewAdapter
                mediationListener.onAdClosed(adView)
            }
        }
    }

    /**
     * A shown ad mirrors a dismissed one: type 0 disables the button with the No Ads label, and
     * other types call onAdOpened.
     */
    override fun onAdShowedFullScreenContent() {
        when (type) {
            0 -> {
                val renrara = owner as Renrara
                val button = view as Button?
                if (button != null) {
                    try {
                        // Uses the same fallback to a literal label as the dismissed case.
                        button.text = renrara.getString(R.string.noads)
                    } catch (e: Exception) {
                        button.text = "No Ads"
                    }
                    button.isEnabled = false
                }
            }
            else -> {
                val mediationListener = owner as MediationInterstitialListener
                val adView = view as AbstractAdViewAdapter
                mediationListener.onAdOpened(adView)
            }
        }
    }
}
