/*
 * View binding of the online face-swap panel (V6SwapOnlineFragment): the views its onCreateView
 * looks up, held under the names the fragment reads.
 */
package app.galberio

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

class FragmentV6SwapOnlineBinding(
    val root: CardView,
    val divider: View,
    val divider2: View,
    val modelSaved: RadioButton,
    val modelStatus: RadioButton,
    val label: TextView,
    val progress: TextView,
    val errorMessage: TextView,
    val isBusy: TextView,
    val selectedFace: Button,
    val caption: TextView,
    val faceCount: RecyclerView,
    val faceCountAlias: LinearLayout,
) {
    // The names SwapOnlineClickListener and SwapOnlineObserver use: the ad option (5 seconds from
    // an ad) and the credits option, the credits line and the caption.
    val adOptionRadio get() = modelSaved
    val creditsOptionRadio get() = modelStatus
    val statusMessage get() = label
    val selectedFaceIndex get() = caption
}
