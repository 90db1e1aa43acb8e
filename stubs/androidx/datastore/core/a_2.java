/*
 * Declaration-only stand-in: DataStore's corruption handler (c = handle), merged by the optimizer into app/wrapper/TaggedWrapper and app/overlay/IntentLauncher under this name.
 * No job of the app reaches it.
 */
package androidx.datastore.core;

public interface a_2<T> {
    T c(CorruptionException exception);
}
