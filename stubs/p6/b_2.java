/*
 * Declaration-only stand-in: Kotlin's null checks and AndroidX WebKit's boundary casts (l = check not null, i = cast a boundary handler), merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package p6;

import java.lang.reflect.InvocationHandler;

public final class b_2 {
    private b_2() {
    }

    public static void l(Object value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
    }

    public static Object i(Class<?> boundaryInterface, InvocationHandler handler) {
        return null;
    }
}
