/*
 * Builds the list of source media for one job from the launching intent's extras and shows it in a
 * vertical RecyclerView through JobMediaAdapter. A multi-image upload yields one JobPreviewItem
 * per stored device path. Any other upload yields a single item from either the image or the video
 * path, and every item carries the job id and upload type.
 */
package com.zalnotor.dfstudio.galberio0.jobs

import app.faceset.JobMediaAdapter
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalnotor.dfstudio.R

public class JobSingleImagePreviewPopUp : AppCompatActivity()
{

    val logTag: String = "JobSingleImagePreviewPopUp";

    /**
     * The Storage path and list position of the item being saved, set by the row's save button
     * before it launches the document picker; ActivityResultHandler reads them.
     */
    var storageRefString: String? = null;
    var itemPosition: Int? = null;
    val resultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ActivityResultHandler(this, 1));

    public override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_single_image_preview_popup);

        // Throws if the activity was started without extras; both branches below also throw
        // without jobId, and the single-item branch throws without uploadType.
        val extras: Bundle = intent.extras!!;
        val jobId = extras.getString("jobId");
        val uploadType = extras.getString("uploadType");
        val multipleImageCount = extras.getInt("multipleImageCount");
        val sourceItems: MutableList<JobPreviewItem> = mutableListOf<JobPreviewItem>();
        if(uploadType == "multipleImage")
        {
            val sourcePaths: ArrayList<String> = extras.getStringArrayList("sourceMultipleImageUserDevicePath") as ArrayList<String>;
            // Indexes the path list by position, so a count of 3 yields items 0, 1 and 2 from
            // paths 0 to 2; a missing count reads as 0 and adds nothing, while a list shorter than
            // the count throws.
            for (i: Int in 0 until multipleImageCount)
            {
                val item: JobPreviewItem = JobPreviewItem(
                    i,
                    jobId!!,
                    uploadType,
                    sourcePaths[i]
                );
                sourceItems.add(item);
            }
        }
        else
        {
            // Any type other than singleImage, including an unknown one, reads the video path key.
            val path: String = if(uploadType == "singleImage")
                (extras.getString("sourceImageUserDevicePath")!!)
            else  (extras.getString("sourceVideoUserDevicePath")!!);
            sourceItems.add(
                JobPreviewItem(0, jobId!!, uploadType!!, path)
            );
        }
        val recyclerViewSourceMedia = findViewById<RecyclerView>(R.id.recyclerViewSourceMedia);
        recyclerViewSourceMedia.adapter = JobMediaAdapter(
            this,
            this,
            sourceItems
        );
        recyclerViewSourceMedia.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerViewSourceMedia.setHasFixedSize(true);
        recyclerViewSourceMedia.setLayoutMode(0);
    }
}
