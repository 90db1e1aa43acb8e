/*
 * Declaration-only stand-in: AndroidX WebKit's web message, merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package N0;

public class c_2 {
    public c_2(String data, C3.d_2[] ports) {
    }

    public c_2(byte[] data, C3.d_2[] ports) {
    }
}
