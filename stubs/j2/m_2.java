/*
 * Declaration-only stand-in: the Mobile Ads service registry whose members faceset/FaceSetUtils'
 * ad overlay branch reads (B.a, B.c). No job of the app reaches it: no ad overlay opens here.
 */
package j2;

public final class m_2 {
    public static final m_2 B = new m_2();

    public final Object a = new Object();
    public final Object c = new Object();
}
