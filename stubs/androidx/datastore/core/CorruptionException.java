/*
 * Declaration-only stand-in: DataStore's androidx.datastore.core.CorruptionException, named by app/wrapper/TaggedWrapper and app/overlay/IntentLauncher.
 * No job of the app reaches it.
 */
package androidx.datastore.core;

import java.io.IOException;

public final class CorruptionException extends IOException {
    public CorruptionException(String message) {
        super(message);
    }

    public CorruptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
