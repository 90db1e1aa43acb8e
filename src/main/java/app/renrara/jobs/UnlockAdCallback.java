/*
 * Keeps the unlock-with-rewarded-ads button on RenraraFragment in step with three callbacks. b and
 * a reset it to the watch-ad label and enable it, and c sets the no-ad label and disables it. Each
 * change happens only when the button is found, and if reading the string resource throws, a fixed
 * English label is used instead.
 */
package app.renrara.jobs;

import android.widget.Button;

import app.login.IdRegistry;

import com.zalnotor.dfstudio.R;

public final class UnlockAdCallback extends c.c.b.c.a.k_2 {

    public final RenraraFragment fragment;

    @Override
    public void b(c.c.b.c.a.a error) {
        // A null button skips the whole update.
        if((Button) fragment.getCachedView(IdRegistry.buttonUnlockWithRewardedAds) != null) {
            try {
                ((Button) fragment.getCachedView(IdRegistry.buttonUnlockWithRewardedAds)).setText(fragment.G(R.string.store_button_text_watch_ad));
            } catch (Exception e) {
                Button button = ((Button) fragment.getCachedView(IdRegistry.buttonUnlockWithRewardedAds));
                m.m.c.g.c(button, "buttonUnlockWithRewardedAds");
                button.setText("Watch Ad");
            }
            Button button = ((Button) fragment.getCachedView(IdRegistry.buttonUnlockWithRewardedAds));
            m.m.c.g.c(button, "buttonUnlockWithRewardedAds");
            button.setEnabled(true);
        }

        m.m.c.g.d(fragment.logTag, "tag");
    }
    @Override
    public void a() {
        if((Button) fragment.getCachedView(IdRegistry.buttonUnlockWithRewardedAds) != null) {
            try {
                ((Button) fragment.getCachedView(IdRegistry.buttonUnlockWithRewardedAds)).setText(fragment.G(R.string.store_button_text_watch_ad));
            } catch (Exception e) {
                Button button = ((Button) fragment.getCachedView(IdRegistry.buttonUnlockWithRewardedAds));
                m.m.c.g.c(button, "buttonUnlockWithRewardedAds");
                button.setText("Watch Ad");
            }
            Button button = ((Button) fragment.getCachedView(IdRegistry.buttonUnlockWithRewardedAds));
            m.m.c.g.c(button, "buttonUnlockWithRewardedAds");
            button.setEnabled(true);
        }

        m.m.c.g.d(fragment.logTag, "tag");
    }
    @Override
    public void c() {
        // Unlike b and a, this leaves the button disabled, with No Ads as the fallback label when
        // the string lookup throws.
        m.m.c.g.d(fragment.logTag, "tag");

        if((Button) fragment.getCachedView(IdRegistry.buttonUnlockWithRewardedAds) != null) {
            try {
                ((Button) fragment.getCachedView(IdRegistry.buttonUnlockWithRewardedAds)).setText(fragment.G(R.string.store_button_text_no_ad));
            } catch (Exception e) {
                Button button = ((Button) fragment.getCachedView(IdRegistry.buttonUnlockWithRewardedAds));
                m.m.c.g.c(button, "buttonUnlockWithRewardedAds");
                // The button is disabled below whichever label was set.
                button.setText("No Ads");
            }
            Button button = ((Button) fragment.getCachedView(IdRegistry.buttonUnlockWithRewardedAds));
            m.m.c.g.c(button, "buttonUnlockWithRewardedAds");
            button.setEnabled(false);
        }
    }

    public UnlockAdCallback(RenraraFragment fragment) {
        this.fragment = fragment;
    }
}
