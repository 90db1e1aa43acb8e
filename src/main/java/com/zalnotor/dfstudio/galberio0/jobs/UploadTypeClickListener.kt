/*
 * Decides what a tap on a job's upload-type control does, based only on uploadType.
 */
package com.zalnotor.dfstudio.galberio0.jobs

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.google.firebase.firestore.DocumentSnapshot

/**
 * Click listener for the upload type of a job.
 * Video uploads start the download; other uploads launch the preview popup.
 */
class UploadTypeClickListener(
    val uploadType: String,
    val owner: JobAdapter,
    val holder: JobItemViewHolder,
    val curItem: DocumentSnapshot,
    val multipleImageCount: Int,
    val sourceMultipleImageUserDevicePath: ArrayList<String>,
    val sourceImageUserDevicePath: String,
    val sourceVideoUserDevicePath: String
) : View.OnClickListener {

    override fun onClick(view: View) {
        uploadType.let {
            // The three video types go straight to the adapter's startDownload for this row, and
            // no popup opens.
            if (it == "singleVideo" || it == "singleVideoLarge" || it == "singleVideoSmall") {
                owner.startDownload(holder, curItem)
            } else {
                val context = owner.context
                val mIntent = Intent(context, JobSingleImagePreviewPopUp::class.java)

                val bundle = Bundle()
                // The popup always receives jobId from curItem.d(), the upload type and the image
                // count, plus only the path extra that matches the type; an unknown type sends
                // just those three.
                bundle.putString("jobId", curItem.id)
                bundle.putString("uploadType", uploadType)
                bundle.putInt("multipleImageCount", multipleImageCount)

                // These keys match the ones PreviewLauncherClickListener sends, so the popup reads
                // both the same way.
                when (uploadType) {
                    "multipleImage" -> bundle.putStringArrayList("sourceMultipleImageUserDevicePath", sourceMultipleImageUserDevicePath)
                    "singleImage" -> bundle.putString("sourceImageUserDevicePath", sourceImageUserDevicePath)
                    "singleVideo" -> bundle.putString("sourceVideoUserDevicePath", sourceVideoUserDevicePath)
                    "singleVideoLarge" -> bundle.putString("sourceVideoUserDevicePath", sourceVideoUserDevicePath)
                    "singleVideoSmall" -> bundle.putString("sourceVideoUserDevicePath", sourceVideoUserDevicePath)
                }
                mIntent.putExtras(bundle)
                context.startActivity(mIntent)
            }
        }
    }
}
