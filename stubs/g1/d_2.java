/*
 * Declaration-only stand-in: a Volley request (e = lock, w = delivered, a = add marker), merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package g1;

public class d_2 {
    public final Object e = new Object();
    public boolean w;

    public void a(String marker) {
    }
}
