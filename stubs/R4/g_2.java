/*
 * Declaration-only stand-in: a Firestore field transform, merged by the optimizer into app/tasks/CallbackHolder under this name.
 * No job of the app reaches it.
 */
package R4;

public class g_2 {
    public Object a;
    public Operation b;

    public static class Operation {
        public Object a(Object previousValue) {
            return null;
        }
    }
}
