/*
 * Opens the single-image preview screen for one job row when the row is clicked. The Intent extras
 * always carry the job id, upload type and multiple-image count. The device path extra depends on
 * the upload type: a list for "multipleImage", one path for "singleImage", and a video path for
 * the three video types. Any other type gets no path extra.
 */
package app.download;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zalnotor.dfstudio.galberio0.jobs.JobSingleImagePreviewPopUp;

import java.util.Objects;

public final class PreviewClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View it) {
        Intent intent = new Intent(owner.context, JobSingleImagePreviewPopUp.class);
        Bundle bundle = new Bundle();
        bundle.putString("jobId", jobItem.jobId);
        bundle.putString("uploadType", jobItem.uploadType);
        bundle.putInt("multipleImageCount", jobItem.multipleImageCount);

        // Objects.equals lets a null uploadType fall through every branch without throwing, so
        // only the three common extras are sent.
        if (Objects.equals(jobItem.uploadType, "multipleImage")) {
            bundle.putStringArrayList("sourceMultipleImageUserDevicePath", jobItem.sourceMultipleImageUserDevicePath);
        }
        else if (Objects.equals(jobItem.uploadType, "singleImage")) {
            bundle.putString("sourceImageUserDevicePath", jobItem.sourceImageUserDevicePath);
        }
        else if (Objects.equals(jobItem.uploadType, "singleVideo") ||
                Objects.equals(jobItem.uploadType, "singleVideoSmall") ||
                Objects.equals(jobItem.uploadType, "singleVideoLarge") ) {
            bundle.putString("sourceVideoUserDevicePath", jobItem.sourceVideoUserDevicePath);
        }

        intent.putExtras(bundle);
        owner.context.startActivity(intent);
    }

    public final JobItemFirestoreAdapter owner;
    public final JobItemFireStore jobItem;

    public PreviewClickListener(JobItemFirestoreAdapter owner, JobItemFireStore jobItem) {
        this.owner = owner;
        this.jobItem = jobItem;
    }


}
