/*
 * Declaration-only stand-in: an Analytics flag supplier (zza = the flag's value), merged by the optimizer into app/overlay/IntentLauncher under this name.
 * No job of the app reaches it.
 */
package providers;

public interface ValueProvider {
    Object zza();
}
