/*
 * Declaration-only stand-in: a provider of instances (get), merged by the optimizer into app/overlay/IntentLauncher under this name.
 * No job of the app reaches it.
 */
package suppliers;

public interface ValueSupplier {
    Object get();
}
