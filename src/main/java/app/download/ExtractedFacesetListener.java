/*
 * Reloads the faceset document after the extracted-image list has been written back. The snapshot
 * is mapped to FacesetJobItem and stored on the job, its name is copied to job.facesetName, and
 * the job is marked loaded.
 */
package app.download;

import com.zalnotor.dfstudio.galberio0.jobs.FacesetJob;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.Objects;

public final class ExtractedFacesetListener extends Object implements OnSuccessListener {
    public final ImageDeleteListener outer;

    @Override
    public void onSuccess(Object result) {
        DocumentSnapshot documentSnapshot = (DocumentSnapshot)result;
        FacesetJob job = this.outer.job;
        Object facesetJobItem = documentSnapshot.toObject(FacesetJobItem.class);
        // A snapshot that cannot be mapped throws here, and the job stays marked unloaded.
        Objects.requireNonNull(facesetJobItem);
        FacesetJobItem jobItem = (FacesetJobItem)facesetJobItem;
        job.setJobItem(jobItem);
        this.outer.job.facesetName = this.outer.job.jobItem.facesetName;
        FacesetJob.setFacesetLoaded(this.outer.job, true);
    }

    public ExtractedFacesetListener(ImageDeleteListener outer) {
        super();
        this.outer = outer;
    }
}
