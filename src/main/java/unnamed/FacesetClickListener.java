/*
 * Handles the click actions of one FacesetJob activity, chosen by kind. owner must be a
 * FacesetQueryListener, and its owner.job is the activity that every branch reads and changes. The
 * branches read shared job state such as isBusy, currentTab, the image and file-name lists and
 * jobItem, and they update views looked up through findCachedView by IdRegistry ids. Kinds 6 and 7
 * set currentTab, which kind 3 later reads to choose which file list a delete acts on.
 */
package unnamed;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.download.CreditsErrorListener;
import app.download.CreditsQueryListener;
import app.download.FacesetJobItem;
import app.download.FacesetQueryListener;
import app.download.UnlockOverlayClickListener;
import app.login.IdRegistry;

import c.c.d.q.g0.j0;

import com.zalnotor.dfstudio.galberio0.jobs.FacesetJob;

import java.util.Collection;

public final class FacesetClickListener implements View.OnClickListener {
    public final int kind;
    public final Object owner;

    public FacesetClickListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                // Kind 0 passes the job activity to the static FacesetJob.openHelp.
                FacesetJob.openHelp(((FacesetQueryListener)owner).owner.job);
                return;
            case 1: {
                ((TextView) ((FacesetQueryListener)owner).owner.job.findCachedView(IdRegistry.textViewUploadStatus)).setVisibility(View.INVISIBLE);
                ComponentActivity activity = ((FacesetQueryListener)owner).owner.job;
                Intent intent = (new Intent()).setType("image/*").setAction("android.intent.action.OPEN_DOCUMENT").addCategory("android.intent.category.OPENABLE").putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
                activity.startActivityForResult(Intent.createChooser(intent, "Select up to 100 images to Upload"), 998);
                return;
            }
            case 2:
                // The upload is refused and its button switched off when the job is busy, has no
                // pre-upload images, isFacesetLoaded2 returns false, or m.m.c.g.a(facesetId, "")
                // returns true.
                if (((FacesetQueryListener)owner).owner.job.isBusy || ((FacesetQueryListener)owner).owner.job.preUploadImageList.isEmpty() || !((FacesetQueryListener)owner).owner.job.isFacesetLoaded2() || m.m.c.g.a(((FacesetQueryListener)owner).owner.job.facesetId, "")) {
                    ((Button) ((FacesetQueryListener)owner).owner.job.findCachedView(IdRegistry.buttonBeginUpload)).setEnabled(false);
                    return;
                }

                ((ConstraintLayout) ((FacesetQueryListener)owner).owner.job.findCachedView(IdRegistry.overlayLoading)).setVisibility(View.VISIBLE);
                ((Button) ((FacesetQueryListener)owner).owner.job.findCachedView(IdRegistry.buttonBeginUpload)).setEnabled(false);
                ((Button) ((FacesetQueryListener)owner).owner.job.findCachedView(IdRegistry.buttonSelectFile)).setEnabled(false);
                // By this point the loading overlay is showing and the upload and select buttons
                // are disabled, so further clicks find the upload button off while the upload
                // count is set.
                if (!((FacesetQueryListener)owner).owner.job.preUploadImageList.isEmpty()) {
                    ((FacesetQueryListener)owner).owner.job.setUploadCount(1);
                }
                return;
            case 3:
                // Deletion goes ahead only when the job is not busy and, for each of the two tab
                // names, a true m.m.c.g.a(currentTab, name) requires that tab's list,
                // sourceFileNames or extractedFileNames, to be non-empty; otherwise the delete
                // button is disabled.
                if (!((FacesetQueryListener)owner).owner.job.isBusy && (!m.m.c.g.a(((FacesetQueryListener)owner).owner.job.currentTab, "source") || !((FacesetQueryListener)owner).owner.job.sourceFileNames.isEmpty()) && (!m.m.c.g.a(((FacesetQueryListener)owner).owner.job.currentTab, "extracted") || !((FacesetQueryListener)owner).owner.job.extractedFileNames.isEmpty())) {
                    ((ConstraintLayout) ((FacesetQueryListener)owner).owner.job.findCachedView(IdRegistry.overlayLoading)).setVisibility(View.VISIBLE);
                    // setDeleteCount(1) needs sourceFileNames non-empty when m.m.c.g.a(currentTab,
                    // "source") holds, and extractedFileNames non-empty otherwise. A tab matching
                    // neither name passes the outer test but is judged here by extractedFileNames,
                    // and the loading overlay stays visible either way.
                    if (!m.m.c.g.a(((FacesetQueryListener)owner).owner.job.currentTab, "source") && !((FacesetQueryListener)owner).owner.job.extractedFileNames.isEmpty() || m.m.c.g.a(((FacesetQueryListener)owner).owner.job.currentTab, "source") && !((FacesetQueryListener)owner).owner.job.sourceFileNames.isEmpty()) {
                        ((FacesetQueryListener)owner).owner.job.setDeleteCount(1);
                    }
                    return;
                }

                ((Button) ((FacesetQueryListener)owner).owner.job.findCachedView(IdRegistry.buttonDeleteImages)).setEnabled(false);
                return;
            case 4: {
                FacesetJob job = ((FacesetQueryListener)owner).owner.job;
                c.c.d.y.j_2 documentReference = job.firebaseFirestore.a("users").p(((j0) job.firebaseUser).r.q);
                FacesetJobItem jobItem = job.jobItem;
                String costText;
                // The first 20 images are free, every further image costs one credit.
                if (jobItem.facesetPreExtractedImageList.size() + jobItem.facesetIndex > 20) {
                    // Example: facesetIndex 15 with 10 images gives 25 > 20 and a cost of 10 - (20
                    // - 15) = 5; with facesetIndex 30, Math.min caps it at 20, so 4 images cost 4.
                    job.unlockCost = job.jobItem.facesetPreExtractedImageList.size() - (20 - Math.min(job.jobItem.facesetIndex, 20));
                    ((TextView) job.findCachedView(IdRegistry.textViewUnlockDescription)).setText(job.jobItem.facesetPreExtractedImageList.size()
                            + " images uploaded. You have reached your free quota of 20 images. Further images cost one credit each.");
                    costText = "Cost: " + job.unlockCost + " Credits";
                } else {
                    // Reached when the index plus the new images is at most 20, for example index
                    // 5 with 15 images.
                    job.unlockCost = 0L;
                    ((TextView) job.findCachedView(IdRegistry.textViewUnlockDescription)).setText(job.jobItem.facesetPreExtractedImageList.size() + " images uploaded.");
                    costText = "Cost: Free";
                }
                ((TextView) job.findCachedView(IdRegistry.textViewUnlockCost)).setText(costText);
                ((ConstraintLayout) job.findCachedView(IdRegistry.overlayLayoutUnlock)).setVisibility(View.VISIBLE);
                ((TextView) job.findCachedView(IdRegistry.textViewNotEnoughCredits)).setVisibility(View.INVISIBLE);
                ((Button) job.findCachedView(IdRegistry.buttonUnlockWithCredits)).setEnabled(false);
                ((Button) job.findCachedView(IdRegistry.buttonUnlockWithCredits)).setOnClickListener(new UnlockOverlayClickListener(job));
                // The overlay now shows the cost with the unlock button disabled, and nothing in
                // this method enables it again. CreditsQueryListener is registered through i, and
                // CreditsErrorListener through g, on the task returned by d().
                c.c.b.c.m.j_2<c.c.d.y.k_2> userTask = documentReference.d();
                CreditsQueryListener creditsListener = new CreditsQueryListener<>(job);
                // This cast throws ClassCastException if d() returns a task of another type.
                c.c.b.c.m.j0 task = (c.c.b.c.m.j0) userTask;
                task.i(c.c.b.c.m.l_2.a, creditsListener);
                task.g(c.c.b.c.m.l_2.a, new CreditsErrorListener(job));
                return;
            }
            case 5:
                ((FacesetQueryListener)owner).owner.job.finish();
                return;
            case 6: {
                FacesetJob job = ((FacesetQueryListener)owner).owner.job;
                // currentTab is set first, so kind 3 later checks the source list. The
                // pre-extracted list is shown, the post-extracted list hidden, the extracted
                // button enabled and the clicked button disabled. The delete button is updated
                // only when the job is not busy, and it stays off for a null or empty
                // sourceFileNames.
                job.currentTab = "source";
                ((RecyclerView) job.findCachedView(IdRegistry.preExtractedImageRecyclerView)).setVisibility(View.VISIBLE);
                ((RecyclerView) ((FacesetQueryListener)owner).owner.job.findCachedView(IdRegistry.postExtractedImageRecyclerView)).setVisibility(View.INVISIBLE);
                ((Button) ((FacesetQueryListener)owner).owner.job.findCachedView(IdRegistry.buttonSwitchToExtracted)).setEnabled(true);
                view.setEnabled(false);
                if (!((FacesetQueryListener)owner).owner.job.isBusy) {
                    Button deleteButton = (Button) ((FacesetQueryListener)owner).owner.job.findCachedView(IdRegistry.buttonDeleteImages);
                    Collection<?> fileNames = ((FacesetQueryListener)owner).owner.job.sourceFileNames;
                    deleteButton.setEnabled(!(fileNames == null || fileNames.isEmpty()));
                }
                return;
            }
            case 7: {
                FacesetJob job = ((FacesetQueryListener)owner).owner.job;
                // Mirrors kind 6 for the extracted tab: the two lists swap visibility, and the
                // delete button follows extractedFileNames.
                job.currentTab = "extracted";
                ((RecyclerView) job.findCachedView(IdRegistry.preExtractedImageRecyclerView)).setVisibility(View.INVISIBLE);
                ((RecyclerView) ((FacesetQueryListener)owner).owner.job.findCachedView(IdRegistry.postExtractedImageRecyclerView)).setVisibility(View.VISIBLE);
                ((Button) ((FacesetQueryListener)owner).owner.job.findCachedView(IdRegistry.buttonSwitchToSource)).setEnabled(true);
                view.setEnabled(false);
                if (!((FacesetQueryListener)owner).owner.job.isBusy) {
                    Button deleteButton = (Button) ((FacesetQueryListener)owner).owner.job.findCachedView(IdRegistry.buttonDeleteImages);
                    Collection<?> fileNames = ((FacesetQueryListener)owner).owner.job.extractedFileNames;
                    deleteButton.setEnabled(!(fileNames == null || fileNames.isEmpty()));
                }
                return;
            }
            default:
                // Any other kind throws NullPointerException through throw null.
                throw null;
        }
    }
}
