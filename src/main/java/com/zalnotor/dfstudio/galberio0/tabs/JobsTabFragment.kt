/*
 * Shows the signed-in user's jobs in a RecyclerView with pull-to-refresh, and lets a job be
 * downloaded into a document the user picks. onCreateView builds the binding, and onViewCreated
 * attaches JobAdapter over the shared jobs list and runs the first refresh. refreshJobs starts the
 * query, and ImageLoadOrJobsRefreshListener loads its result into that list. The download flag,
 * refresh flag, selected position and path are public so the callbacks and the listener can read
 * and set them.
 */
package com.zalnotor.dfstudio.galberio0.tabs

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.galberio.JobsBinding
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.Filter
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.jobs.JobAdapter
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.core.FieldFilter

class JobsTabFragment: Fragment() {
    lateinit var binding: JobsBinding

    /**
     * Once true, refreshJobs does nothing. JobsTabCallbacks sets it when a download begins.
     */
    var downloadStarted = false

    val logTag: String = "TabNavigationJobs"

    /**
     * The refresh listener sets this while it refills jobs, so a result that arrives meanwhile is
     * ignored.
     */
    var isRefreshing = false

    var selectedPosition: Int? = null

    var downloadPath: String? = null

    val firestore = FirebaseFirestore.getInstance()

    /**
     * Registration happens in a field initializer, while the fragment is being constructed and
     * before it can start.
     */
    val imagePicker: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        JobsTabCallbacks(this)
    )

    /**
     * The same instance is given to JobAdapter and refilled in place by the listener, so it must
     * not be replaced.
     */
    val jobs: ArrayList<DocumentSnapshot> = arrayListOf()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) : View {
        val viewRoot = inflater.inflate(
            R.layout.fragment_jobs,
            container, false
        )

        // i is updated before each lookup, so the error below reports the resource name for the
        // first view that was not found.
        var i = 2131296957
        if (viewRoot.findViewById<ImageView>(R.id.adIV) != null) {
            val constraintLayout = viewRoot as ConstraintLayout
            i = 2131297174
            val recyclerView = viewRoot.findViewById<RecyclerView>(R.id.recycler_jobs)
            if (recyclerView != null) {
                i = 2131297317
                val swipeRefreshLayout = viewRoot.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
                if (swipeRefreshLayout != null) {
                    binding = JobsBinding(
                        constraintLayout,
                        recyclerView,
                        swipeRefreshLayout,
                        6
                    )
                    return constraintLayout
                }
            }
        }
        val missingId = viewRoot.getResources().getResourceName(i)
        throw NullPointerException("Missing required view with ID: ".plus(missingId))
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)

        // The adapter is attached before refreshJobs, so the listener's notify calls reach it.
        binding.recyclerJobs.adapter = JobAdapter(this, v.context, jobs)
        binding.recyclerJobs.layoutManager = LinearLayoutManager(
            v.context,
            RecyclerView.VERTICAL, false
        )
        binding.recyclerJobs.setHasFixedSize(true)

        refreshJobs()

        binding.swipeRefresh.setOnRefreshListener(JobsTabCallbacks(this))
    }

    fun refreshJobs() {
        // No refresh while a download is running
        if(downloadStarted) {
            return
        }
        val user = FirebaseAuth.getInstance().currentUser

        // With no signed-in user no query is made and the list stays as it is.
        if (user != null) {
            // The user's ten newest jobs
            val jobsReference = firestore
                .collection("/users/" + user.uid + "/jobs/")
                .where(
                    Filter.UnaryFilter(
                    FieldPath.of("createdTime"),
                    FieldFilter.Operator.GREATER_THAN, 0
                ))
                .orderBy("createdTime", Query.Direction.DESCENDING)
                .limit(10.toLong())
                .get()
            // The GREATER_THAN 0 filter on createdTime leaves out jobs whose createdTime is 0 or
            // lower. The result goes to the listener with kind 1, which runs its refill branch.
            jobsReference.addOnCompleteListener(ImageLoadOrJobsRefreshListener( this, 1 ))
        }
    }
}
