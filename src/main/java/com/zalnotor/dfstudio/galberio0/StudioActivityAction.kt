/*
 * Runs one of four activity callbacks, fixed by branch. They show the promo views when a stored
 * versionCode is above 68, return a launchVersion result and finish, hide Renrara tab panels one
 * per call or otherwise move the task to the background, and show or hide the banner ad depending
 * on whether a query came back empty.
 */
package com.zalnotor.dfstudio.galberio0

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.activity.OnBackPressedCallback
import app.auth.ClickHandler
import com.zalnotor.dfstudio.galberio0.tabs.Renrara
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot

/**
 * Lambda action for StudioMasterActivity callbacks.
 */
class StudioActivityAction(
    private val activity: StudioMasterActivity,
    private val branch: Int,
) : Function1<Any?, Unit> {

    override fun invoke(p1: Any?) {
        when (branch) {
            0 -> {
                val documentSnapshot = p1 as DocumentSnapshot
                // toInt throws a NumberFormatException for a versionCode that is not numeric.
                // Example: 69 shows the promo layout, the card and the button listener, while 68
                // leaves them as they are.
                if (documentSnapshot.get("versionCode").toString().toInt() > 68) {
                    val binding = activity.binding
                    binding.container.visibility = View.VISIBLE
                    binding.cardView.visibility = View.VISIBLE
                    val clickHandler = ClickHandler(activity, 4)
                    binding.button.setOnClickListener(clickHandler)
                }
            }

            1 -> {
                val bool = p1 as Boolean?
                val newArgs = Intent().apply { putExtra("launchVersion", 2) }
                // Gives the same result as LaunchResultClickListener, launchVersion 2 with
                // RESULT_OK, and sets it before finish so that the caller receives it.
                activity.setResult(Activity.RESULT_OK, newArgs)
                activity.finish()
            }

            2 -> {
                val adCallback = p1 as OnBackPressedCallback
                // Any failure while reading pages[0], or a first page that is not Renrara, gives
                // null, and the task is then moved to the background.
                val renrara: Renrara? = try {
                    val firstTab = activity.adapter.pages[0]
                    firstTab as? Renrara
                } catch (_: Exception) {
                    null
                }
                if (renrara != null && renrara.view != null) {
                    // Each panel is read inside its own try, so a lookup that fails leaves only
                    // that panel null and the others are still checked.
                    var child0: View? = null
                    try {
                        child0 = renrara.binding.firstPanel
                    } catch (_: Exception) {
                    }
                    var child1: View? = null
                    try {
                        child1 = renrara.binding.secondPanel
                    } catch (_: Exception) {
                    }
                    var child2: View? = null
                    try {
                        child2 = renrara.binding.thirdPanel
                    } catch (_: Exception) {
                    }
                    var child3: View? = null
                    try {
                        child3 = renrara.binding.fourthPanel
                    } catch (_: Exception) {
                    }
                    var child4: View? = null
                    try {
                        child4 = renrara.binding.fallbackPanel
                    } catch (_: Exception) {
                    }
                    try {
                        // Only the first visible panel, taken in the order first, second, third,
                        // fourth, fallback, is made invisible on each call. Example: if the first
                        // panel is already invisible and the second is visible, the second is
                        // hidden and the task stays. With no panel visible, the task moves to the
                        // back.
                        when {
                            (child0 != null) && (child0.visibility == View.VISIBLE) -> {
                                child0.visibility = View.INVISIBLE
                            }

                            (child1 != null) && (child1.visibility == View.VISIBLE) -> {
                                child1.visibility = View.INVISIBLE
                            }

                            (child2 != null) && (child2.visibility == View.VISIBLE) -> {
                                child2.visibility = View.INVISIBLE
                            }

                            (child3 != null) && (child3.visibility == View.VISIBLE) -> {
                                child3.visibility = View.INVISIBLE
                            }

                            (child4 != null) && (child4.visibility == View.VISIBLE) -> {
                                child4.visibility = View.INVISIBLE
                            }

                            else -> activity.moveTaskToBack(true)
                        }
                    } catch (_: Exception) {
                        activity.moveTaskToBack(true)
                    }
                } else {
                    activity.moveTaskToBack(true)
                }
            }

            else -> {
                val querySnapshot = p1 as QuerySnapshot
                val binding = activity.binding
                val bannerView = binding.adView as AdView
                // An empty result loads the banner with a new request.
                // If the result holds any document, the banner is hidden with GONE so it takes up
                // no space.
                if (querySnapshot.isEmpty()) {
                    val adRequest = AdRequest.Builder().build()
                    bannerView.loadAd(adRequest)
                } else {
                    bannerView.visibility = View.GONE
                }
            }
        }
    }
}
