/*
 * Opens JobSingleImagePreviewPopUp for every upload type, video ones included, with the same
 * extras as the non-video path of UploadTypeClickListener.
 */
package com.zalnotor.dfstudio.galberio0.jobs

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.google.firebase.firestore.DocumentSnapshot

class PreviewLauncherClickListener(
    val owner: JobAdapter,
    val curItem: DocumentSnapshot,
    val uploadType: String,
    val multipleImageCount: Int,
    val sourceMultipleImageUserDevicePath: ArrayList<String>,
    val sourceImageUserDevicePath: String,
    val sourceVideoUserDevicePath: String
) : View.OnClickListener {

    override fun onClick(preview: View) {
        val context = owner.context
        val mIntent = Intent(context, JobSingleImagePreviewPopUp::class.java)

        val bundle = Bundle()
        bundle.putString("jobId", curItem.id)
        bundle.putString("uploadType", uploadType)
        bundle.putInt("multipleImageCount", multipleImageCount)

        // Each video type sends sourceVideoUserDevicePath, multipleImage sends the path list and
        // singleImage the single path; any other type adds no path extra.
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
