package bindings

import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * View binding of the Store tab (layout jobs), built by TabNavigationStore.onCreateView with
 * ViewBindings.findChildViewById: the root, the product card container and the credit label.
 * The last argument is the layout's binding kind, which nothing reads.
 */
class JobsBinding(
    @JvmField val root: ConstraintLayout,
    @JvmField val container: LinearLayout,
    @JvmField val textCreditCount: TextView,
    kind: Int
)
