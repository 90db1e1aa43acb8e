/*
 * Reacts to two query results on the home tab, chosen by kind. With 0 it reads four queue
 * counters, writes them into the queue texts and sets the status text from the selected job's
 * jobStatus; a queued job starts a further lookup. With any other value it rebuilds the active-job
 * container with at most one bound job. It then queries machinesCollection and hands the container
 * and a counter to TaskCompletionHandler. In kind 0 nothing is done if the task failed or the
 * fragment has no view.
 */
package com.zalnotor.dfstudio.galberio0.tabs

import android.graphics.Color
import app.faceset.TaskCompletionHandler
import app.galberio.JobItemBinding
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import com.zalnotor.dfstudio.galberio0.job_setup.JobSetupSnapshotHandler
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlin.jvm.internal.Ref

class QueueStatusListener<T>(private val home: TabNavigationHome, private val kind: Int):
    OnCompleteListener<T> {
    override fun onComplete(task: Task<T>) {

        when(kind) {
            0 -> {
                val homeFrag = home
                if (task.isSuccessful && homeFrag.view != null) {
                    val snapshot = task.result as DocumentSnapshot
                    // A missing field becomes the text "null", and a non-number fails toInt, so
                    // both cases are caught and counted as 0.
                    val queues: HashMap<String, Int> = hashMapOf(
                        Pair("smallQueue", try { snapshot.get("smallQueue").toString().toInt() } catch(e: Exception) { 0 }),
                        Pair("imageQueue", try { snapshot.get("imageQueue").toString().toInt() } catch(e: Exception) { 0 }),
                        Pair("largeQueue", try { snapshot.get("largeQueue").toString().toInt() } catch(e: Exception) { 0 }),
                        Pair("largeQueue2",try { snapshot.get("largeQueue2").toString().toInt() } catch(e: Exception) { 0 })
                    )

                    // Update the card with queue status information
                    homeFrag.binding.smallQueueText.text = queues["smallQueue"].toString()
                    homeFrag.binding.imageQueueText.text = queues["imageQueue"].toString()
                    // The two large queues are shown as one number, so 3 and 2 give "5". The map
                    // always holds both keys, so the !! here cannot throw.
                    homeFrag.binding.largeQueueText.text = ((queues["largeQueue"]!!.toInt()) + (queues["largeQueue2"]!!.toInt())).toString()
                    val selectedJob = homeFrag.viewModel.value.getSelectedJob().value as DocumentSnapshot?

                    if(selectedJob != null) {
                        // toString turns a missing status into "null", which falls to the else
                        // branch.
                        val jobStatus = selectedJob.get("jobStatus").toString()

                        when(jobStatus) {
                            "queued" -> {
                                // For a queued job the current user's document is fetched. The
                                // home tab, job and counters then go to JobSetupSnapshotHandler
                                // with kind 1.
                                homeFrag.firestore.collection("users").document(homeFrag.currentUser!!.uid).get()
                                    .addOnSuccessListener(FunctionSuccessListener(7, JobSetupSnapshotHandler(homeFrag, selectedJob, queues, 1)))
                            }
                            "started" -> {
                                homeFrag.binding.statusText.text = "Your job is now active."
                                homeFrag.binding.statusCard.setCardBackgroundColor( Color.parseColor("#23A635") )
                            }
                            else -> {
                                homeFrag.binding.statusText.text = "You are not in the queue. Submit a job to enter the queue."
                            }
                        }
                    }
                    else {
                        homeFrag.binding.statusText.text = "You are not in the queue. Submit a job to enter the queue."
                    }
                }
            }

            else -> {
                val home = home
                // Counts bound jobs: 0 when none is shown and 1 after one is bound. It goes to
                // TaskCompletionHandler together with the container.
                val imgCounter = Ref.IntRef()

                val active_jobs_list_view = home.binding.activeJobViewContainer
                val start_view_children_count = active_jobs_list_view.childCount
                val activeJobsCount = active_jobs_list_view.childCount

                // Keep only the first child of the container
                for(i in 0 until activeJobsCount) {
                    // The last child is removed count minus 1 times, so 3 children give two
                    // removals and leave one.
                    if(i< start_view_children_count - 1) {
                        active_jobs_list_view.removeViewAt(active_jobs_list_view.childCount - 1)
                    }
                }
                active_jobs_list_view.childCount
                val snapshot = if (task.isSuccessful) task.result as QuerySnapshot? else null
                var jobs = snapshot?.documents

                jobs?.size
                if (jobs != null && !jobs.isEmpty()) {

                    val gotJob = jobs[0]

                    // A null first element returns early, which also skips the machines query
                    // below.
                    if (gotJob == null) {
                        return
                    }

                    home.itemBinding = JobItemBinding.inflate(home.layoutInflater, active_jobs_list_view)

                    imgCounter.element++

                    home.loaded = true

                    home.bindJob(home.itemBinding!!, gotJob)

                    // Index 1 places the job right after the kept first child.
                    active_jobs_list_view.addView(home.itemBinding!!.root, 1)
                }
                // This query runs whether or not a job was added.
                home.machinesCollection.get()
                    .addOnCompleteListener(TaskCompletionHandler(home, imgCounter, active_jobs_list_view, 7))
            }
        }
    }
}
