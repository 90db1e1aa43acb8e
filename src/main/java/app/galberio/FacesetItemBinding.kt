package app.galberio

import android.widget.Button
import android.widget.TextView
import androidx.cardview.widget.CardView

/**
 * View binding of one Store product card (layout store_item), built by DispatchLambda 5 with
 * ViewBindings.findChildViewById: the card, its buy button, description and title.
 */
class FacesetItemBinding(
    @JvmField val root: CardView,
    @JvmField val purchaseButton: Button,
    @JvmField val descriptionText: TextView,
    @JvmField val titleText: TextView
)
