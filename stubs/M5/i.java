/*
 * Declaration-only stand-in: gRPC OkHttp's transport (K = lock, l = write headers), merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package M5;

public class i {
    public final Object K = new Object();

    public static void l(i transport, K5.Z_2 metadata, String path) {
    }
}
