package app.galberio

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * View binding of the Jobs tab (layout fragment_jobs), built by JobsTabFragment.onCreateView:
 * the root, the job list and its pull-to-refresh layout. The last argument is the layout's binding
 * kind, which nothing reads.
 */
class JobsBinding(
    @JvmField val root: ConstraintLayout,
    @JvmField val recyclerJobs: RecyclerView,
    @JvmField val swipeRefresh: SwipeRefreshLayout,
    kind: Int
)
