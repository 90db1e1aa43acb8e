/*
 * Declaration-only stand-in: Volley's response delivery task, merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package J2;

public class k_2 implements Runnable {
    public k_2(Object request, Object response, Object runnable, int kind) {
    }

    @Override
    public void run() {
    }
}
