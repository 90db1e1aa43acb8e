/*
 * Declaration-only stand-in: a Firestore object value, merged by the optimizer into app/tasks/CallbackHolder under this name.
 * No job of the app reaches it.
 */
package Q4;

public class l_2 {
    public l_2() {
    }

    public static R4.f_2 c(Object fields) {
        return null;
    }

    public void g(Object fieldPath, Object value) {
    }

    public Value b() {
        return null;
    }

    public Object f(Object fieldPath) {
        return null;
    }

    public static class Value {
        public Object O() {
            return null;
        }
    }
}
