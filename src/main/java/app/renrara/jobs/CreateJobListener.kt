/*
 * Reacts to a finished query of the user's active jobs by either refreshing the active job view or
 * opening the unlock overlay for a new job, laid out for its type. The types "multipleImage" and
 * "singleVideoSmall" get a two-button layout offering credits or a rewarded ad. Every other type
 * gets a credits-only layout with the ad button gone. Both layouts open with the credits button
 * disabled and attach an UnlockClickListener, a CreditsLoadListener and a CreditsErrorListener
 * that share one kind: 1 for the two-button layout, 0 otherwise.
 */
package app.renrara.jobs

import android.os.RemoteException
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import c.c.b.c.a.o_2
import c.c.b.c.h.a.a90
import c.c.b.c.h.a.wr
import c.c.b.c.m.e
import c.c.b.c.m.j0
import c.c.b.c.m.j_2
import c.c.b.c.m.l_2
import c.c.d.y.k_2
import c.c.d.y.y
import com.zalnotor.dfstudio.R

/**
 * jobType picks the layout, credits is the price shown and stored on the fragment, description
 * fills the overlay text, and title is passed on when the job is created; the helper listeners
 * read fragment, title and jobType back from this object.
 */
class CreateJobListener(
val fragment:RenraraFragment,
val jobType:String,
val credits:Int,
val description:String,
val title:String) : e<y> {
    /**
     * Called with the user's active jobs. With ten or more active jobs the active job view is refreshed,
     * otherwise the unlock overlay for the new job is shown.
     */
    override fun a(query: j_2<y>) {
        // When query.r() is false nothing happens at all: no refresh and no overlay.
        if(query.r()){
            val numberOfActiveJobs = query.n().d().size
            // For example 9 active jobs still reach the overlay, while 10 refresh the view
            // instead.
            if(numberOfActiveJobs>=10){
                fragment.refreshActiveJob()
            }else{
                // Any other string, including an unknown type, falls to the credits-only branch
                // below.
                if(jobType=="multipleImage" || jobType=="singleVideoSmall"){
                    val params = fragment.requireView().findViewById<Button>(R.id.buttonUnlockWithCredits).layoutParams as ConstraintLayout.LayoutParams
                    // applyDimension turns dp into pixels for the screen density; 16dp at density
                    // 2.0 gives 32 px, and toInt drops any fraction.
                    params.setMarginStart(
                        TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            16F,
                            fragment.context!!.resources.displayMetrics
                        ).toInt())
                    // The wide 132dp end margin is used only in this layout, where the ad button
                    // is made visible; the credits-only layout uses 16dp on both ends.
                    params.setMarginEnd(
                        TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            132F,
                            fragment.context!!.resources.displayMetrics
                        ).toInt())
                    // Assigning the params back is what applies the changed margins; editing the
                    // fields alone does not request a new layout.
                    fragment.requireView().findViewById<Button>(R.id.buttonUnlockWithCredits).
                    layoutParams = params
                    fragment.requireView().findViewById<Button>(R.id.buttonUnlockWithRewardedAds).visibility = View.VISIBLE
                    // Without studioMasterActivity the ad button stays visible but disabled with
                    // the text No Ads, while the credits part below still runs.
                    if(fragment.studioMasterActivity!=null){
                            // The loading label is set only while an ad is loading or the fragment
                            // is refreshing; otherwise the label is left unchanged here.
                            if(fragment.studioMasterActivity!!.rewardedAdLoading || fragment.isRefreshing){
                                try{
                                    fragment.requireView().findViewById<Button>(R.id.buttonUnlockWithRewardedAds).setText(fragment.getString(R.string.store_button_text_loading_ad))
                                }
                                catch(e:Exception){
                                    // getString throws when the fragment is not attached, so a
                                    // fixed English label is used instead.
                                    fragment.requireView().findViewById<Button>(R.id.buttonUnlockWithRewardedAds).setText("Loading Ads...")
                                }
                            }
                            // rewardedAd is read at click time, so an ad stored after the overlay
                            // opens is still used.
                            fragment.requireView().findViewById<Button>(R.id.buttonUnlockWithRewardedAds).setOnClickListener(object:
                                View.OnClickListener {
                                override fun onClick(clickedView: View) {
                                    if(RenraraFragment.getStudioActivity(fragment).rewardedAd!=null){
                                            RenraraFragment.getStudioActivity(fragment).rewardedAd?.also{ rewardedAd ->
                                            val activity = fragment.requireActivity()
                                            // Only runs once a reward is reported: the job is
                                            // created with an empty first argument and true, then
                                            // the overlay is hidden.
                                            val rewardListener = object: o_2 {
                                                override fun a(rewardItem: c.c.b.c.a.f0.a) {
                                                    // Reward earned: create the job
                                                    fragment.createJob("",true,this@CreateJobListener.title,this@CreateJobListener.jobType)
                                                    fragment.requireView().findViewById<ConstraintLayout>(R.id.overlayLayoutUnlock).visibility = View.INVISIBLE

                                                    // Clearing rewardedAd sends the next click to the
                                                    // no-ad branch until a new ad is stored.
                                                    RenraraFragment.getStudioActivity(fragment).rewardedAd = null
                                                    fragment.refreshUnlockState()
                                                    }
                                                }
                                            // Shows the rewarded ad with the reward listener attached
                                            val adImpl = rewardedAd as a90
                                            val callbacks = adImpl.c_4
                                            callbacks.r = rewardListener
                                            try {
                                                val remoteAd = adImpl.a
                                                // With adImpl.a null nothing is passed on, so the
                                                // click shows nothing and rewardedAd stays set.
                                                if (remoteAd != null) {
                                                    remoteAd.w1(callbacks)
                                                    adImpl.a.N(c.c.b.c.f.b(activity))
                                                }
                                            } catch (e: RemoteException) {
                                                // A RemoteException goes to wr.Y5 only; rewardedAd
                                                // is kept and no toast is shown.
                                                wr.Y5("#007 Could not call remote method.", e)
                                            }
                                            }
                                    }else{
                                        if(RenraraFragment.getStudioActivity(fragment).rewardedAd==null){
                                            fragment.refreshUnlockState()
                                        }
                                        Toast.makeText(fragment.context, "Ad not ready", Toast.LENGTH_LONG).show()
                                        
                                    }
                                }

                            })
                        // refreshUnlockState runs here only when no ad load is in progress; while
                        // loading, the label set above is not touched by this code.
                        if(RenraraFragment.getStudioActivity(fragment).rewardedAdLoading==false){
                            fragment.refreshUnlockState()
                        }
                        }else{
                            fragment.requireView().findViewById<Button>(R.id.buttonUnlockWithRewardedAds).setText("No Ads")
                            fragment.requireView().findViewById<Button>(R.id.buttonUnlockWithRewardedAds).setEnabled(false)
                        }

                            // The price lives on the fragment, since UnlockClickListener forwards
                            // only title and jobType to unlockWithCredits.
                            fragment.requiredCredits = credits
                            // Labels use the raw number: credits 50 gives "50 Credits" here and
                            // "Purchase with 50 Credits or watch an Ad" below.
                            fragment.requireView().findViewById<Button>(R.id.buttonUnlockWithCredits).setText(
                                "$credits Credits"
                            )
                            fragment.requireView().findViewById<TextView>(R.id.textViewUnlockDescription).setText(
                                description
                            )
                            fragment.requireView().findViewById<TextView>(R.id.textViewUnlockCost).setText(
                                "Purchase with $credits Credits or watch an Ad"
                            )
                            // Each open shows the overlay and hides the not-enough-credits text,
                            // resetting whatever an earlier open left.
                            fragment.requireView().findViewById<ConstraintLayout>(R.id.overlayLayoutUnlock).visibility =
                                View.VISIBLE
                            fragment.requireView().findViewById<TextView>(R.id.textViewNotEnoughCredits).visibility =
                                View.INVISIBLE
                            // The button opens disabled, so its click listener fires only once
                            // something enables it, which neither credits listener does.
                            fragment.requireView().findViewById<Button>(R.id.buttonUnlockWithCredits).isEnabled = false
                            fragment.requireView().findViewById<Button>(R.id.buttonUnlockWithCredits).setOnClickListener(
                                UnlockClickListener(1,this))

                            // The cast must hold or a ClassCastException is thrown; the two
                            // listeners leave the count label showing either the balance or
                            // Credits: Error.
                            val userTask = fragment.userDocument.d() as j0<k_2>
                            userTask.i(l_2.a,
                                CreditsLoadListener(1,this)
                            )
                            userTask.g(l_2.a,
                                CreditsErrorListener(1,this)
                            )

                    }else{
                        // Credits-only layout: 16dp on both ends, matching the ad button being set
                        // to GONE below.
                        val params = fragment.requireView().findViewById<Button>(R.id.buttonUnlockWithCredits).layoutParams as ConstraintLayout.LayoutParams
                        params.setMarginStart(
                            TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                16F,
                                fragment.context!!.resources.displayMetrics
                            ).toInt())
                        params.setMarginEnd(
                            TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                16F,
                                fragment.context!!.resources.displayMetrics
                            ).toInt())
                        fragment.requireView().findViewById<Button>(R.id.buttonUnlockWithCredits).
                        layoutParams = params


                        // NoOpClickListener replaces any ad handler left from an earlier
                        // two-button open before the button is hidden.
                        fragment.requireView().findViewById<Button>(R.id.buttonUnlockWithRewardedAds).setOnClickListener(
                            NoOpClickListener)
                        fragment.requireView().findViewById<Button>(R.id.buttonUnlockWithRewardedAds).visibility=View.GONE
                        fragment.requiredCredits = credits
                        // Here credits 50 gives the label Purchase and the cost text "Cost: 50
                        // Credits".
                        fragment.requireView().findViewById<Button>(R.id.buttonUnlockWithCredits).setText(
                            "Purchase"
                        )
                        fragment.requireView().findViewById<TextView>(R.id.textViewUnlockDescription).setText(
                            description
                        )
                        fragment.requireView().findViewById<TextView>(R.id.textViewUnlockCost).setText(
                            "Cost: $credits Credits"
                        )
                        fragment.requireView().findViewById<ConstraintLayout>(R.id.overlayLayoutUnlock).visibility =
                            View.VISIBLE
                        fragment.requireView().findViewById<TextView>(R.id.textViewNotEnoughCredits).visibility =
                            View.INVISIBLE
                        fragment.requireView().findViewById<Button>(R.id.buttonUnlockWithCredits).isEnabled = false
                        fragment.requireView().findViewById<Button>(R.id.buttonUnlockWithCredits).setOnClickListener(
                            UnlockClickListener(0,this))

                        val userTask = fragment.userDocument.d() as j0<k_2>
                        userTask.i(l_2.a,
                            CreditsLoadListener(0,this)
                        )
                        userTask.g(l_2.a,
                            CreditsErrorListener(0,this)
                        )
                    }
            }
        }
    }
}
