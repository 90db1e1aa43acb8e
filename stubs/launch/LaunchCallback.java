/*
 * Declaration-only stand-in: AdMob's launch result callback (zza = launched, zzb = data-URI result), merged by the optimizer into app/overlay/IntentLauncher under this name.
 * No job of the app reaches it.
 */
package launch;

public interface LaunchCallback {
    void zza(boolean launched);

    void zzb(int result);
}
