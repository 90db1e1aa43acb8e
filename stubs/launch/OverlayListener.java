/*
 * Declaration-only stand-in: AdMob's overlay listener (zzg = left the app), merged by the optimizer into app/overlay/IntentLauncher under this name.
 * No job of the app reaches it.
 */
package launch;

public interface OverlayListener {
    void zzg();
}
