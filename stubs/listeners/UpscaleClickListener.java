/*
 * Declaration-only stand-in: an Int mapping interface (mapValue), merged by the optimizer into app/overlay/IntentLauncher under this name. (Not swapdevice's UpscaleClickListener class.)
 * No job of the app reaches it.
 */
package listeners;

public interface UpscaleClickListener {
    int mapValue(int x);
}
