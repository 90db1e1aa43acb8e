package layouts

import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * View binding of the Hub tab (layout fragment_navigation_home). TabNavigationHome.C looks each
 * view up with ViewBindings.findChildViewById and sets the fields; the other names are the roles
 * its listeners read them under. The constructor argument is the layout's binding kind, which
 * nothing reads.
 */
class FragmentV6TrainDeviceBinding(kind: Int) {
    /** activeJobViewContainer */
    lateinit var linearLayout: LinearLayout
    /** activeQueueCount */
    lateinit var textView: TextView
    /** buttonRefreshHome */
    lateinit var button: Button
    /** cardActiveQueue */
    lateinit var firstCard: CardView
    /** cardImageQueue */
    lateinit var secondCard: CardView
    /** cardLargeVideoQueue */
    lateinit var thirdCard: CardView
    /** cardSmallVideoQueue */
    lateinit var fourthCard: CardView
    /** imageQueueCount */
    lateinit var secondTextView: TextView
    /** largeVideoQueueCount */
    lateinit var thirdTextView: TextView
    /** queuePositionText */
    lateinit var fourthTextView: TextView
    /** smallVideoQueueCount */
    lateinit var fifthTextView: TextView
    /** swipeRefreshQueueInfo */
    lateinit var swipeRefreshLayout: SwipeRefreshLayout

    val activeJobViewContainer: LinearLayout get() = linearLayout
    val activeJobCount: TextView get() = textView
    val statusCard: CardView get() = firstCard
    val imageQueueText: TextView get() = secondTextView
    val largeQueueText: TextView get() = thirdTextView
    val statusText: TextView get() = fourthTextView
    val smallQueueText: TextView get() = fifthTextView
}
