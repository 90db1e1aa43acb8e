/*
 * Shows or hides the not-enough-credits message and disables or enables the unlock-with-credits
 * button each time the watched text changes. It decides by comparing jobSetup.retryCount with
 * fragment.pageSize, not by reading the text itself. Only onTextChanged does any work; the other
 * two TextWatcher callbacks are empty.
 */
package app.galberio.jobsetup;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.login.IdRegistry;

import com.zalnotor.dfstudio.galberio0.job_setup.JobSetup;

public final class CreditsTextWatcher implements TextWatcher
{
    public final JobSetup jobSetup;
    public final JobSetupFacesetFragment fragment;

    public CreditsTextWatcher(JobSetup jobSetup, JobSetupFacesetFragment fragment)
    {
        super();
        this.jobSetup = jobSetup;
        this.fragment = fragment;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        boolean isUnlockEnabled;
        Button unlockButton;

        // Below pageSize means too few: retryCount 3 with pageSize 5 shows the message and
        // disables the button, while 5 with 5 takes the else branch and enables it.
        if (jobSetup.retryCount < fragment.pageSize)
        {
            TextView notEnoughCreditsText = (TextView) jobSetup._$_findCachedViewById(IdRegistry.textViewNotEnoughCredits);
            m.m.c.g.c(notEnoughCreditsText, "textViewNotEnoughCredits");
            notEnoughCreditsText.setVisibility(View.VISIBLE);
            isUnlockEnabled = false;
            unlockButton = (Button) jobSetup._$_findCachedViewById(IdRegistry.buttonUnlockWithCredits);
            m.m.c.g.c(unlockButton, "buttonUnlockWithCredits");
        } else
        {
            TextView notEnoughCreditsText = (TextView) jobSetup._$_findCachedViewById(IdRegistry.textViewNotEnoughCredits);
            m.m.c.g.c(notEnoughCreditsText, "textViewNotEnoughCredits");
            // INVISIBLE, not GONE, keeps the message's space in the layout while it is hidden.
            notEnoughCreditsText.setVisibility(View.INVISIBLE);
            isUnlockEnabled = true;
            unlockButton = (Button) jobSetup._$_findCachedViewById(IdRegistry.buttonUnlockWithCredits);
            m.m.c.g.c(unlockButton, "buttonUnlockWithCredits");
        }

        // Both branches fetch the same button, so this single call applies whichever state was
        // chosen.
        unlockButton.setEnabled(isUnlockEnabled);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override
    public void afterTextChanged(Editable s) {}
}
