/*
 * Declaration-only stand-in: Firebase App Check's cached token (a = expires in ms, b = received at ms,
 * c = the token), as swapdevice/TabAndTokenHandler mode 3 reads g4.b_2.j. No job of the app reaches it.
 */
package g4;

public class d_2 {
    public long a;
    public long b;
    public Object c;
}
