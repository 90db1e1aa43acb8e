/*
 * Re-evaluates the "unlock with credits" controls every time the credits text view changes. It
 * ignores the text itself and compares the owning FacesetJob's startTimeMillis, which holds the
 * credit count, with its endTimeMillis.
 */
package app.download;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.TextView;

import app.login.IdRegistry;

public final class CreditsTextWatcher implements TextWatcher {
    public final FacesetQueryListener queryListener;

    public CreditsTextWatcher(FacesetQueryListener queryListener) {
        this.queryListener = queryListener;
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    /**
     * The comparison uses the job's fields, so it is only current if the fields are updated before
     * the text is set, as the credit listeners do. Example: 3 < 5 shows the "not enough credits"
     * text (visibility 0, VISIBLE) and disables the button. At 5 vs 5 the text is hidden
     * (visibility 4, INVISIBLE, which keeps its layout space) and the button is enabled, because
     * equality counts as enough.
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        Button button;
        boolean enabled;
        if (this.queryListener.loader.outer.startTimeMillis < this.queryListener.loader.outer.endTimeMillis) {
            TextView textView = (TextView) this.queryListener.loader.outer.findCachedView(IdRegistry.textViewNotEnoughCredits);
            m.m.c.g.c(textView, "textViewNotEnoughCredits");
            textView.setVisibility(0);
            button = (Button) this.queryListener.loader.outer.findCachedView(IdRegistry.buttonUnlockWithCredits);
            m.m.c.g.c(button, "buttonUnlockWithCredits");
            enabled = false;
        } else {
            TextView textView2 = (TextView) this.queryListener.loader.outer.findCachedView(IdRegistry.textViewNotEnoughCredits);
            m.m.c.g.c(textView2, "textViewNotEnoughCredits");
            textView2.setVisibility(4);
            button = (Button) this.queryListener.loader.outer.findCachedView(IdRegistry.buttonUnlockWithCredits);
            m.m.c.g.c(button, "buttonUnlockWithCredits");
            enabled = true;
        }
        button.setEnabled(enabled);
    }
}
