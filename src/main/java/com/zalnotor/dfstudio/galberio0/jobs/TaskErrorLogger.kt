/*
 * Completion listener for Play services tasks; for either type code it only reads the exception
 * message of a failed task and ignores successful ones.
 */
package com.zalnotor.dfstudio.galberio0.jobs

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class TaskErrorLogger<T>(val type: Int) : OnCompleteListener<T> {
    override fun onComplete(task: Task<T>) {
        when (type) {
            0 -> {
                if (!task.isSuccessful) {
                    task.exception?.message
                }
            }
            else -> {
                if (!task.isSuccessful) {
                    task.exception?.message
                }
            }
        }
    }
}
