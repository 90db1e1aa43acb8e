/*
 * Declaration-only stand-in: the Mobile Ads client's settings singleton (its flag values) that the optimizer merged into app/signals/SignalUtils under this
 * name. No job of the app reaches it.
 */
package app.adconfig;

import com.google.android.gms.internal.ads.zzbbl;

public final class SettingsHolder {
    public static final SettingsHolder instance = new SettingsHolder();

    public final zzbbl flags = new zzbbl();

    private SettingsHolder() {
    }
}
