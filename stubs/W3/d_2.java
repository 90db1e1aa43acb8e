/*
 * Declaration-only stand-in: Guava's base encoding (c = base64, c(bytes) = encode), merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package W3;

public abstract class d_2 {
    public static d_2 c;

    public abstract String c(byte[] bytes);
}
