/*
 * Once the queue-limits document has loaded, writes the image and video queue lines, each showing
 * the current count over the limit read from that document; a failed load leaves both texts
 * unchanged.
 */
package com.zalnotor.dfstudio.galberio0.tabs

import android.widget.TextView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import app.firestore.DocumentFields
import com.google.firebase.firestore.DocumentSnapshot

class QueueCountListener(
    private val imageQueueText: TextView,
    private val imageQueueCount: Int,
    private val videoQueueCount: Int,
    private val videoQueueText: TextView
) : OnCompleteListener<DocumentSnapshot> {

    override fun onComplete(queueLimitsQuery: Task<DocumentSnapshot>) {
        if (queueLimitsQuery.isSuccessful) {
            // A successful result is cast to a non-null DocumentSnapshot; anything else throws.
            val queueDocument = queueLimitsQuery.result!! as DocumentSnapshot
            val maxSmallQueue =
                DocumentFields.getInt(
                    queueDocument,
                    "smallQueue"
                )
            val maxImageQueue = DocumentFields.getInt(
                queueDocument,
                "imageQueue"
            )
            imageQueueText.text = "Up to 10 Images\nQueue: $imageQueueCount/$maxImageQueue"
            // The video line is marked full once the count reaches the limit: a count of 5 with a
            // limit of 5 shows Queue(full): 5/5, while 4 shows Queue: 4/5. The image line never
            // gets a full marker.
            if (videoQueueCount >= maxSmallQueue) {
                videoQueueText.text = "10 Second Video\nQueue(full): $videoQueueCount/$maxSmallQueue"
            } else {
                videoQueueText.text = "10 Second Video\nQueue: $videoQueueCount/$maxSmallQueue"
            }
        }
    }
}
