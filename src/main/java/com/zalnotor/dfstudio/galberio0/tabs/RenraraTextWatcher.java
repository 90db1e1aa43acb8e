/*
 * Text watcher whose variant field picks the rule for showing a hint view and enabling a button on
 * each text change. Both rules read pendingJobCount from the Renrara object rather than the
 * typed text. Variant 0 compares it with activeJobCount, and any other variant compares it with
 * the fixed value 20. The before and after callbacks go through the same variant switch, but to
 * empty handlers, so they do nothing.
 */
package com.zalnotor.dfstudio.galberio0.tabs;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public final class RenraraTextWatcher implements TextWatcher {
    public final Button button;
    public final Renrara renrara;
    public final TextView view;
    public final int variant;

    /**
     * The variant comes last in the constructor but is stored first; the order of the assignments
     * has no effect.
     */
    public RenraraTextWatcher(Renrara renrara2, TextView textView, Button button2, int variant2) {
        this.variant = variant2;
        this.renrara = renrara2;
        this.view = textView;
        this.button = button2;
    }

    private final void afterTextChangedCase0(Editable editable) {
    }

    private final void afterTextChangedDefault(Editable editable) {
    }

    private final void beforeTextChangedCase0(int i6, int i7, int i8, CharSequence charSequence) {
    }

    private final void beforeTextChangedDefault(int i6, int i7, int i8, CharSequence charSequence) {
    }

    public final void afterTextChanged(Editable editable) {
        switch (this.variant) {
            case 0:
                afterTextChangedCase0(editable);
                return;
            default:
                afterTextChangedDefault(editable);
                return;
        }
    }

    /**
     * The parameters are forwarded in the framework's order of start, count and after, whatever
     * their names here.
     */
    public final void beforeTextChanged(CharSequence charSequence, int i6, int i8, int i9) {
        switch (this.variant) {
            case 0:
                beforeTextChangedCase0(i6, i8, i9, charSequence);
                return;
            default:
                beforeTextChangedDefault(i6, i8, i9, charSequence);
                return;
        }
    }

    public final void onTextChanged(CharSequence charSequence, int i6, int i7, int i8) {
        // Show the hint and disable the button while the count is below its limit.
        switch (this.variant) {
            case 0: {
                Renrara renrara2 = this.renrara;
                // Example: pendingJobCount 3 with activeJobCount 5 shows the view and disables the
                // button. At 5 and 5 the button is enabled, because the test is strict.
                if (renrara2.pendingJobCount < renrara2.activeJobCount) {
                    this.view.setVisibility(View.VISIBLE);
                    this.button.setEnabled(false);
                } else {
                    // Visibility 4 is View.INVISIBLE, so the hidden view still takes its space in
                    // the layout.
                    this.view.setVisibility(View.INVISIBLE);
                    this.button.setEnabled(true);
                }
                return;
            }
            default: {
                // Example: a pendingJobCount of 19 keeps the button disabled, and 20 or more
                // enables it and hides the view.
                if (this.renrara.pendingJobCount < 20) {
                    this.view.setVisibility(View.VISIBLE);
                    this.button.setEnabled(false);
                } else {
                    this.view.setVisibility(View.INVISIBLE);
                    this.button.setEnabled(true);
                }
                return;
            }
        }
    }
}
