/*
 * Tap handler for one image row in FacesetImageAdapter. It toggles the item's selection, colours
 * the row border, keeps the job's extractedFileNames or sourceFileNames in step with the
 * selection, and enables the delete-images button. Taps are ignored while facesetJob.isBusy is
 * true.
 */
package app.faceset;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import app.login.IdRegistry;

import kotlin.jvm.internal.Intrinsics;

public final class FacesetSelectListener implements View.OnClickListener {
    public final FacesetImageAdapter job;
    public final FacesetImageItem item;
    public final FacesetImageAdapter.ViewHolder holder;

    @Override
    public final void onClick(View it) {
        if (job.facesetJob.isBusy) {
            return;
        }

        // XOR with true flips the flag; item.extracted decides which list is touched, so extracted
        // and source images are tracked apart.
        item.selected ^= true;
        if (item.selected) {
            // Any new selection enables the delete button, even when it was already enabled.
            holder.border.setCardBackgroundColor(Color.parseColor("#58B164"));
            ((item.extracted ? job.facesetJob.extractedFileNames : job.facesetJob.sourceFileNames)).add(item.imageName);
            Button button = (Button)job.facesetJob.findCachedView(IdRegistry.buttonDeleteImages);
            Intrinsics.checkNotNullExpressionValue(button, "facesetJob.buttonDeleteImages");
            button.setEnabled(true);
        } else {
            // #0058B164 is the same green with alpha 00, so the border becomes transparent.
            holder.border.setCardBackgroundColor(Color.parseColor("#0058B164"));
            Button button;
            if (item.extracted) {
                job.facesetJob.extractedFileNames.remove(item.imageName);
                // In both branches the button is disabled only once the list matching
                // item.extracted is empty; while that list still holds names, the method returns
                // here.
                if (!job.facesetJob.extractedFileNames.isEmpty()) {
                    return;
                }

                button = (Button)job.facesetJob.findCachedView(IdRegistry.buttonDeleteImages);
                Intrinsics.checkNotNullExpressionValue(button, "facesetJob.buttonDeleteImages");
                button.setEnabled(false);
            } else {
                job.facesetJob.sourceFileNames.remove(item.imageName);
                if (!job.facesetJob.sourceFileNames.isEmpty()) {
                    return;
                }

                button = (Button)job.facesetJob.findCachedView(IdRegistry.buttonDeleteImages);
                Intrinsics.checkNotNullExpressionValue(button, "facesetJob.buttonDeleteImages");
                button.setEnabled(false);
            }
        }
    }

    public FacesetSelectListener(FacesetImageAdapter job,
                                 FacesetImageItem item,
                                 FacesetImageAdapter.ViewHolder holder) {
        this.job = job;
        this.item = item;
        this.holder = holder;
    }
}
