package layouts

import androidx.coordinatorlayout.widget.CoordinatorLayout

/**
 * View binding of activity_main: the root and the included sign-in content (id loginContent).
 */
class ActivityMainBinding(
    @JvmField val root: CoordinatorLayout,
    @JvmField val loginContent: LayoutBinding
)
