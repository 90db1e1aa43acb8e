/*
 * Handles clicks on the Renrara screen, and the fixed paramId given to each instance picks the
 * action. Codes 3 to 6 call loadFinishedJobs, each with a different size value from parent plus a
 * confirmation prompt and a job mode.
 */
package com.zalnotor.dfstudio.galberio0.tabs

import android.view.View
import com.zalnotor.dfstudio.utils.JobHandler

class ActionClickListener(
    private val parent: Renrara,
    private val paramId: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Code 8 and any unknown code both go to refreshActiveJobs, so an unlisted id still does
        // something on click.
        when (paramId) {
            1 -> {
                parent.loadJobs()
            }
            2 -> {
                parent.loadFacesets(true)
            }
            3 -> {
                parent.loadFinishedJobs(
                    parent.initialPageSize, "Create Galberio Images(Up to 10)?",
                    "multipleImage"
                )
            }
            4 -> {
                parent.loadFinishedJobs(
                    parent.loadMoreThreshold, "Create 10 Second Video (Small Video)?",
                    "singleVideoSmall"
                )
            }
            5 -> {
                parent.loadFinishedJobs(
                    parent.maxItemsLimit, "Create 90 Second Video (Medium Video)?",
                    "singleVideo"
                )
            }
            6 -> {
                parent.loadFinishedJobs(
                    parent.refreshDelayMs, "Create 5 Minute Video (Large Video)?",
                    "singleVideoLarge"
                )
            }
            7 -> {
                // Code 7 creates an upscale job directly, with an empty first argument and the
                // multipleImage mode, without going through a prompt.
                parent.createJob("", "upscale", "multipleImage", false)
            }
            0 -> {
                // The cast throws ClassCastException unless parent.viewModel is a JobHandler, and
                // setting loadingState to true notifies its observers.
                val viewModel = parent.viewModel as JobHandler
                val value = true
                viewModel.loadingState.value = value
            }
            8 -> parent.refreshActiveJobs()
            else -> parent.refreshActiveJobs()
        }
    }
}
