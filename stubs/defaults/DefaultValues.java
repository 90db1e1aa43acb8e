/*
 * Declaration-only stand-in: a shared default-values object (shared), merged by the optimizer into app/overlay/IntentLauncher under this name.
 * No job of the app reaches it.
 */
package defaults;

public final class DefaultValues {
    public static final DefaultValues shared = new DefaultValues();

    private DefaultValues() {
    }
}
