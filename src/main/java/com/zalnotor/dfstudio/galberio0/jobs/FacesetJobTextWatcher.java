/*
 * Text watcher that, on every change of the credits text, updates a FacesetJob's not-enough-credits
 * notice and confirm button from the job's lastRequestTime (credits) and adCost (the job's cost).
 * The text itself is never read, so the state depends only on those two values.
 */
package com.zalnotor.dfstudio.galberio0.jobs;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

public final class FacesetJobTextWatcher implements TextWatcher {
    public final FacesetJob job;

    public FacesetJobTextWatcher(FacesetJob facesetJob) {
        this.job = facesetJob;
    }

    /**
     * Only onTextChanged acts; the before and after callbacks do nothing.
     */
    public final void afterTextChanged(Editable editable) {
    }

    public final void beforeTextChanged(CharSequence charSequence, int i6, int i7, int i8) {
    }

    public final void onTextChanged(CharSequence charSequence, int i6, int i7, int i8) {
        FacesetJob job2 = this.job;
        // Show the warning and block the action while the first value is below the second.
        if (job2.lastRequestTime < job2.adCost) {
            job2.getBinding().confirmJobNotice.setVisibility(View.VISIBLE);
            job2.getBinding().confirmJobButton.setEnabled(false);
        } else {
            // 4 is View.INVISIBLE, which hides the warning but keeps its layout space, so the
            // button does not move.
            job2.getBinding().confirmJobNotice.setVisibility(View.INVISIBLE);
            job2.getBinding().confirmJobButton.setEnabled(true);
        }
    }
}
