/*
 * Handles one image's upload result for a faceset job and updates the job screen and data to
 * match. Each instance carries the FacesetJob activity, the image's 1-based position in
 * job.preUploadImageList, its source path and its content Uri. All counters, lists and views it
 * touches live on that shared job. On a passing result it records the image and advances the
 * upload count until that count reaches the list size. It then uploads the image as the set cover,
 * writes a downscaled JPEG cover locally and stores the source list and count in the faceset's
 * Firestore document. A failing result ends the batch, either as a partial upload when earlier
 * images passed or as a full failure.
 */
package app.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.faceset.FacesetImageItem;
import app.login.IdRegistry;

import c.c.d.g0.FirebaseStorage;
import c.c.d.g0.k0;
import c.c.d.q.g0.j0;
import c.c.d.y.CollectionReference;
import c.c.d.y.DocumentReference;
import c.c.d.y.DocumentSnapshot;

import com.zalnotor.dfstudio.galberio0.jobs.FacesetJob;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import kotlin.UninitializedPropertyAccessException;

/**
 * Receives the result of one image's upload task through a. Since position, sourcePath and
 * imageUri are fixed at construction, each image needs its own instance.
 */
public final class ImageUploadListener<TResult> implements c.c.b.c.m.e<k0.b> {
    /**
     * Chooses one of three paths. If r() on the result is true, the image is recorded. Otherwise,
     * if pendingExtractionCount shows that earlier images in this batch passed, the batch is
     * closed as a partial upload. Otherwise it is closed as a failure.
     */
    @Override
    public final void a(c.c.b.c.m.j_2<k0.b> uploadSnapShot) {
        try {
            if (uploadSnapShot.r()) {
                // Counts the images that passed in the current batch. The partial-upload message
                // reports this count, and it is reset to 0 when a batch ends.
                job.pendingExtractionCount = job.pendingExtractionCount + 1;
                // position is 1-based, so with 4 images position 2 gives 2 / 4 * 100 = 50 percent.
                // The + 0.0D forces double division.
                double progress = ((position + 0.0D) / ((double) job.preUploadImageList.size() * 1.0D)) * 100.0D;
                int imageNum = job.preUploadImageList.size();
                // Only the first result while the bar is hidden resets it to 0 without animation
                // and shows the bar and status text. Later results move the bar with animation.
                if (((ProgressBar) job.findCachedView(IdRegistry.progressBarUploadProgress)).getVisibility() == View.VISIBLE) {
                    ((ProgressBar) job.findCachedView(
                            IdRegistry.progressBarUploadProgress)).setProgress((int) progress, true);
                } else {
                    ((ProgressBar) job.findCachedView(IdRegistry.progressBarUploadProgress)).setProgress(0, false);
                    TextView statusView = (TextView) job.findCachedView(IdRegistry.textViewUploadStatus);
                    statusView.setText("Uploading...");
                    ((ProgressBar) job.findCachedView(IdRegistry.progressBarUploadProgress)).setVisibility(View.VISIBLE);
                    ((TextView) job.findCachedView(IdRegistry.textViewUploadStatus)).setVisibility(View.VISIBLE);
                }

                // The list entry at position - 1 is the image this listener was created for,
                // because position counts from 1.
                job.sourceImageItems.add(
                        new FacesetImageItem(job.facesetId, job.facesetName, sourcePath, "", job.preUploadImageList.get(position - 1), false, false));
                // The Firestore write at the end of the batch stores this list and
                // facesetSourceCount, so both must be updated before that write is built.
                job.jobItem.facesetPreExtractedImageList.add(sourcePath);
                job.jobItem.facesetSourceCount = job.jobItem.facesetSourceCount + 1;
                RecyclerView preRecView = (RecyclerView) job.findCachedView(IdRegistry.preExtractedImageRecyclerView);
                RecyclerView.Adapter preRecAdapter = preRecView.getAdapter();
                if (preRecAdapter != null) {
                    preRecAdapter.e(job.sourceImageItems.size() - 1);
                }

                Button switchButton = (Button) job.findCachedView(IdRegistry.buttonSwitchToSource);
                // The label shows the running total, e.g. "Source (3)" after three recorded
                // images.
                switchButton.setText("Source" + " (" + job.jobItem.facesetPreExtractedImageList.size() + ")");
                imageNum = job.sourceImageItems.size();
                // While getUploadCount3() is below the list size, only the counter moves. The
                // cover and Firestore steps below run on the result that finds the count already
                // at or above the size.
                if (job.getUploadCount3() < job.preUploadImageList.size()) {
                    job.setUploadCount(job.getUploadCount3() + 1);
                } else {
                    // The image is read through three separate streams: once for this upload, once
                    // to measure its bounds and once to decode it, since each read consumes its
                    // stream.
                    InputStream inputStream = job.getContentResolver().openInputStream(imageUri);
                    if (inputStream != null) {
                        FirebaseStorage firebaseStorage = FirebaseStorage.getInstance();
                        // The cover sits at /users/<user>/facesets/<facesetId>/__cover.jpg, so
                        // each batch replaces it with the image of the listener that reaches this
                        // step. ZERO_MODE only inspects the outcome, and nothing here waits for
                        // it.
                        firebaseStorage.e().a("/users/" + ((j0) job.firebaseUser).r.q + "/" + "facesets" + "/" + job.facesetId)
                                .a("__cover.jpg").m(inputStream).t(UploadResultLogger.ZERO_MODE);
                    }

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    InputStream boundsStream = job.getContentResolver().openInputStream(imageUri);
                    Throwable boundsError = null;

                    try {
                        // With inJustDecodeBounds set, this decode only fills outWidth and
                        // outHeight, without allocating pixels.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(boundsStream, null, options);
                        double inSampleSizeFactor = 1.0D;

                        // Grow the factor until the scaled pixel count drops to 22500, then step back once
                        while (true) {
                            // Example: a 600 x 400 image has 240000 pixels. Factors 1, 2 and 3
                            // give 240000, 60000 and about 26667, all above 22500. Factor 4 gives
                            // 15000, so the loop steps back to 3. An image of 22500 pixels or
                            // fewer keeps factor 1.
                            double pixelCount = 1.0D / Math.pow(inSampleSizeFactor, 2.0D) * (double) (options.outWidth * options.outHeight);
                            if (!(pixelCount > 22500.0D)) {
                                if (inSampleSizeFactor > 1.0D) {
                                    inSampleSizeFactor += -1.0D;
                                }

                                // A fresh Options object drops inJustDecodeBounds, so the second
                                // decode returns real pixels at the chosen sample size.
                                options = new BitmapFactory.Options();
                                options.inSampleSize = (int) inSampleSizeFactor;
                                break;
                            }

                            inSampleSizeFactor += 1.0D;
                        }
                    } catch (Throwable error) {
                        boundsError = error;
                        throw error;
                    } finally {
                        // Runs whether or not the block threw, passing the stream together with
                        // any error caught above.
                        c.c.d.g0.l0.d.i(boundsStream, boundsError);
                    }

                    InputStream bitmapStream = job.getContentResolver().openInputStream(imageUri);
                    Throwable bitmapError = null;

                    try {
                        // A null bitmap skips writing the local cover, but the Firestore write
                        // below still happens.
                        Bitmap bitmap = BitmapFactory.decodeStream(bitmapStream, null, options);
                        if (bitmap != null) {
                            // Throwing here leaves through rethrow, so the Firestore write below
                            // is not reached for this batch.
                            if (job.facesetIdDir != null) {
                                File coverFile = new File(job.facesetIdDir, "__cover.jpg");
                                // Each batch that reaches this point overwrites the local cover
                                // file.
                                FileOutputStream mFileOutputStream = new FileOutputStream(coverFile);
                                BufferedOutputStream bos = new BufferedOutputStream(mFileOutputStream);
                                try {
                                    // Compresses as JPEG at quality 90. The finally block closes
                                    // the buffered stream, which also closes the file stream, even
                                    // if compress throws.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                                    bos.flush();
                                } finally {
                                    bos.close();
                                }
                            } else {
                                throw new UninitializedPropertyAccessException("lateinit property facesetIdDir has not been initialized");
                            }
                        }
                    } catch (Throwable error) {
                        bitmapError = error;
                        throw error;
                    } finally {
                        c.c.d.g0.l0.d.i(bitmapStream, bitmapError);
                    }

                    FirebaseFirestore firebaseFirestore = job.firebaseFirestore;
                    // The collection path uses the same user and faceset values as the Storage
                    // path, so the document and the cover sit under matching names.
                    CollectionReference userFacesetRef = firebaseFirestore.collection("/users/" + ((j0) job.firebaseUser).r.q + "/" + "facesets" + "/");
                    DocumentReference setCount = userFacesetRef.document(job.facesetId);

                    // Stores the two job fields as name/value pairs on the faceset document. The
                    // lists were updated above, so the write carries this batch's images.
                    c.c.b.c.m.j_2<Void> userFacesetTask = setCount.h("facesetPreExtractedImageList", job.jobItem.facesetPreExtractedImageList,
                            "facesetSourceCount", job.jobItem.facesetSourceCount);
                    // Registered through i on the Firestore write's task. It closes the batch on
                    // the screen and resets state for the next batch.
                    class TempClass2 implements c.c.b.c.m.g {
                        @Override
                        public void a(Object o) {
                            // Both buttons are enabled here, but the begin-upload button is
                            // disabled again at the end, so of the two only file selection stays
                            // enabled.
                            Button button = (Button) job.findCachedView(IdRegistry.buttonBeginUpload);
                            button.setEnabled(true);
                            button = (Button) job.findCachedView(IdRegistry.buttonSelectFile);
                            button.setEnabled(true);
                            TextView statusView = (TextView) job.findCachedView(IdRegistry.textViewUploadStatus);
                            statusView.setText("Uploaded " + job.preUploadImageList.size() + " images");

                            // The set may hold at most 500 images in total
                            boolean isOverLimit;
                            // Example: 480 extracted items plus 20 source items makes 500, which
                            // counts as over the limit and disables submit. 480 plus 19 leaves
                            // submit open.
                            if (job.extractedImageItems.size() < 500) {
                                int extractedCount = job.extractedImageItems.size();
                                isOverLimit = extractedCount + job.sourceImageItems.size() >= 500;
                            } else {
                                isOverLimit = true;
                            }

                            // Submit is enabled only when the set is under the limit, has at least
                            // one source item and job.isBusy is false. In the busy case the button
                            // is left as it was.
                            if (isOverLimit) {
                                Toast.makeText(job, "Images more than 500. Please delete some from set to submit.", Toast.LENGTH_SHORT).show();
                                Button submitButton = (Button) job.findCachedView(IdRegistry.buttonSubmitJob);
                                submitButton.setEnabled(false);
                            } else if (job.sourceImageItems.size() < 1) {
                                Toast.makeText(job, "Images less than 500. Please upload images to submit.", Toast.LENGTH_SHORT).show();
                                job.sourceImageItems.size();
                                Button submitButton = (Button) job.findCachedView(IdRegistry.buttonSubmitJob);
                                submitButton.setEnabled(false);
                            } else {
                                if (!job.isBusy) {
                                    Button submitButton = (Button) job.findCachedView(IdRegistry.buttonSubmitJob);
                                    submitButton.setEnabled(true);
                                }
                            }

                            // Clearing the counters and preUploadImageList lets the next batch
                            // start its progress and count from zero. Visibility 4 is
                            // View.INVISIBLE.
                            job.pendingExtractionCount = 0;
                            job.setUploadCount(0);
                            ConstraintLayout overlay = (ConstraintLayout) job.findCachedView(IdRegistry.overlayLoading);
                            overlay.setVisibility(4);
                            job.preUploadImageList.clear();
                            TextView fileNameView = (TextView) job.findCachedView(IdRegistry.textViewUploadFileName);
                            fileNameView.setText("");
                            Button beginButton = (Button) job.findCachedView(IdRegistry.buttonBeginUpload);
                            beginButton.setEnabled(false);
                        }
                    }

                    userFacesetTask.i(c.c.b.c.m.l_2.a, new TempClass2());
                }
            } else if (job.pendingExtractionCount > 0) {

                // Reached when this result failed but earlier images in the batch passed. The
                // cover and Firestore steps repeat as above, but with ONE_MODE and a listener that
                // runs whether or not the write passes.
                InputStream inputStream = job.getContentResolver().openInputStream(imageUri);
                if (inputStream != null) {
                    FirebaseStorage firebaseStorage = FirebaseStorage.getInstance();
                    firebaseStorage.e().a("/users/" + ((j0) job.firebaseUser).r.q + "/" + "facesets" + "/" + job.facesetId)
                            .a("__cover.jpg").m(inputStream).t(UploadResultLogger.ONE_MODE);
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                InputStream boundsStream = job.getContentResolver().openInputStream(imageUri);
                Throwable boundsError = null;

                try {
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(boundsStream, null, options);
                    double inSampleSizeFactor = 1.0D;

                    // Grow the factor until the scaled pixel count drops to 22500, then step back once
                    while (true) {
                        double pixelCount = 1.0D / Math.pow(inSampleSizeFactor, 2.0D) * (double) (options.outWidth * options.outHeight);
                        if (!(pixelCount > 22500.0D)) {
                            if (inSampleSizeFactor > 1.0D) {
                                inSampleSizeFactor += -1.0D;
                            }

                            options = new BitmapFactory.Options();
                            options.inSampleSize = (int) inSampleSizeFactor;
                            break;
                        }

                        inSampleSizeFactor += 1.0D;
                    }
                } catch (Throwable error) {
                    boundsError = error;
                    throw error;
                } finally {
                    c.c.d.g0.l0.d.i(boundsStream, boundsError);
                }

                InputStream bitmapStream = job.getContentResolver().openInputStream(imageUri);
                Throwable bitmapError = null;

                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(bitmapStream, null, options);
                    if (bitmap != null) {
                        if (job.facesetIdDir != null) {
                            File coverFile = new File(job.facesetIdDir, "__cover.jpg");
                            FileOutputStream mFileOutputStream = new FileOutputStream(coverFile);
                            BufferedOutputStream bos = new BufferedOutputStream(mFileOutputStream);
                            try {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                                bos.flush();
                            } finally {
                                bos.close();
                            }
                        } else {
                            throw new UninitializedPropertyAccessException("lateinit property facesetIdDir has not been initialized");
                        }
                    }
                } catch (Throwable error) {
                    bitmapError = error;
                    throw error;
                } finally {
                    c.c.d.g0.l0.d.i(bitmapStream, bitmapError);
                }

                FirebaseFirestore firebaseFirestore = job.firebaseFirestore;
                CollectionReference userFacesetRef = firebaseFirestore.collection("/users/" + ((j0) job.firebaseUser).r.q + "/" + "facesets" + "/");
                DocumentReference setCount = userFacesetRef.document(job.facesetId);
                c.c.b.c.m.j_2<Void> userFacesetTask = setCount.h("facesetPreExtractedImageList", job.jobItem.facesetPreExtractedImageList,
                        "facesetSourceCount", job.jobItem.facesetSourceCount);
                // Called with the Firestore write's task. On the passing check it reports the
                // partial count, clears all local lists and reloads the faceset document.
                // Otherwise it shows the failure, resets the counters and re-enables file
                // selection.
                class TempClass implements c.c.b.c.m.e<Void> {
                    @Override
                    public final void a(c.c.b.c.m.j_2<Void> userFacesetTask) {
                        // This r() is called on the Firestore task, not on the image upload.
                        if (userFacesetTask.r()) {
                            // The set may hold at most 500 images in total
                            boolean isOverLimit;
                            if (job.extractedImageItems.size() < 500) {
                                int extractedCount = job.extractedImageItems.size();
                                isOverLimit = extractedCount + job.sourceImageItems.size() >= 500;
                            } else {
                                isOverLimit = true;
                            }

                            if (isOverLimit) {
                                Toast.makeText(job, "Images more than 500. Please delete some from set to submit.", Toast.LENGTH_SHORT).show();
                                Button submitButton = (Button) job.findCachedView(IdRegistry.buttonSubmitJob);
                                submitButton.setEnabled(false);
                            } else if (job.sourceImageItems.size() < 1) {
                                Toast.makeText(job, "Images less than 500. Please upload images to submit.", Toast.LENGTH_SHORT).show();
                                job.sourceImageItems.size();
                                Button submitButton = (Button) job.findCachedView(IdRegistry.buttonSubmitJob);
                                submitButton.setEnabled(false);
                            } else {
                                if (!job.isBusy) {
                                    Button submitButton = (Button) job.findCachedView(IdRegistry.buttonSubmitJob);
                                    submitButton.setEnabled(true);
                                }
                            }

                            TextView statusView = (TextView) job.findCachedView(IdRegistry.textViewUploadStatus);
                            // Shows how many images passed before the failure, e.g. "Uploaded
                            // partial images: 3". The count is read here, before it is reset
                            // below.
                            statusView.setText("Error while uploading. Uploaded partial images: " + job.pendingExtractionCount);
                            job.pendingExtractionCount = 0;
                            job.setUploadCount(0);
                            ConstraintLayout overlay = (ConstraintLayout) job.findCachedView(IdRegistry.overlayLoading);
                            overlay.setVisibility(4);
                            job.preUploadImageList.clear();
                            Button button = (Button) job.findCachedView(IdRegistry.buttonBeginUpload);
                            button.setEnabled(false);
                            button = (Button) job.findCachedView(IdRegistry.buttonSelectFile);
                            button.setEnabled(true);
                            // The faceset is marked unloaded, and every local list and both image
                            // views are emptied. The screen is then rebuilt from the document
                            // fetched below rather than from partial local state.
                            FacesetJob.setFacesetLoaded(job, false);
                            job.sourceFileNames.clear();
                            job.extractedFileNames.clear();
                            job.sourceImageItems.clear();
                            job.extractedImageItems.clear();
                            RecyclerView preRecView = (RecyclerView) job.findCachedView(IdRegistry.preExtractedImageRecyclerView);
                            RecyclerView.Adapter preRecAdapter = preRecView.getAdapter();
                            if (preRecAdapter != null) {
                                preRecAdapter.a_5.b();
                            }
                            RecyclerView postRecView = (RecyclerView) job.findCachedView(IdRegistry.postExtractedImageRecyclerView);
                            RecyclerView.Adapter postRecAdapter = postRecView.getAdapter();
                            if (postRecAdapter != null) {
                                postRecAdapter.a_5.b();
                            }

                            // Reads the faceset document again through d(). Its listener replaces
                            // job.jobItem with the stored FacesetJobItem, copies the faceset name
                            // and marks the faceset loaded again.
                            DocumentReference facesetRef = userFacesetRef.document(job.facesetId);
                            facesetRef.d().i(c.c.b.c.m.l_2.a, new c.c.b.c.m.g() {
                                @Override
                                public void a(Object o) {
                                    DocumentSnapshot it = (DocumentSnapshot) o;
                                    job.setJobItem((FacesetJobItem) it.g(FacesetJobItem.class));
                                    job.facesetName = job.jobItem.facesetName;
                                    FacesetJob.setFacesetLoaded(job, true);
                                }
                            });
                        } else {
                            // The Firestore write failed. This is the same reset as a full
                            // failure, and the local lists and adapters are left untouched.
                            job.pendingExtractionCount = 0;
                            job.setUploadCount(0);
                            ConstraintLayout overlay = (ConstraintLayout) job.findCachedView(IdRegistry.overlayLoading);
                            overlay.setVisibility(4);
                            TextView statusView = (TextView) job.findCachedView(IdRegistry.textViewUploadStatus);
                            statusView.setText("Upload failed!");
                            Button button = (Button) job.findCachedView(IdRegistry.buttonBeginUpload);
                            button.setEnabled(false);
                            button = (Button) job.findCachedView(IdRegistry.buttonSelectFile);
                            button.setEnabled(true);
                            Exception exception = userFacesetTask.m();
                            if (exception != null) {
                                exception.getMessage();
                            }
                        }
                    }
                }

                userFacesetTask.e(c.c.b.c.m.l_2.a, new TempClass());
            } else {
                // Reached when this result failed and no image in the batch passed. The batch ends
                // as a full failure, and file selection is re-enabled so the user can pick again.
                job.pendingExtractionCount = 0;
                job.setUploadCount(0);
                ConstraintLayout overlay = (ConstraintLayout) job.findCachedView(IdRegistry.overlayLoading);
                overlay.setVisibility(4);

                TextView statusView = (TextView) job.findCachedView(IdRegistry.textViewUploadStatus);
                statusView.setText("Upload failed!");

                Button button;
                button = (Button) job.findCachedView(IdRegistry.buttonBeginUpload);
                button.setEnabled(false);
                button = (Button) job.findCachedView(IdRegistry.buttonSelectFile);
                button.setEnabled(true);
                Exception exception = uploadSnapShot.m();
                if (exception != null) {
                    exception.getMessage();
                }

                Exception error = uploadSnapShot.m();
                error.printStackTrace();
            }
        } catch (Throwable thrown) {
            // Rethrows the caught Throwable unchanged, so callers see the original checked or
            // unchecked exception rather than a wrapper.
            throw rethrow(thrown);
        }
    }

    /**
     * The job activity owns every counter, list and view this listener touches. It also serves as
     * the Context for Toasts and supplies the ContentResolver.
     */
    public final FacesetJob job;
    /**
     * A 1-based index into job.preUploadImageList. It feeds both the progress percentage and the
     * list lookup at position - 1.
     */
    public final int position;
    /**
     * Stored both in the new FacesetImageItem and in facesetPreExtractedImageList.
     */
    public final String sourcePath;
    /**
     * Opened anew for each read of the image.
     */
    public final Uri imageUri;

    public ImageUploadListener(FacesetJob job, int position, String sourcePath, Uri imageUri) {
        this.job = job;
        this.position = position;
        this.sourcePath = sourcePath;
        this.imageUri = imageUri;

    }

    // Passes checked exceptions on without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast is not checked at runtime, so the original throwable is thrown as it
        // is. The RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
