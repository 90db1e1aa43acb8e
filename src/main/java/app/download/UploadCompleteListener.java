/*
 * Runs when a batch upload of source images succeeds for a FacesetJob. It reports how many images
 * were uploaded and sets the submit button from the image counts and the job's isBusy flag. It
 * then resets the upload state (count, progress, source list, overlay and file name) for the next
 * batch.
 */
package app.download;

import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.login.IdRegistry;

import com.zalnotor.dfstudio.galberio0.jobs.FacesetJob;

public final class UploadCompleteListener<TResult> implements c.c.b.c.m.g {
    public final FacesetJob facesetJob;

    public UploadCompleteListener(FacesetJob facesetJob) {
        this.facesetJob = facesetJob;
    }

    @Override
    public void a(Object result) {
        Button button = (Button) this.facesetJob.findCachedView(IdRegistry.buttonBeginUpload);
        m.m.c.g.c(button, "buttonBeginUpload");
        button.setEnabled(true);
        Button button2 = (Button) this.facesetJob.findCachedView(IdRegistry.buttonSelectFile);
        m.m.c.g.c(button2, "buttonSelectFile");
        button2.setEnabled(true);
        TextView textView = (TextView) this.facesetJob.findCachedView(IdRegistry.textViewUploadStatus);
        m.m.c.g.c(textView, "textViewUploadStatus");
        // Computed before the source list is cleared below. For example, 10 selected images with 7
        // uploaded show "Uploaded 7 images, 3 images could be processed."
        textView.setText("Uploaded " + this.facesetJob.sourceUploadCount + " images, " + (this.facesetJob.sourceImageList.size() - this.facesetJob.sourceUploadCount) + " images could be processed.");
        // The 500 limit counts pre- and post-extracted images together. For example, 300 + 250 =
        // 550 disables submit, while 300 + 199 = 499 falls through to the next test.
        if (this.facesetJob.postExtractedImages.size() >= 500 || this.facesetJob.preExtractedImages.size() + this.facesetJob.postExtractedImages.size() >= 500) {
            Toast.makeText(this.facesetJob, "Images more than 500. Please delete some from set to submit.", 0).show();
            m.m.c.g.d("FacesetJob.uploadImages", "tag");
            Button button3 = (Button) this.facesetJob.findCachedView(IdRegistry.buttonSubmitJob);
            m.m.c.g.c(button3, "buttonSubmitJob");
            button3.setEnabled(false);
        } else if (this.facesetJob.preExtractedImages.size() >= 1) {
            m.m.c.g.d("FacesetJob.uploadImages", "tag");
            FacesetJob job = this.facesetJob;
            if (!job.isBusy) {
                Button button4 = (Button) job.findCachedView(IdRegistry.buttonSubmitJob);
                m.m.c.g.c(button4, "buttonSubmitJob");
                button4.setEnabled(true);
            }
        } else {
            // Reached when there are no pre-extracted images and the combined total is under 500,
            // so submit is disabled.
            Toast.makeText(this.facesetJob, "Images less than 500. Please upload images to submit.", 0).show();
            this.facesetJob.preExtractedImages.size();
            m.m.c.g.d("FacesetJob.uploadImages", "tag");
            Button button5 = (Button) this.facesetJob.findCachedView(IdRegistry.buttonSubmitJob);
            m.m.c.g.c(button5, "buttonSubmitJob");
            button5.setEnabled(false);
        }
        // The reset comes after the status text and counts above have been read, because clearing
        // sourceImageList first would change the reported numbers.
        this.facesetJob.sourceUploadCount = 0;
        this.facesetJob.setUploadProgress(0);
        this.facesetJob.sourceImageList.clear();
        ConstraintLayout constraintLayout = (ConstraintLayout) this.facesetJob.findCachedView(IdRegistry.overlayLoading);
        m.m.c.g.c(constraintLayout, "overlayLoading");
        constraintLayout.setVisibility(4);
        TextView textView2 = (TextView) this.facesetJob.findCachedView(IdRegistry.textViewUploadFileName);
        m.m.c.g.c(textView2, "textViewUploadFileName");
        textView2.setText("");
        Button button6 = (Button) this.facesetJob.findCachedView(IdRegistry.buttonBeginUpload);
        m.m.c.g.c(button6, "buttonBeginUpload");
        // The begin-upload button, enabled at the top, ends disabled because the source list is
        // now empty. The select-file button stays enabled so a new batch can be chosen.
        button6.setEnabled(false);
    }
}
