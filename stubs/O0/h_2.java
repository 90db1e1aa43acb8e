/*
 * Declaration-only stand-in: AndroidX WebKit's reply proxy peer factory, merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package O0;

import java.util.concurrent.Callable;

public class h_2 implements Callable<Object> {
    public h_2(Object replyProxy, int kind) {
    }

    @Override
    public Object call() {
        return null;
    }
}
