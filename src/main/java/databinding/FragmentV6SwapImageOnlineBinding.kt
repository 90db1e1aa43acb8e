/*
 * View binding of the online image-swap page (layout fragment_v6_swap_image_online), built by
 * V6SwapImageOnlineFragment.onCreateView: the ad and credits options, the swap button with the
 * queue estimate beside it, the status text, the downloaded result and the job list.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import com.zalnotor.dfstudio.R

/**
 * Holds the page's views as final fields; the only builder shown is inflate, which fails if any of
 * the seven ids is missing, so a built binding never has an absent view.
 */
class FragmentV6SwapImageOnlineBinding(
    @JvmField val root: LinearLayout,
    @JvmField val adOptionRadio: RadioButton,
    @JvmField val creditsOptionRadio: RadioButton,
    @JvmField val downloadButton: Button,
    @JvmField val queueTimeText: TextView,
    @JvmField val messageText: TextView,
    @JvmField val resultImage: ImageView,
    @JvmField val jobsRecyclerView: RecyclerView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentV6SwapImageOnlineBinding {
            // Always inflated unattached, so inflate returns the page's own root rather than the
            // parent, which the LinearLayout cast below needs; the parent is still used for the
            // root's layout params.
            val view = inflater.inflate(R.layout.fragment_v6_swap_image_online, parent, false)
            // Attaching is done by hand instead; a null parent with attachToParent true attaches
            // nothing and raises no error.
            if (attachToParent) parent?.addView(view)
            fun <T : View> find(id: Int): T = ViewBindings.findChildViewById<T>(view, id)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
            // Arguments are matched to constructor parameters by position; adOptionRadio and
            // creditsOptionRadio are both RadioButtons, so swapping them still compiles but wires
            // each option to the other's field.
            return FragmentV6SwapImageOnlineBinding(
                view as LinearLayout,
                find(R.id.swap_image_online_ad_option),
                find(R.id.swap_image_online_credits_option),
                find(R.id.swap_image_online_send),
                find(R.id.swap_image_online_queue_time),
                find(R.id.swap_image_online_status),
                find(R.id.swap_image_online_result),
                find(R.id.swap_image_online_jobs)
            )
        }
    }
}
