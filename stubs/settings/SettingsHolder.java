/*
 * Declaration-only stand-in: AdMob's settings holder (instance.flags = the ads flag values), merged by the optimizer into app/overlay/IntentLauncher under this name.
 * No job of the app reaches it.
 */
package settings;

import com.google.android.gms.internal.ads.zzbbl;

public final class SettingsHolder {
    public static final SettingsHolder instance = new SettingsHolder();

    public final zzbbl flags = new zzbbl();

    private SettingsHolder() {
    }
}
