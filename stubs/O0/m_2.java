/*
 * Declaration-only stand-in: AndroidX WebKit's feature switch (a = array-buffer messages, b = supported), merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package O0;

public class m_2 {
    public static final m_2 a = new m_2();

    public boolean b() {
        return false;
    }
}
