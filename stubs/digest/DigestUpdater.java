/*
 * Declaration-only stand-in: Glide's option cache-key updater as merged code names it, merged by the optimizer into app/overlay/IntentLauncher under this name.
 * No job of the app reaches it.
 */
package digest;

import java.security.MessageDigest;

public interface DigestUpdater {
    void updateDigest(byte[] keyBytes, Object value, MessageDigest digest);
}
