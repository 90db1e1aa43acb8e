/*
 * Declaration-only stand-in: a session channel type that the optimizer merged into app/signals/SignalUtils under this
 * name. No job of the app reaches it.
 */
package app.sessions;

public interface Channel {
}
