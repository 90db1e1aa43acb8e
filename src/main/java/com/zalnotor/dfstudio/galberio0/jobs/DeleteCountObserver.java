/*
 * Reacts to changes of the activity's delete counter by removing one image of the open faceset
 * from Firebase Storage and from the matching URI list in the faceset item. Each nonzero counter
 * value is read as a one-based position in the current tab's file-name list, so a value of 3 on
 * the source tab picks the third source file name. The storage delete runs asynchronously. Its
 * completion goes on the main thread to ImageDeleteListener, together with the position. The
 * observer holds the activity it belongs to and reads and edits that activity's public fields
 * directly.
 */
package com.zalnotor.dfstudio.galberio0.jobs;

import android.net.Uri;

import app.download.ImageDeleteListener;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.properties.ObservableProperty;
import kotlin.reflect.KProperty;

public final class DeleteCountObserver extends ObservableProperty {

    public final Object initialValue;
    public final FacesetJob this$0;

    /**
     * obj becomes the stored starting value in ObservableProperty; FacesetJob passes 0 for both
     * arguments.
     */
    public DeleteCountObserver(Object initialValue, Object obj, FacesetJob outer) {
        super(obj);
        this.initialValue = initialValue;
        this.this$0 = outer;
    }

    @Override
    public void afterChange(KProperty property, Object oldValue, Object newValue) {
        // Zero is skipped, so resetting the counter to 0 triggers no deletion.
        int newCount = ((Number) newValue).intValue();
        if (newCount != 0) {
            FacesetJob job = this$0;
            // Deletion runs only while the activity is not busy, the faceset has loaded with a
            // nonempty id, and the counter names an existing entry of the current tab's list; with
            // 2 source names, a count of 3 is ignored.
            if (!job.isBusy
                    && (!Intrinsics.areEqual(job.currentTab, "source") || newCount <= job.sourceFileNames.size() && !job.sourceFileNames.isEmpty())
                    && (!Intrinsics.areEqual(job.currentTab, "extracted") || newCount <= job.extractedFileNames.size() && !job.extractedFileNames.isEmpty())
                    && newCount != 0 && job.isFacesetLoaded() && !Intrinsics.areEqual(job.facesetId, "")) {
                // The holder carries the storage reference into ImageDeleteListener, which
                // receives this same holder object.
                Ref.ObjectRef facesetSourceDel = new Ref.ObjectRef();
                facesetSourceDel.element = null;
                int index = 0;
                // Any tab value other than source is handled as the extracted tab.
                if (Intrinsics.areEqual(job.currentTab, "source")) {
                    // Source files sit directly under the faceset folder, while extracted files
                    // sit under its extracted subfolder.
                    facesetSourceDel.element = FirebaseStorage.getInstance().getReference().child("/users/" + job.firebaseUser.getUid()
                            + "/facesets/" + job.facesetId + '/' + job.sourceFileNames.get(newCount - 1));
                    // Scans the stored source URIs for one whose last path segment equals the
                    // chosen file name; if several match, the index of the last match is kept.
                    Iterator<String> iterator = job.facesetJobItem.facesetPreExtractedImageList.iterator();
                    int indexToDelete = -1;
                    while (iterator.hasNext()) {
                        Uri deletedImage = Uri.parse(iterator.next());
                        if (Intrinsics.areEqual(deletedImage.getLastPathSegment(), job.sourceFileNames.get(newCount - 1))) {
                            indexToDelete = index;
                        }
                        index++;
                    }

                    try {
                        // With no match the index stays -1, so remove throws and is caught,
                        // leaving the list unchanged.
                        job.facesetJobItem.facesetPreExtractedImageList.remove(indexToDelete);
                    } catch (Exception e) {
                        // the stored file is deleted regardless
                    }
                } else {
                    facesetSourceDel.element = FirebaseStorage.getInstance().getReference().child("/users/" + job.firebaseUser.getUid()
                            + "/facesets/" + job.facesetId + "/extracted/" + job.extractedFileNames.get(newCount - 1));
                    // Same scan as for the source tab, over the extracted URIs and the extracted
                    // file names.
                    Iterator<String> iterator = job.facesetJobItem.facesetPostExtractedImageList.iterator();
                    int indexToDelete = -1;
                    while (iterator.hasNext()) {
                        Uri deletedImage = Uri.parse(iterator.next());
                        if (Intrinsics.areEqual(deletedImage.getLastPathSegment(), job.extractedFileNames.get(newCount - 1))) {
                            indexToDelete = index;
                        }
                        index++;
                    }

                    try {
                        job.facesetJobItem.facesetPostExtractedImageList.remove(indexToDelete);
                    } catch (Exception e) {
                        // the stored file is deleted regardless
                    }
                }

                // The local URI list has already been edited before this asynchronous delete is
                // issued.
                Task<Void> deleteTask = ((StorageReference) facesetSourceDel.element).delete();
                // The listener runs on the main thread and receives the activity, the reference
                // holder and the one-based position of the deleted entry.
                deleteTask.addOnCompleteListener(TaskExecutors.MAIN_THREAD, new ImageDeleteListener<>(job, facesetSourceDel, newCount));
            }
        }
    }
}
