/*
 * Dialog button listener that hides the ConstraintLayout it was built with by setting its
 * visibility to GONE (8), so the layout also gives up its space. Both modes do the same thing and
 * the clicked button index is ignored, so one instance can serve any button of a dialog.
 */
package com.zalnotor.dfstudio.galberio1;

import android.content.DialogInterface;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

public final class HideViewClickListener implements DialogInterface.OnClickListener {
    public final ConstraintLayout layout;
    public final int mode;

    public HideViewClickListener(ConstraintLayout constraintLayout, int mode2) {
        this.mode = mode2;
        this.layout = constraintLayout;
    }

    public final void onClick(DialogInterface dialogInterface, int i6) {
        View view = this.layout;
        switch (this.mode) {
            case 0:
                kotlin.reflect.KProperty<?>[] delegatedPropertyArr = FaceSetEditor.delegates;
                view.setVisibility(View.GONE);
                return;
            default:
                kotlin.reflect.KProperty<?>[] delegatedPropertyArr2 = FaceSetEditor.delegates;
                view.setVisibility(View.GONE);
                return;
        }
    }
}
