/*
 * Declaration-only stand-in: an instance a provider makes, merged by the optimizer into app/overlay/IntentLauncher under this name.
 * No job of the app reaches it.
 */
package instances;

public class ProvidedInstance {
    public ProvidedInstance(int kind) {
    }
}
