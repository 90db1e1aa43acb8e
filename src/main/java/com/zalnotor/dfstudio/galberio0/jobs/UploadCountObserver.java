/*
 * Uploads queued images one at a time: each nonzero value of the activity's upload counter is a
 * one-based position in preUploadImageList, and the image there is streamed into the faceset's
 * source folder in Firebase Storage. ImageUploadListener receives the activity, position, file
 * name and URI when the upload task reports. An image that cannot be opened is skipped by raising
 * the counter, which runs this observer again for the next position. After the last image, it
 * either shows an error and resets the upload controls, or saves the source list and count to the
 * faceset document.
 */
package com.zalnotor.dfstudio.galberio0.jobs;

import android.net.Uri;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.billing.ThumbnailKt;
import app.download.ImageUploadListener;
import app.download.UploadCompleteListener;
import app.login.IdRegistry;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.InputStream;

import kotlin.jvm.internal.Intrinsics;
import kotlin.properties.ObservableProperty;
import kotlin.reflect.KProperty;

public final class UploadCountObserver extends ObservableProperty {

    public final Object initialValue;
    public final FacesetJob this$0;

    /**
     * obj becomes the stored starting value; FacesetJob passes 0 for both arguments.
     */
    public UploadCountObserver(Object initialValue, Object obj, FacesetJob outer) {
        super(obj);
        this.initialValue = initialValue;
        this.this$0 = outer;
    }

    @Override
    public void afterChange(KProperty property, Object oldValue, Object newValue) {
        int newCount = ((Number) newValue).intValue();
        // The same guard runs twice, and only the inner copy also requires that the activity is
        // not busy; with 3 queued images, counts 1 to 3 act and 4 does nothing.
        if (newCount != 0 && newCount <= this$0.preUploadImageList.size() && !this$0.preUploadImageList.isEmpty()
                && this$0.isFacesetLoaded() && !Intrinsics.areEqual(this$0.facesetId, "")) {
            FacesetJob job = this$0;
            if (!job.isBusy && newCount != 0 && newCount <= job.preUploadImageList.size() && !job.preUploadImageList.isEmpty()
                    && job.isFacesetLoaded() && !Intrinsics.areEqual(job.facesetId, "")) {
                // Uploaded images land under the faceset's source folder, named by the file name
                // of each image.
                StorageReference facesetSourceUserStorage = FirebaseStorage.getInstance().getReference()
                        .child("/users/" + job.firebaseUser.getUid() + "/facesets/" + job.facesetId + "/source");
                // Position 1 maps to index 0 of the queue.
                String imagePath = job.preUploadImageList.get(newCount - 1);
                Uri imageUri = Uri.parse(imagePath);
                InputStream fileStream;

                try {
                    // Any error while opening the URI is treated like a null stream.
                    fileStream = job.getContentResolver().openInputStream(imageUri);
                } catch (Exception e) {
                    fileStream = null;
                }

                // the image could not be opened
                if (fileStream == null) {
                    // Setting the counter here runs afterChange again for the next position, so
                    // skipping chains: with 3 unreadable images, counts 1, 2 and 3 follow one
                    // another before count 3 reaches the branches below.
                    if (job.getUploadCount() < job.preUploadImageList.size()) {
                        job.setUploadCount(job.getUploadCount() + 1);
                    } else if (job.pendingExtractionCount == 0) {
                        Button beginUpload = (Button) job.findCachedView(IdRegistry.buttonBeginUpload);
                        beginUpload.setEnabled(true);
                        Button selectFile = (Button) job.findCachedView(IdRegistry.buttonSelectFile);
                        selectFile.setEnabled(true);
                        TextView uploadStatus = (TextView) job.findCachedView(IdRegistry.textViewUploadStatus);
                        uploadStatus.setText("Uploaded error! Image could not be processed. Please try another image.");
                        Button buttonToDisable;
                        // Uses the same 500 limits as the loaded observer; only when they pass
                        // with at least one source item are the counter and queue reset and the
                        // begin-upload button disabled.
                        if (job.extractedImageItems.size() < 500 && job.extractedImageItems.size() + job.sourceImageItems.size() < 500) {
                            if (job.sourceImageItems.size() >= 1) {
                                if (!job.isBusy) {
                                    Button submitJob = (Button) job.findCachedView(IdRegistry.buttonSubmitJob);
                                    submitJob.setEnabled(true);
                                }

                                // Resetting to 0 runs this observer again, which ignores zero.
                                job.setUploadCount(0);
                                job.preUploadImageList.clear();
                                ConstraintLayout overlayLoading = (ConstraintLayout) job.findCachedView(IdRegistry.overlayLoading);
                                overlayLoading.setVisibility(4);
                                TextView fileNameView = (TextView) job.findCachedView(IdRegistry.textViewUploadFileName);
                                fileNameView.setText("");
                                buttonToDisable = (Button) job.findCachedView(IdRegistry.buttonBeginUpload);
                            } else {
                                Toast.makeText(job, "Images less than 500. Please upload images to submit.", Toast.LENGTH_SHORT).show();
                                buttonToDisable = (Button) job.findCachedView(IdRegistry.buttonSubmitJob);
                            }
                        } else {
                            Toast.makeText(job, "Images more than 500. Please delete some from set to submit.", Toast.LENGTH_SHORT).show();
                            buttonToDisable = (Button) job.findCachedView(IdRegistry.buttonSubmitJob);
                        }
                        // In the branches that fail the limits, the submit button is disabled
                        // instead and the queue is kept.
                        buttonToDisable.setEnabled(false);
                    } else {
                        // With extractions pending, the faceset document receives the stored
                        // source URI list and the current number of source items.
                        CollectionReference userFacesetRef = job.firebaseFirestore.collection("/users/" + job.firebaseUser.getUid() + "/facesets/");
                        Task<Void> updateTask = userFacesetRef.document(job.facesetId).update("facesetPreExtractedImageList",
                                job.facesetJobItem.facesetPreExtractedImageList, "facesetSourceCount", job.sourceImageItems.size());
                        // UploadCompleteListener runs on the main thread once the update succeeds.
                        updateTask.addOnSuccessListener(TaskExecutors.MAIN_THREAD, new UploadCompleteListener<>(job));
                    }
                } else {
                    // The name from ThumbnailKt.getFileName becomes the object name under the
                    // source folder.
                    String fileName = ThumbnailKt.getFileName(job, imageUri);
                    UploadTask uploadTask = facesetSourceUserStorage.child(fileName).putStream(fileStream);
                    uploadTask.t(new ImageUploadListener<>(job, newCount, fileName, imageUri));
                }
            }
        }
    }
}
