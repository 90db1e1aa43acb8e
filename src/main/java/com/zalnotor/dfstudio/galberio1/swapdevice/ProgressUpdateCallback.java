/*
 * Callback that takes an Integer percentage and updates a progress overlay. It shows the overlay
 * only for values strictly between 0 and 100, sets the progress bar to the value, and writes a
 * status line. It returns Unit.INSTANCE.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.Arrays;

public final class ProgressUpdateCallback implements Function1<Object, Object> {
    public final ConstraintLayout overlay;
    public final ProgressBar progressBar;
    public final TextView statusText;

    public ProgressUpdateCallback(ConstraintLayout constraintLayout, ProgressBar progressBar2, TextView textView) {
        this.overlay = constraintLayout;
        this.progressBar = progressBar2;
        this.statusText = textView;
    }

    public final Object invoke(Object obj) {
        Integer num = (Integer) obj;
        int i6 = V6MainUiActivity.placeholderIndex;
        // Example: 0 and 100 both set the overlay to INVISIBLE, while 42 makes it VISIBLE.
        if (num.intValue() <= 0 || num.intValue() >= 100) {
            this.overlay.setVisibility(View.INVISIBLE);
        } else {
            this.overlay.setVisibility(View.VISIBLE);
        }
        // The bar is set even when the overlay is hidden, so it already holds the latest value
        // when the overlay is shown again.
        this.progressBar.setProgress(num.intValue());
        // For 42 this produces Processing video (42/100 %).
        String s = String.format("%s (%d/%d %s)", Arrays.copyOf(new Object[]{"Processing video", num, 100, "%"}, 4));
        this.statusText.setText(s);
        return Unit.INSTANCE;
    }
}
