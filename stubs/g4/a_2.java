/*
 * Declaration-only stand-in: Firebase App Check's token result (token, error), merged by the optimizer
 * into swapdevice/TabAndTokenHandler mode 3 under this name. No job of the app reaches it.
 */
package g4;

public class a_2 {
    public final String a;
    public final Exception b;

    public a_2(String token, Exception error) {
        this.a = token;
        this.b = error;
    }
}
