/*
 * Fills the faceset screen when the loaded flag changes from false to true. Each stored source and
 * extracted URI becomes a FacesetImageItem appended to the activity's lists, and the matching
 * RecyclerView adapter is called with the new index. The observer then labels the tab buttons with
 * the stored counts and enables or disables job submission by the 500-image limits. It hides the
 * loading overlay unless the activity is busy, then clicks the extracted and then the source tab
 * buttons, so the source tab's click handler is the last one run.
 */
package com.zalnotor.dfstudio.galberio0.jobs;

import android.net.Uri;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.faceset.FacesetImageItem;
import app.login.IdRegistry;

import java.util.Iterator;

import kotlin.properties.ObservableProperty;
import kotlin.reflect.KProperty;

public final class FacesetLoadedObserver extends ObservableProperty {

    public final Object initialValue;
    public final FacesetJob this$0;

    /**
     * obj becomes the stored starting value; FacesetJob passes false for both arguments.
     */
    public FacesetLoadedObserver(Object initialValue, Object obj, FacesetJob outer) {
        super(obj);
        this.initialValue = initialValue;
        this.this$0 = outer;
    }

    @Override
    public void afterChange(KProperty property, Object oldValue, Object newValue) {
        boolean newBool = (Boolean) newValue;
        // Only the false-to-true change acts, so setting true again does not append the items a
        // second time.
        if (!(Boolean) oldValue && newBool) {
            Iterator<String> iterator = this.this$0.facesetJobItem.facesetPreExtractedImageList.iterator();

            while (iterator.hasNext()) {
                String it = iterator.next();
                Uri uri = Uri.parse(it);
                String lastPathSegment = uri.getLastPathSegment();
                // Source items take the URI as the fifth argument with false as the last flag;
                // extracted items below take it as the fourth argument with true.
                FacesetImageItem item = new FacesetImageItem(this.this$0.facesetId, this.this$0.facesetName, lastPathSegment, "", it, false, false);
                this.this$0.sourceImageItems.add(item);
                RecyclerView recyclerView = (RecyclerView) this.this$0.findCachedView(IdRegistry.preExtractedImageRecyclerView);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // The adapter, when one is set, is called with the index just appended, which
                    // is the list size minus one.
                    adapter.e(this.this$0.sourceImageItems.size() - 1);
                }
            }

            iterator = this.this$0.facesetJobItem.facesetPostExtractedImageList.iterator();

            while (iterator.hasNext()) {
                String it = iterator.next();
                Uri uri = Uri.parse(it);
                String lastPathSegment = uri.getLastPathSegment();
                FacesetImageItem item = new FacesetImageItem(this.this$0.facesetId, this.this$0.facesetName, lastPathSegment, it, "", false, true);
                this.this$0.extractedImageItems.add(item);
                RecyclerView recyclerView = (RecyclerView) this.this$0.findCachedView(IdRegistry.postExtractedImageRecyclerView);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.e(this.this$0.extractedImageItems.size() - 1);
                }
            }

            Button switchButton = (Button) this.this$0.findCachedView(IdRegistry.buttonSwitchToSource);
            // Labels use the sizes of the stored URI lists, for example "Source (12)".
            switchButton.setText("Source (" + this.this$0.facesetJobItem.facesetPreExtractedImageList.size() + ")");
            switchButton = (Button) this.this$0.findCachedView(IdRegistry.buttonSwitchToExtracted);
            switchButton.setText("Extracted (" + this.this$0.facesetJobItem.facesetPostExtractedImageList.size() + ")");
            // Submission needs fewer than 500 extracted items, fewer than 500 in total and at
            // least one source item; 300 and 199 enable it, while 300 and 200 disable it.
            if (this.this$0.extractedImageItems.size() < 500 && this.this$0.extractedImageItems.size() + this.this$0.sourceImageItems.size() < 500 && this.this$0.sourceImageItems.size() >= 1) {
                if (!this.this$0.isBusy) {
                    Button submitJob = (Button) this.this$0.findCachedView(IdRegistry.buttonSubmitJob);
                    submitJob.setEnabled(true);
                }
            } else {
                Button submitJob = (Button) this.this$0.findCachedView(IdRegistry.buttonSubmitJob);
                submitJob.setEnabled(false);
            }

            // A busy activity keeps its loading overlay shown.
            if (!this.this$0.isBusy) {
                ConstraintLayout overlayLoading = (ConstraintLayout) this.this$0.findCachedView(IdRegistry.overlayLoading);
                overlayLoading.setVisibility(4);
            }

            ((Button) this.this$0.findCachedView(IdRegistry.buttonSwitchToExtracted)).performClick();
            ((Button) this.this$0.findCachedView(IdRegistry.buttonSwitchToSource)).performClick();
        }
    }
}
