/*
 * Handles a finished task in one of two ways, chosen by kind. With 0 it shows downloaded image
 * bytes in a job item's ImageView. With any other value it refills a JobsTabFragment's job list
 * from the task result. The target is cast to JobItemBinding or JobsTabFragment to match kind, so
 * a mismatched pair throws ClassCastException. The refill branch shares the fragment's jobs list
 * and isRefreshing flag with JobAdapter and refreshJobs.
 */
package com.zalnotor.dfstudio.galberio0.tabs

import android.graphics.BitmapFactory
import android.view.View
import android.widget.Toast
import app.galberio.JobItemBinding
import com.google.firebase.firestore.QuerySnapshot
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class ImageLoadOrJobsRefreshListener<T>(private val target: Any, private val kind: Int) : OnCompleteListener<T> {
    override fun onComplete(task: Task<T>) {
        when(kind) {

            0 -> {
                target as JobItemBinding
                val imageView = target.thumbnail

                if (task.isSuccessful) {
                    val byteArray = task.result as ByteArray?
                    val bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray!!.size)
                    try {
                        imageView.setImageBitmap(bitmap)
                        imageView.alpha = 1.0F
                    } catch (e: Exception) {
                        e.message
                        imageView.visibility = View.GONE
                    }
                }
            }

            else -> {
                target as JobsTabFragment
                if (task.isSuccessful) {
                    // Skips the update when the view is gone or another refill is running;
                    // isRefreshing stays true until this refill ends.
                    if (target.view != null && !target.isRefreshing) {
                        target.isRefreshing = true
                        val jobs = target.jobs
                        jobs.clear()

                        // The full change is signalled right after clearing, so the adapter drops
                        // the old rows before notifyItemInserted announces each new one.
                        target.binding.recyclerJobs.adapter?.notifyDataSetChanged()

                        val snapshot = task.result as QuerySnapshot
                        val documents = snapshot.documents

                        for (job in documents) {
                            jobs.add(job)
                            target.binding.recyclerJobs.adapter?.notifyItemInserted(jobs.size - 1)
                        }
                        // Three results give the toast "Found 3 jobs" and one gives "Found 1 job".
                        if(documents.isEmpty()) {
                            Toast.makeText(target.context, "Jobs empty", Toast.LENGTH_SHORT).show()
                        }
                        else if (jobs.size > 1)
                            Toast.makeText(target.context, "Found ${jobs.size} jobs", Toast.LENGTH_SHORT).show()
                        else
                            Toast.makeText(target.context, "Found ${jobs.size} job", Toast.LENGTH_SHORT).show()

                        target.isRefreshing = false
                    } else {
                        target.view.toString()
                    }
                } else {
                    task.exception.toString()
                    target.isRefreshing = false
                    Toast.makeText(target.context, "Error refreshing", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
