/*
 * Declaration-only stand-in: Firestore's channel metadata provider that the optimizer merged into app/faceset/TaskCompletionHandler
 * cases 1 and 2 (Firestore's call credentials and channel start) under this name. No job of the
 * app reaches it.
 */
package app.remote;

public abstract class ChannelOptions {
    public static final String HEARTBEAT_HEADER = "x-firebase-client-log-type";
    public static final String USER_AGENT_HEADER = "x-firebase-client";
    public static final String APP_ID_HEADER = "x-firebase-gmpid";

    public Provider heartbeatProvider;
    public Provider userAgentProvider;
    public AppOptions appOptions;

    public interface Provider {
        Object get();
    }

    public static class AppOptions {
        public String appId;
    }
}
