/*
 * Runs after one image's removal task completes for a faceset job. It deletes the image from cloud
 * storage, removes its local copy from the extracted or source folder, and counts the deletion.
 * Once the count has reached the size of the current tab's name list, the count resets, the job is
 * marked unloaded, that list is cleared, and the tab's image list from jobItem is written to the
 * faceset document together with its size. After that write succeeds, both image lists and both
 * recycler views are emptied and refreshed, and the document is reread by ExtractedFacesetListener
 * or SourceFacesetListener.
 */
package app.download;

import androidx.recyclerview.widget.RecyclerView;

import com.zalnotor.dfstudio.R;
import com.zalnotor.dfstudio.galberio0.jobs.FacesetJob;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.storage.StorageReference;

import kotlin.jvm.internal.Ref.ObjectRef;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

public final class ImageDeleteListener implements OnCompleteListener<Void> {
    public final FacesetJob job;
    /**
     * Holds the StorageReference of the image to delete, not bitmap options.
     */
    public final ObjectRef optionsHolder;
    /**
     * Adapter position of the image; the name lists are indexed one lower, so position 1 maps to
     * index 0.
     */
    public final int position;

    @Override
    public final void onComplete(Task<Void> it) {
        StorageReference imageRef = (StorageReference)this.optionsHolder.element;
        // The storage delete is started but not awaited; the local and counter work below runs
        // whatever its outcome.
        imageRef.delete();
        File file;
        // Any tab other than extracted reads from the source directory and sourceFileNames.
        if (Objects.equals(this.job.currentTab, "extracted")) {
            File extractedDir = this.job.facesetIdExtractedDir;
            file = new File(extractedDir, (String)this.job.extractedFileNames.get(this.position - 1)) ;
        } else {
            file = new File(this.job.getSourceDir(), (String) this.job.sourceFileNames.get(this.position - 1)) ;
        }

        if (file.isFile()) {
            file.getAbsolutePath();
            file.delete();
        }

        // Example with three names in the current tab: calls with the count at 0, 1 and 2 raise it
        // to 3, and the next call, seeing 3, takes the reset branch. A currentTab that is neither
        // value also goes there.
        if (Objects.equals(this.job.currentTab, "source")
                && FacesetJob.getDeleteCount2(this.job) < this.job.sourceFileNames.size()
                || Objects.equals(this.job.currentTab, "extracted")
                && FacesetJob.getDeleteCount2(this.job) < this.job.extractedFileNames.size()) {
            this.job.setDeleteCount(FacesetJob.getDeleteCount2(this.job) + 1);
        } else {
            this.job.setDeleteCount(0);
            FacesetJob.setFacesetLoaded(this.job, false);
            OnSuccessListener refreshListener;
            Task<Void> updateTask;
            // The list sizes checked above are read before these clears, and the update sends
            // jobItem's image list, not the cleared name list.
            if (Objects.equals(this.job.currentTab, "extracted")) {
                this.job.extractedFileNames.clear();
                ArrayList<String> postExtractedImageList = this.job.jobItem.facesetPostExtractedImageList;
                // The image list and its count field are updated together in one call.
                updateTask = this.job.facesetsRef
                        .document(this.job.facesetId)
                        .update("facesetPostExtractedImageList", postExtractedImageList, "facesetExtractedCount", postExtractedImageList.size());
                refreshListener =
                        new OnSuccessListener() {
                            @Override
                            public void onSuccess(Object result) {
                                job.sourceImageItems.clear();
                                job.extractedImageItems.clear();
                                // Both the pre- and post-extracted lists are refreshed whichever
                                // tab changed, since both item lists were just cleared.
                                RecyclerView recyclerView = (RecyclerView) job.findCachedView(R.id.preExtractedImageRecyclerView);
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }

                                recyclerView = (RecyclerView) job.findCachedView(R.id.postExtractedImageRecyclerView);
                                adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }

                                // The reread starts only after the update succeeded, so it sees
                                // the written list, and its listener runs on the main thread.
                                Task<DocumentSnapshot> snapshotTask = job.facesetsRef.document(job.facesetId).get();
                                OnSuccessListener facesetListener = new ExtractedFacesetListener(ImageDeleteListener.this);
                                snapshotTask.addOnSuccessListener(TaskExecutors.MAIN_THREAD, facesetListener);
                            }
                        };
                updateTask.addOnSuccessListener(TaskExecutors.MAIN_THREAD, refreshListener);
            } else {
                // Same steps as the extracted branch, applied to the pre-extracted list,
                // facesetSourceCount and SourceFacesetListener.
                this.job.sourceFileNames.clear();
                ArrayList<String> preExtractedImageList = this.job.jobItem.facesetPreExtractedImageList;
                updateTask = this.job.facesetsRef
                        .document(this.job.facesetId)
                        .update("facesetPreExtractedImageList", preExtractedImageList, "facesetSourceCount", preExtractedImageList.size());
                refreshListener =
                        new OnSuccessListener() {
                            @Override
                            public void onSuccess(Object result) {
                                job.sourceImageItems.clear();
                                job.extractedImageItems.clear();
                                RecyclerView recyclerView = (RecyclerView) job.findCachedView(R.id.preExtractedImageRecyclerView);
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }

                                recyclerView = (RecyclerView) job.findCachedView(R.id.postExtractedImageRecyclerView);
                                adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }

                                Task<DocumentSnapshot> snapshotTask = job.facesetsRef.document(job.facesetId).get();
                                OnSuccessListener facesetListener = new SourceFacesetListener(ImageDeleteListener.this);
                                snapshotTask.addOnSuccessListener(TaskExecutors.MAIN_THREAD, facesetListener);
                            }
                        };
                updateTask.addOnSuccessListener(TaskExecutors.MAIN_THREAD, refreshListener);
            }
        }

    }

    public ImageDeleteListener(FacesetJob job, ObjectRef optionsHolder, int position) {
        this.job = job;
        this.optionsHolder = optionsHolder;
        this.position = position;
    }
}
