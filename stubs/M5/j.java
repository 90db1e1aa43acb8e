/*
 * Declaration-only stand-in: gRPC OkHttp's client stream sink (j = method, n = transport, q = GET), merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package M5;

public class j {
    public Method j;
    public i n;
    public boolean q;

    public static class Method {
        public String b;
    }
}
