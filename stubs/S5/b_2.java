/*
 * Declaration-only stand-in: a gRPC tracing helper (c = trace), merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package S5;

public final class b_2 {
    private b_2() {
    }

    public static void c() {
    }
}
