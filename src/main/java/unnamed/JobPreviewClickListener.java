/*
 * Handles clicks on a job row of JobItemFirestoreAdapter, with host as the adapter. For kind 0,
 * job is a JobItemFireStore and item is the row's view holder. Unless m.m.c.g.a holds for the
 * upload type and one of singleVideo, singleVideoSmall or singleVideoLarge, it opens
 * JobSingleImagePreviewPopUp with the job's details in a Bundle; otherwise it calls
 * JobItemFirestoreAdapter.downloadJob. Kind 1 calls downloadJob straight away.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.download.JobItemFireStore;
import app.download.JobItemFirestoreAdapter;

import com.zalnotor.dfstudio.galberio0.jobs.JobSingleImagePreviewPopUp;

public final class JobPreviewClickListener implements View.OnClickListener {
    public final int kind;
    public final Object host;
    public final Object job;
    public final Object item;

    public JobPreviewClickListener(int kind, Object host, Object job, Object item) {
        this.kind = kind;
        this.host = host;
        this.job = job;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                if (!m.m.c.g.a(((JobItemFireStore)job).uploadType, "singleVideo") && !m.m.c.g.a(((JobItemFireStore)job).uploadType, "singleVideoSmall") && !m.m.c.g.a(((JobItemFireStore)job).uploadType, "singleVideoLarge")) {
                    Intent intent = new Intent(((JobItemFirestoreAdapter)host).context, JobSingleImagePreviewPopUp.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("jobId", ((JobItemFireStore)job).jobId);
                    bundle.putString("uploadType", ((JobItemFireStore)job).uploadType);
                    bundle.putInt("multipleImageCount", ((JobItemFireStore)job).multipleImageCount);
                    // Only the first branch whose m.m.c.g.a test holds adds a path extra, under a
                    // key that differs by branch; an upload type matching none of them adds no
                    // path.
                    if (m.m.c.g.a(((JobItemFireStore)job).uploadType, "multipleImage")) {
                        bundle.putStringArrayList("sourceMultipleImageUserDevicePath", ((JobItemFireStore)job).sourceMultipleImageUserDevicePath);
                    } else if (m.m.c.g.a(((JobItemFireStore)job).uploadType, "singleImage")) {
                        bundle.putString("sourceImageUserDevicePath", ((JobItemFireStore)job).sourceImageUserDevicePath);
                    } else if (m.m.c.g.a(((JobItemFireStore)job).uploadType, "singleVideo") || m.m.c.g.a(((JobItemFireStore)job).uploadType, "singleVideoSmall") || m.m.c.g.a(((JobItemFireStore)job).uploadType, "singleVideoLarge")) {
                        bundle.putString("sourceVideoUserDevicePath", ((JobItemFireStore)job).sourceVideoUserDevicePath);
                    }

                    intent.putExtras(bundle);
                    ((JobItemFirestoreAdapter)host).context.startActivity(intent);
                    return;
                }

                JobItemFirestoreAdapter.downloadJob((JobItemFirestoreAdapter)host, (JobItemFirestoreAdapter.JobItemViewHolder)item, (JobItemFireStore)job);
                return;
            case 1:
                // Kind 1 stores its arguments the other way round, with job holding the view
                // holder and item the JobItemFireStore, so they are passed crosswise to keep
                // downloadJob's argument order.
                JobItemFirestoreAdapter.downloadJob((JobItemFirestoreAdapter)host, (JobItemFirestoreAdapter.JobItemViewHolder)job, (JobItemFireStore)item);
                return;
            default:
                // Any other kind throws NullPointerException through throw null.
                throw null;
        }
    }
}
