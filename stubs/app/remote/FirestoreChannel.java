/*
 * Declaration-only stand-in: Firestore's gRPC channel that the optimizer merged into app/faceset/TaskCompletionHandler
 * cases 1 and 2 (Firestore's call credentials and channel start) under this name. No job of the
 * app reaches it.
 */
package app.remote;

public abstract class FirestoreChannel {
    public static final String CLIENT_HEADER = "x-goog-api-client";
    public static final String PREFIX_HEADER = "google-cloud-resource-prefix";
    public static final String PARAMS_HEADER = "x-goog-request-params";
    public static String clientLanguage = "gl-java/";

    public String resourcePrefix;
    public Object metadataProvider;
}
