/*
 * Click handler that starts a job for the clicked faceset through owner.createJob; every type
 * value, unlisted ones included, makes the same call with the document id, two empty strings and
 * false.
 */
package com.zalnotor.dfstudio.galberio0.tabs

import android.view.View
import com.google.firebase.firestore.DocumentSnapshot

class FacesetClickListener(
    private val owner: Renrara,
    private val document: DocumentSnapshot,
    private val type: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (type) {
            1 -> owner.createJob(document.id, "", "", false)

            2 -> owner.createJob(document.id, "", "", false)

            3 -> owner.createJob(document.id, "", "", false)

            else -> owner.createJob(document.id, "", "", false)
        }
    }
}
